/*
 * Shows one scene in a web-backed viewer, with a footer for avatar, time and touch count, and an
 * options menu for refresh, delete, share, add to channel, edit, remix, back and forward, plus a
 * debug touch-count offset. Params arrive through onActivate, setParams validates them, and
 * applyParamsToViewer pushes them into the viewer, the footer and the menu. When params carry only
 * a brief, scheduleGettingRemoteScene fetches the scene and onGettingRemoteSceneCompleted fills
 * params.object. When an object is present, scheduleCheckingRemoteScene asks whether it still
 * exists, and reportSceneDeleted shows a blocking dialog if it does not. The pending cancel
 * actions remoteSceneTask, deleteTask and checkTask are shared with stopAllTasks and
 * updateProgress, and params, the fetch completion and the hint flag are kept in the saved Bundle.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;

import com.raldator.android.AddToChannelActivity;
import com.raldator.android.EditSceneActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ThingApi;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.HelperViewObjectGenericViewerBase;
import com.raldator.android.views.HelperViewSceneItemHeader;
import com.raldator.android.views.HelperViewWebScene;
import com.raldator.android.views.RelativeLayoutWithTinyProgress;
import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.util.EnumSet;

/**
 * The listener objects are each built with a reference to this fragment. Fields and methods left
 * package-private, such as remoteCompletion, checkTask, setRemoteSceneData and
 * onGettingRemoteSceneCompleted, are visible to them within the package.
 */
public class FragmentWebScene
        extends BaseFragment {

    /**
     * Every key starts with the class name and '#', which keeps these entries apart from whatever
     * sceneViewer.saveInstanceState or the base class writes into the same Bundle.
     */
    private static final String stateKeyPrefix = FragmentWebScene.class.getName() + '#';

    private static final String paramsStateKey
    = stateKeyPrefix + "params";

    private static final String remoteSceneCodeStateKey
    = stateKeyPrefix + "get_remote_scene_code";

    /**
     * Read back in onCreate only when a params entry was restored as well.
     */
    private static final String addToChannelHintStateKey
            = FragmentWebScene.stateKeyPrefix + "hint_addtochannel";

    /**
     * Field initializers run in textual order, so stateListener must be declared before
     * hintManager. Moving it below would hand HintHelper a null listener.
     */
    private final BaseFragment.FragmentHintHost stateListener = new WebSceneHintListener(this);

    private final HintHelper hintManager = new HintHelper(stateListener);

    /**
     * Shared by the refresh menu item and onConfigurationChanged. Both callers pass a null View to
     * onClick.
     */
    private final View.OnClickListener refreshClickListener = new WebSceneReloadListener(this);

    private final HelperViewWebScene.Host viewerListener = new WebSceneOwnerCallback(this);

    /**
     * Built in the constructor. It gets a view in onViewCreated and loses it in onDestroyView, so
     * methods that touch its view first check hasView().
     */
    private final SceneItemHeaderStandalone footerView;

    /**
     * Created in onCreate rather than in the constructor, so it is null before onCreate runs.
     * Every method that reads its attrs or progress depends on that order.
     */
    HelperViewWebScene sceneViewer;

    /**
     * The footer fade currently running, or null. updateFooterVisibility ends it before starting
     * another one.
     */
    Animator fadeAnimator;

    /**
     * Cancel action for an in-flight scene fetch. Non-null means a fetch is pending, and that
     * blocks a second fetch and makes updateProgress show the loading-data message. stopAllTasks
     * runs it and clears it.
     */
    Action remoteSceneTask;

    /**
     * Null means no fetch has been tried for the current params. Any non-null value stops
     * scheduleGettingRemoteScene from trying again, except ERROR_NETWORK, which onActivate clears.
     */
    TLRequestCompletion remoteCompletion;

    /**
     * Three states: null means no usable response yet, TLScene.EMPTY means the server answered
     * without a success code, and any other value is the fetched scene.
     */
    private TLScene remoteScene;

    /**
     * Cancel action for a pending delete. While it is set, deleteScene refuses a second request
     * and updateProgress shows the deleting message.
     */
    private Action deleteTask;

    /**
     * Cancel action for a pending existence check. While it is set, reportSceneDeleted waits
     * instead of showing its dialog.
     */
    Action checkTask;

    /**
     * Debug-only offset added to the shown touch count, edited through the debug dialog. It is not
     * written to the Bundle, so it starts at 0 again after recreation.
     */
    int touchCountOffset;

    /**
     * Null when no params were given or the given ones failed validation. The fetch path can fill
     * params.object in place after it is set.
     */
    ParamsViewerObjectGeneric params;

    /**
     * Set by a complete false existence answer or by an EMPTY fetch result. It is reset to false
     * only when setParams accepts different params.
     */
    boolean sceneDeleted;

    /**
     * Recomputed from params.hintChannel in applyParamsToViewer. It is saved and restored
     * alongside params.
     */
    boolean addToChannelHint;

    public FragmentWebScene() {
        super(false);
        this.footerView = new SceneItemHeaderStandalone(
                new WebSceneAvatarUrlResolver(this),
                0,
                HelperViewSceneItemHeader.SchemeTime.SHORTEST
        );
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    //------------------------------------------------------------

    @Override
    public void onCreate(Bundle state0) {
        super.onCreate(state0);
        // The viewer is told whether the activity lacks flag 4, and this is fixed when the viewer
        // is built.
        boolean nav4Excluded = !((TLActivityBase)getAppActivity()).hasFlag(4);
        // The viewer receives the saved Bundle at construction so it can restore what it wrote in
        // onSaveInstanceState.
        sceneViewer = new HelperViewWebScene(this.viewerListener, nav4Excluded, false, new FragmentOverlayHost(this), state0);
        setHasOptionsMenu(true);
        if (state0 != null) {
            // The completion code and the hint flag are restored only when params came back
            // non-null. A Bundle without params leaves both at their defaults.
            params = state0.getParcelable(paramsStateKey);
            if (params != null) {
                // stored as ordinal + 1, zero meaning no completion
                int code = state0.getInt(remoteSceneCodeStateKey);
                // A saved 0 skips this and leaves remoteCompletion null. A saved 3 gives
                // values()[2].
                if (code > 0)
                    remoteCompletion = TLRequestCompletion.values()[code - 1];
                this.addToChannelHint = state0.getBoolean(addToChannelHintStateKey);
            }
        }
    }

    //------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change the refresh path runs only when isAdded() and !isRemoving() hold; it is
        // the same listener that the refresh menu item uses.
        if (isAdded() && !isRemoving()) {
            refreshClickListener.onClick(null);
        }
    }

    //------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return registerView(inflater.inflate(R.layout.fragment_webscene, container, false));
    }

    //------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header sits behind a ViewStub and is inflated once per view. Fonts are applied to
        // the inflated subtree before footerView attaches to R.id.scene_item_header inside it.
        ViewStub footerViewStub = (ViewStub) findChildView(R.id.scene_item_header_stub);
        getApp().applyAppFonts(footerViewStub.inflate());
        this.footerView.attach(findChildView(R.id.scene_item_header));
        this.footerView.setFallbackAvatar(((TLActivityBase)getAppActivity()).getImageAvatarDefault());
        // Taps on the touch-count frame go to WebSceneTouchListener, which holds this fragment.
        ViewUtils.setClickListenerCompat(this.footerView.findTouchCountFrame(), new WebSceneTouchListener(this));
        // A clickable view consumes the touches it receives, so taps on the footer stop there and
        // do not reach views beneath it.
        this.footerView.getView().setClickable(true);
        sceneViewer.attach(view);
        // Runs after footerView has a view, because updateFooter only sets enabled state and
        // visibility when hasView() is true.
        updateFooter();
    }

    //------------------------------------------------------------

    @Override
    public void onActivate(Class previousFragment, Object params) {
        super.onActivate(previousFragment, params);
        // Only a network failure is forgotten, so coming back to this fragment retries the fetch.
        // Any other completion code keeps blocking scheduleGettingRemoteScene until new params
        // arrive.
        if (remoteCompletion == TLRequestCompletion.ERROR_NETWORK) {
            remoteCompletion = null;
        }
        // Params of any other type, or null, leave the current params as they are, so the scene
        // already shown stays.
        if (params instanceof ParamsViewerObjectGeneric) {
            setParams((ParamsViewerObjectGeneric)params);
        }
        footerView.updateAvatarView();
        // Order matters here. The viewer loads first, then the remote fetch runs only if params
        // has no object yet, then the deletion check runs only if it does. The call between them
        // makes the deletion check ask the server again.
        sceneViewer.activate();
        scheduleGettingRemoteScene();
        getApp().getDataProvider().ignoreUpdateTimeNextGetSceneExists();
        scheduleCheckingRemoteScene();
        // The hint is requested both here and in onActivated. HintHelper receives every request.
        hintManager.requestShow();
    }

    @Override
    protected void onActivated() {
        hintManager.requestShow();
    }

    @Override
    public void onDeactivate(Class nextFragment) {
        // Stopping on deactivate keeps the viewer idle while another fragment is in front. Its
        // requests are cancelled separately in onStop and stopAllTasks.
        sceneViewer.stop();
        footerView.clearAvatar();
        super.onDeactivate(nextFragment);
    }

    //------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        sceneViewer.resume();
    }

    @Override
    public void onPause() {
        sceneViewer.pause();
        super.onPause();
    }

    //------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sceneViewer.saveInstanceState(outState);
        // Params may be null here. On restore that null makes onCreate skip the completion and
        // hint entries.
        outState.putParcelable(paramsStateKey, params);
        // Saves the completion as ordinal + 1 so that 0 means null; onCreate reads it back with
        // values()[code - 1]. Example: if SUCCESS has ordinal 0, it is stored as 1. Reordering
        // TLRequestCompletion constants would change what saved state means after a restore.
        outState.putInt(remoteSceneCodeStateKey, remoteCompletion != null ? remoteCompletion.ordinal() + 1 : 0);
        outState.putBoolean(addToChannelHintStateKey, addToChannelHint);
    }

    @Override
    public void onStop() {
        sceneViewer.cancelRequests();
        super.onStop();
    }
    //------------------------------------------------------------

    @Override
    public void onDestroyView() {
        sceneViewer.detach();
        footerView.detach();
        super.onDestroyView();
    }

    //------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_webscene, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The viewer adjusts its own items first. Each item below is looked up and null-checked,
        // because findItem returns null when the inflated menu lacks that id.
        sceneViewer.prepareMenu(menu);
        {
            MenuItem item = menu.findItem(R.id.menu_back);
            if (item != null) {
                item.setEnabled(sceneViewer.stopSettingTouchData());
            }
        }
        {
            MenuItem item = menu.findItem(R.id.menu_forward);
            if (item != null) {
                item.setEnabled(sceneViewer.canGoForward());
            }
        }
        {
            MenuItem item = menu.findItem(R.id.menu_debug_set_touchcount);
            // The debug offset item is shown only when the app reports debug mode.
            if (item != null)
                item.setVisible(getApp().isDebugEnabled());
        }
    }

    //------------------------------------------------------------

    @SuppressLint("InlinedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The do/while(false) lets each guard break out to the single return. Without params or an
        // object, every item, back and forward included, and any unmatched id fall through to
        // super.
        boolean ok = false;
        do {
            if (params == null) {
                TLALogger.debug("FragmentWebScene::onOptionsItemSelected: no parameters");
                break;
            }
            if (params.object == null) {
                TLALogger.debug("FragmentWebScene::onOptionsItemSelected: no scene");
                break;
            }
            switch (item.getItemId()) {
                case R.id.menu_refresh: {
                    TLALogger.debug("FragmentWebScene::onOptionsItemSelected:: refresh");
                    refreshClickListener.onClick(null);
                    ok = true;
                    break;
                }

                case R.id.menu_delete: {
                    TLALogger.debug("FragmentWebScene::onOptionsItemSelected:: delete");
                    deleteScene(true);
                    ok = true;
                    break;
                }

                case R.id.menu_share: {
                    TLALogger.debug("FragmentWebScene::onOptionsItemSelected:: share");
                    shareScene();
                    ok = true;
                    break;
                }

                case R.id.menu_addtochannel: {
                    TLALogger.debug("FragmentWebScene::onOptionsItemSelected:: add to channel");
                    goAddToChannel();
                    ok = true;
                    break;
                }

                case R.id.menu_edit_object: {
                    // When editing is not allowed the item is still reported as handled, so a tap
                    // does nothing and does not reach super.
                    if (!sceneViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_EDIT)) {
                        TLALogger.debug("FragmentWebScene::onOptionsItemSelected: edit - cannot edit");
                        ok = true;
                        break;
                    }
                    EditSceneActivity.start(this, FragmentEditScene.Params.ofRemoteScene(params.object.getBrief()), null);
                    ok = true;
                    break;
                }

                case R.id.menu_remix_scene: {
                    // Remix needs CAN_REMIX and must not have CANNOT_REMIX_BACKEND. The copy keeps
                    // params.sourceType.
                    if (!sceneViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_REMIX)
                            || sceneViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.CANNOT_REMIX_BACKEND)) {
                        TLALogger.debug("FragmentWebScene::onOptionsItemSelected: remix - cannot remix");
                        ok = true;
                        break;
                    }
                    EditSceneActivity.start(this, FragmentEditScene.Params.ofRemoteSceneCopy(params.object.getBrief(), params.sourceType), null);
                    ok = true;
                    break;
                }

                case R.id.menu_back: {
                    TLALogger.debug("FragmentWebScene::onOptionsItemSelected:: back");
                    sceneViewer.goBack();
                    ok = true;
                    break;
                }

                case R.id.menu_forward: {
                    TLALogger.debug("FragmentWebScene::onOptionsItemSelected:: forward");
                    sceneViewer.goForward();
                    ok = true;
                    break;
                }

                case R.id.menu_debug_set_touchcount: {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Touch count");
                    builder.setMessage("Enter touch count offset:");
                    // The dialog is created first so the EditText can be built with the dialog's
                    // context. The negative button has no listener and only closes the dialog.
                    final AlertDialog dialog = builder.create();
                    final EditText editText = new EditText(dialog.getContext());
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setText(Integer.toString(touchCountOffset));
                    // Puts the cursor after the prefilled value, so an offset of 10 leaves the
                    // cursor at position 2.
                    editText.setSelection(editText.length());
                    dialog.setView(editText);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener)null);
                    // TouchCountDialogListener receives the EditText so it can read the number
                    // typed into it.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new TouchCountDialogListener(this, editText));
                    showDialog(dialog);
                    ok = true;
                    break;
                }
            }
        } while (false);
        return ok || super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------------

    @Override
    protected void stopAllTasks() {
        // Each pending cancel action is run and then set to null, so later checks in the schedule
        // and progress methods see nothing pending. setParams calls this before swapping in new
        // params.
        hintManager.stop();
        if (remoteSceneTask != null) {
            remoteSceneTask.run();
            remoteSceneTask = null;
        }
        cancelDeleteTask();
        if (checkTask != null) {
            checkTask.run();
            checkTask = null;
        }
        sceneViewer.cancelRequests();
        footerView.resetAvatar();
        super.stopAllTasks();
    }

    //------------------------------------------------------------

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        // The viewer handles back first. The base class is asked only when the viewer returns
        // false.
        return sceneViewer.handleBackPress(source) || super.handleGoBack(source);
    }

    //------------------------------------------------------------

    final RelativeLayoutWithTinyProgress getRootProgressLayout() {
        // Assumes the root view with id fragment_root is a RelativeLayoutWithTinyProgress, since
        // the cast fails otherwise.
        return (RelativeLayoutWithTinyProgress) findChildView(R.id.fragment_root);
    }

    /**
     * Priority is delete, then remote fetch, then the viewer's own message. The first two put a
     * text message in the scrolling progress. The viewer message drives the tiny spinner in the
     * root layout and falls back to hideProgress(). When nothing is pending, msgId is 0 or less
     * and loading stays false.
     */
    final void updateProgress() {
        boolean loading = false;
        boolean scroll = false;
        int msgId = 0;
        if (deleteTask != null) {
            msgId = R.string.progress_deleting_image;
            loading = false;
            scroll = true;
        }
        else if (remoteSceneTask != null) {
            msgId = R.string.progress_loading_data;
            loading = false;
            scroll = true;
        }
        else {
            msgId = sceneViewer.getProgressMessage();
            if (msgId > 0) {
                loading = true;
                scroll = false;
            }
            else {
                loading = false;
                scroll = false;
            }
        }
        // A dialog-style progress means no text message is wanted, so any shown message is hidden.
        boolean dialog = !scroll;
        if (dialog) {
            hideProgress();
        }
        else {
            setProgressMessage(getString(msgId <= 0 ? R.string.progress_loading_webpage : msgId), false);
        }

        if (loading) {
            getRootProgressLayout().getProgress().start();
        }
        else {
            getRootProgressLayout().getProgress().stop();
            // Stopping the spinner also sets dialog, so the hint is requested whenever the spinner
            // is stopped. With a delete pending, for example, the deleting text shows, the spinner
            // stops and the hint is still requested.
            dialog = true;
        }
        if (dialog) {
            hintManager.requestShow();
        }
    }

    private void setParams(ParamsViewerObjectGeneric objectParams) {
        boolean ok = false;
        do {
            // Params that fail the level check, or whose brief is not a scene, become null below.
            if (!CommonUtils.acceptsAtLevel(objectParams, TLALogger.getLogger(), 0)) {
                TLALogger.debug("FragmentWebScene::setParams: invalid options");
                break;
            }
            if (objectParams.brief.mType != TLObjectType.SCENE) {
                TLALogger.debug("FragmentWebScene::setParams: not a scene: " + CommonUtils.describe(objectParams));
                break;
            }
            ok = true;
        } while (false);
        if (!ok) {
            // An invalid value is then compared like any other. If the previous params were valid,
            // this null differs from them, so tasks stop and the viewer is cleared.
            objectParams = null;
        }
        TLALogger.debug("FragmentWebScene::setParams: value[" + CommonUtils.describe(objectParams) + "]");
        TLALogger.debugSensitive("FragmentWebScene::setParams: value[" + objectParams + "]");
        // The permissions, search or source is recorded before the equality test, so it happens
        // even when the params did not change. The ignoreUpdateTimeNextGetSceneExists call in
        // onActivate comes after this.
        if (objectParams != null) {
            ThingApi thingApi = getApp().getDataProvider();
            if (objectParams.sourceType == ObjectGenericSourceType.CHANNEL) {
                thingApi.recordPermissions(objectParams.brief.mType, objectParams.brief.mUuid, objectParams.channel, objectParams.channelPermissions);
            }
            else if (objectParams.sourceType == ObjectGenericSourceType.SEARCH) {
                thingApi.recordSearch(objectParams.searchArea, objectParams.brief.mType, objectParams.brief.mUuid);
            }
            else {
                thingApi.recordSource(objectParams.sourceType, objectParams.brief.mType, objectParams.brief.mUuid);
            }
        }
        // Equal params reset nothing, so remoteCompletion, sceneDeleted and remoteScene carry over
        // to the next activation.
        if (CommonUtils.equalsNullSafe(params, objectParams)) {
            TLALogger.debug("FragmentWebScene::setParams: no change");
        }
        else {
            TLALogger.debug("FragmentWebScene::setParams: new[" + CommonUtils.describe(objectParams) + "]");
            TLALogger.debugSensitive("FragmentWebScene::setParams: new[" + objectParams + "]");
            // Pending tasks for the old params are cancelled before the fields are replaced and
            // cleared.
            stopAllTasks();
            params = objectParams;
            sceneDeleted = false;
            remoteCompletion = null;
            remoteScene = null;
            applyParamsToViewer();
        }
    }

    private void applyParamsToViewer() {
        TLObjectGeneric object = null;
        ObjectGenericSourceType sourceType = null;
        if (params != null) {
            object = params.object;
            sourceType = params.sourceType;
        }
        // This overwrites any hint flag restored from the Bundle whenever params are applied.
        addToChannelHint = params != null && params.hintChannel;
        sceneViewer.setObject(null, object, sourceType, null);
        updateFooter();
        // Invalidating the menu reruns onPrepareOptionsMenu, so item states follow the new viewer
        // attrs.
        getAppActivity().supportInvalidateOptionsMenu();
    }

    private void scheduleGettingRemoteScene() {
        do {
            if (!isActivated()) {
                TLALogger.debug("FragmentWebScene::scheduleGettingRemoteScene: not activated");
                break;
            }
            if (remoteSceneTask != null) {
                TLALogger.debug("FragmentWebScene::scheduleGettingRemoteScene: in progress");
                break;
            }
            if (params == null) {
                TLALogger.debug("FragmentWebScene::scheduleGettingRemoteScene: no parameters");
                break;
            }
            // A scene already in params needs no fetch. This case is the only guard that exits
            // without logging.
            if (params.object != null) {
                break;
            }
            if (sceneDeleted) {
                TLALogger.debug("FragmentWebScene::scheduleGettingRemoteScene: already know scene deleted");
                break;
            }
            if (remoteCompletion != null) {
                TLALogger.debug("FragmentWebScene::scheduleGettingRemoteScene: there was an attempt");
                break;
            }
            // getScene returns an immediate response, a pending request, or both.
            final LoadResult result = getApp().getDataProvider().getScene(params.brief, new SceneDataCallback(this));
            // getScene may return a response at once, for example from a cache. That
            // response is applied before the task is stored.
            setRemoteSceneData(result.response);
            remoteSceneTask = result.request;
            // No request means the fetch finished synchronously. Example: a complete SUCCEEDED
            // response holding a scene sets remoteScene, so the completion is SUCCESS and the
            // handler fills params.object. An incomplete response leaves remoteScene null and
            // gives ERROR_INTERNAL, which blocks further fetches until params change.
            if (remoteSceneTask == null) {
                remoteCompletion = remoteScene != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
                onGettingRemoteSceneCompleted();
            }
        } while (false);
    }

    void setRemoteSceneData(Response data) {
        data = Response.castTo(TLApiObjectGenericResponse.class, data);
        // An incomplete or wrongly typed response leaves remoteScene unchanged.
        if (!Response.isComplete(data)) {
            return;
        }
        if (!CommonUtils.acceptsAtLevel((LevelFilter)data.payload, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentWebScene::setRemoteSceneData: invalid data: " + CommonUtils.describe(data.payload));
            return;
        }
        // Any result code other than SUCCEEDED is recorded as EMPTY, which
        // onGettingRemoteSceneCompleted treats as a deleted scene.
        TLScene object = TLScene.EMPTY;
        if (((TLApiObjectGenericResponse)data.payload).mCode == TLApiCodeGetObject.SUCCEEDED) {
            if (!(((TLApiObjectGenericResponse)data.payload).mObj instanceof TLScene)) {
                TLALogger.debug("FragmentWebScene::setRemoteSceneData: not a scene: " + CommonUtils.describe(data.payload));
                // A SUCCEEDED response whose object is not a TLScene leaves remoteScene unchanged.
                return;
            }
            object = (TLScene)((TLApiObjectGenericResponse) data.payload).mObj;
        }
        remoteScene = object;
    }

    final void onGettingRemoteSceneCompleted() {
        TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: code:" + remoteCompletion + " scene_is_none:" + (remoteScene == TLScene.EMPTY) + " scene:" + CommonUtils.describe(remoteScene));
        do {
            if (!isActivated()) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: not activated");
                break;
            }
            // Proceeds only once remoteSceneTask is null, so the completion path must clear the
            // task before calling this.
            if (remoteSceneTask != null) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: in progress");
                break;
            }
            if (params == null) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: no parameters");
                break;
            }
            if (remoteCompletion != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: failed code=" + remoteCompletion);
                break;
            }
            if (remoteScene == null) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: succeeded with no scene object");
                break;
            }
            // EMPTY is compared by reference, so only the shared TLScene.EMPTY instance counts as
            // deleted.
            if (remoteScene == TLScene.EMPTY) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: no scene, guess it was deleted");
                sceneDeleted = true;
                reportSceneDeleted();
                break;
            }
            TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: got a scene:" + CommonUtils.describe(remoteScene));
            TLALogger.debugSensitive("FragmentWebScene::onGettingRemoteSceneCompleted: got a scene:" + remoteScene);
            // If params gained an object some other way, the fetched scene is dropped.
            if (params.object != null) {
                TLALogger.debug("FragmentWebScene::onGettingRemoteSceneCompleted: already had a scene");
                break;
            }
            // The fetched scene is written into the existing params object. The viewer is then
            // activated again, because the activation in onActivate ran without a scene.
            params.object = remoteScene;
            applyParamsToViewer();
            sceneViewer.activate();
        } while (false);
        // Runs on every exit path, so the loading-data message clears once the task is gone.
        updateProgress();
    }

    //------------------------------------------------------------

    final void shareScene() {
        do {
            if (params == null) {
                TLALogger.debug("FragmentWebScene::shareScene: no parameters");
                break;
            }
            if (params.object == null) {
                TLALogger.debug("FragmentWebScene::shareScene: no scene");
                break;
            }
            ((TLActivityBase) getAppActivity()).shareObjectGeneric(params.object.getBrief(), "webscene");
        } while (false);
    }

    /**
     * Runs the cancel action once and clears it, so a second call does nothing.
     */
    private void cancelDeleteTask() {
        if (deleteTask != null) {
            deleteTask.run();
            deleteTask = null;
        }
    }

    void deleteScene(boolean confirm) {
        TLALogger.debug("FragmentWebScene::deleteScene: ask=" + confirm);
        do {
            if (params == null) {
                TLALogger.debug("FragmentWebScene::deleteScene: no parameters");
                break;
            }
            if (params.object == null) {
                TLALogger.debug("FragmentWebScene::deleteScene: no scene");
                break;
            }
            // Only scenes from the OWN source can be deleted. Any other source exits here.
            if (params.sourceType != ObjectGenericSourceType.OWN) {
                TLALogger.debug("FragmentWebScene::deleteScene: it's not own scene");
                break;
            }
            if (!isActivated()) {
                TLALogger.debug("FragmentWebScene::deleteScene: not activated");
                break;
            }
            // Allows one delete request at a time.
            if (deleteTask != null) {
                TLALogger.debug("FragmentWebScene::deleteScene: task already is in progress");
                break;
            }
            // close dialog, promptly
            dismissDialog();
            // stop activity indicator, promptly
            getRootProgressLayout().getProgress().stop();
            // With confirm set, only the confirmation dialog is shown here.
            // SceneDeleteDialogListener handles its OK button.
            if (confirm) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_image);
                builder.setPositiveButton(android.R.string.ok, new SceneDeleteDialogListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                showDialog(builder.create());
            }
            else {
                // A null return means no request started. It is logged, deleteTask stays null, and
                // updateProgress shows no deleting message.
                deleteTask = getApp().getDataProvider().deleteScene(params.object.getBrief(), new SceneCompletionCallback(this));
                if (deleteTask == null) {
                    TLALogger.debug("FragmentWebScene::deleteScene: deleteScene failed");
                }
            }
        } while (false);
        // Runs on every path, including the early exits, so progress always reflects whether
        // deleteTask is set.
        updateProgress();
    }

    void onDeletingSceneCompleted(TLRequestCompletion code, Response data) {
        TLALogger.debug("FragmentWebScene::onDeletingSceneCompleted: code=" + code + " data: " + data);
        // Cleared first so the closing updateProgress drops the deleting message on both success
        // and failure.
        deleteTask = null;
        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentWebScene::onDeletingSceneCompleted: failed: code=" + code);
            // close dialog, promptly
            dismissDialog();
            // stop activity indicator
            getRootProgressLayout().getProgress().stop();
            int msgId = 0;
            // A null code is treated as ERROR_INTERNAL. Codes without a case leave msgId at 0 and
            // get the generic message. ERROR_PARSE, for example, shows service unavailable, while
            // ERROR_INTERNAL shows scene delete failed.
            switch (code != null ? code : TLRequestCompletion.ERROR_INTERNAL) {
                case ERROR_NETWORK:
                    msgId = R.string.error_network;
                    break;

                case ERROR_API:
                case ERROR_PARSE:
                    msgId = R.string.error_service_unavailable;
                    break;
            }
            if (msgId <= 0) {
                msgId = R.string.error_scene_delete_failed;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(msgId);
            builder.setPositiveButton(android.R.string.ok, null);
            showDialog(builder.create());
        }
        else {
            if (params != null) {
                TLALogger.debug("FragmentWebScene::onDeletingSceneCompleted: succeeded with scene:" + CommonUtils.describe(params.object != null ? params.object.getBrief() : params.brief));
            }
            // On success the navigator goes back first, then the deletion is reported to analytics
            // when an analytics engine exists.
            getAppActivity().getNavigator().goBack(null, null, null);
            EngineReportAnalytics urlUpload = getApp().getEngineReportAnalytics();
            if (urlUpload != null) {
                urlUpload.reportEvent(EngineReportAnalytics.Event.SCENE_DELETED);
            }
        }
        updateProgress();
    }

    private void scheduleCheckingRemoteScene() {
        do {
            if (!isActivated()) {
                TLALogger.debug("FragmentWebScene::scheduleCheckingRemoteScene: not activated");
                break;
            }
            if (checkTask != null) {
                TLALogger.debug("FragmentWebScene::scheduleCheckingRemoteScene: in progress");
                break;
            }
            if (params == null) {
                TLALogger.debug("FragmentWebScene::scheduleCheckingRemoteScene: no parameters");
                break;
            }
            // Only a scene already in params can be checked. A brief alone goes through the fetch
            // path instead.
            if (params.object == null) {
                TLALogger.debug("FragmentWebScene::scheduleCheckingRemoteScene: no scene");
                break;
            }
            if (sceneDeleted) {
                TLALogger.debug("FragmentWebScene::scheduleCheckingRemoteScene: already know scene deleted");
                break;
            }
            // getSceneExists may answer at once. A complete false answer marks the scene
            // deleted before the task is stored.
            LoadResult result = getApp().getDataProvider().getSceneExists(params.object.getBrief(), new WebSceneCompletionCallback(this), false);
            handleSceneCheckResult(result.response);
            // When the answer was immediate, request is null and checkTask stays null, so
            // reportSceneDeleted below can act at once.
            checkTask = result.request;
        } while (false);
        // Runs on every path, including the early exits. A deletion already known from
        // sceneDeleted therefore shows its dialog again on each activation once no check is
        // pending.
        reportSceneDeleted();
    }

    void handleSceneCheckResult(Response data) {
        data = Response.castTo(Boolean.class, data);
        // Only a complete false answer marks the scene deleted. True, incomplete or wrongly typed
        // answers leave sceneDeleted as it was, and nothing here sets it back to false.
        if (Response.isComplete(data) && !(Boolean) data.payload) {
            sceneDeleted = true;
        }
    }

    final void reportSceneDeleted() {
        TLALogger.debug("FragmentWebScene::reportSceneDeleted: ");
        do {
            if (!isActivated()) {
                TLALogger.debug("FragmentWebScene::reportSceneDeleted: not activated");
                break;
            }
            if (checkTask != null) {
                TLALogger.debug("FragmentWebScene::reportSceneDeleted: checking is in progress");
                break;
            }
            if (!sceneDeleted) {
                TLALogger.debug("FragmentWebScene::reportSceneDeleted: not deleted");
                break;
            }
            // Any pending delete is cancelled and any open dialog closed before the not-found
            // dialog appears.
            cancelDeleteTask();
            dismissDialog();
            // stop activity indicator
            getRootProgressLayout().getProgress().stop();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.error_scene_not_found);
            // The single button is placed in the negative slot but labelled OK. With cancel and
            // outside-touch disabled, it is the only way to close the dialog.
            builder.setNegativeButton(android.R.string.ok, new WebSceneReportDeletedCancelListener(this));
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            showDialog(dialog);
        } while (false);
    }

    //------------------------------------------------------------

    final void goAddToChannel() {
        TLALogger.debug("FragmentWebScene::goAddToChannel:: ");
        // Requires a scene in params and CAN_ADD_TO_CHANNEL in the viewer attrs. Otherwise the
        // call does nothing.
        if (params != null && params.object != null && sceneViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_ADD_TO_CHANNEL)) {
            // shown is true when AddToChannelActivity.show returns a non-null value, and it is
            // only logged.
            final boolean shown = AddToChannelActivity.show(this, params.object, params.sourceType, null) != null;
            TLALogger.debug("FragmentWebScene::goAddToChannel: shown=" + shown);
        }
    }

    //------------------------------------------------------------

    final void updateFooter() {
        TLScene scene = null;
        if (params != null) {
            // params.object is typed as TLObjectGeneric. setParams only accepts briefs of type
            // SCENE, and the fetch path stores TLScene values.
            scene = (TLScene)params.object;
        }
        TLALogger.debug(new StringBuilder().append("FragmentWebScene::updateFooter: has.scene=").append(scene != null).toString());
        footerView.setObject(scene);
        updateFooterTouchCount();
        boolean shown;
        if (footerView.hasView()) {
            // The footer's enabled flag records whether a scene was present on the previous call.
            shown = footerView.getView().isEnabled();
            boolean show = scene != null;
            footerView.getView().setEnabled(show);
            // Visibility changes only when hiding or when the footer was disabled before. Example:
            // the first scene gives shown false and show true, so it fades in. A footer that stays
            // enabled keeps its current visibility.
            if (!show || !shown) {
                updateFooterVisibility(show, true);
            }
        }
    }

    final void updateFooterTouchCount() {
        if (footerView.hasView()) {
            boolean shown;
            boolean shouldAdd;
            EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = sceneViewer.getAttrs();
            // With CAN_TOUCH and SHOW_TOUCH_BACKEND the count is shown without adding. With
            // CAN_TOUCH and SHOW_UNTOUCH_BACKEND alone it is shown with the user's change added.
            // CAN_TOUCH alone, or no CAN_TOUCH, hides the count.
            if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH)) {
                shouldAdd = false;
                shown = false;
                if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_TOUCH_BACKEND)) {
                    shown = true;
                }
                else if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_UNTOUCH_BACKEND)) {
                    shouldAdd = true;
                }
            }
            else {
                shouldAdd = false;
                shown = false;
            }
            TLALogger.debug("FragmentWebScene::updateFooterTouchCountUi: sh.t=" + shown + " sh.ut=" + shouldAdd + " attrs: " + attrs);
            boolean shouldShow = shown || shouldAdd;
            // The footer adds the user's own change and the debug offset to the scene's count.
            // Example: a count of 5, a like and an offset of 10 show 16.
            footerView.setTouches(shouldShow, shouldAdd, sceneViewer.getStatusChange() + touchCountOffset);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void updateFooterVisibility(@Nullable Boolean visible, boolean animate) {
        TLALogger.debug("FragmentWebScene::updateFooterVisibility: vis=" + visible + " a=" + animate);
        if (!footerView.hasView()) {
            TLALogger.debug("FragmentWebScene::updateFooterVisibility: not attached");
            return;
        }
        // With no params, no scene or a disabled footer, the request is forced to hide, even for a
        // toggle.
        boolean disappear = params == null ? true : params.object == null ? true : !footerView.getView().isEnabled();
        if (disappear) {
            visible = false;
        }
        boolean honeyComb = Build.VERSION.SDK_INT >= 11;
        // A running fade is ended, jumping to its final state, before anything else. A toggle that
        // arrives during a fade only finishes that fade and changes nothing more.
        if (honeyComb && fadeAnimator != null) {
            fadeAnimator.end();
            fadeAnimator = null;
            if (visible == null) {
                return;
            }
        }
        // Animation is used only on API 11 or later, when requested and while the fragment is
        // activated. Otherwise visibility switches immediately.
        animate = honeyComb && animate && isActivated();
        View footer = footerView.getView();
        boolean showing = footer.getVisibility() == View.VISIBLE;
        boolean show;
        if (visible != null) {
            show = visible;
        }
        else if (!showing) {
            show = true;
        }
        else {
            show = false;
        }
        // Nothing happens when the footer is already in the wanted state.
        if (showing != show) {
            if (!animate) {
                footer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            else {
                ObjectAnimator animator;
                if (!show) {
                    // Fading out animates alpha from its current value to 0 and leaves the view
                    // VISIBLE here. WebSceneAnimatorListener receives the animator, show and the
                    // footer.
                    animator = ObjectAnimator.ofFloat(footer, "Alpha", new float[] { 0 });
                }
                else {
                    // The footer is made visible before fading in so the animation from 0 to 1 can
                    // be seen.
                    footer.setVisibility(View.VISIBLE);
                    animator = ObjectAnimator.ofFloat(footer, "Alpha", new float[] { 0, 1 });
                }
                animator.setDuration(getResources().getInteger(R.integer.animation_view_fade_in_fade_out));
                animator.addListener(new WebSceneAnimatorListener(this, animator, show, footer));
                animator.start();
                // Kept so the next call can end this fade before starting another one.
                fadeAnimator = animator;
            }
        }
    }

}
