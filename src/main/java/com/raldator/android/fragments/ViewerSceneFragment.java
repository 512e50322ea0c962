/*
 * Shows one scene in a full-screen viewer fragment, tying a scene viewer helper, a header view
 * used as a footer, a system-UI dimmer and a hint helper to the fragment lifecycle. Parameters
 * arrive through onActivate or from the saved Bundle. setParams checks them, records how the
 * object was reached, stops running work and hands the scene to the viewer. Menu actions pass the
 * same guard chain of activation, params, viewer attributes and object brief before acting. A
 * delete keeps its in-flight handle in deleteRequest, which updateLoadingState reads to choose
 * between blocking progress, a small spinner or neither.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.AddToChannelActivity;
import com.raldator.android.EditSceneActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ThingApi;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.HelperSystemUiDimmer;
import com.raldator.android.views.HelperViewObjectGenericViewerBase;
import com.raldator.android.views.HelperViewSceneItemHeader;
import com.raldator.android.views.HelperViewSceneViewer;
import com.raldator.android.views.NubbinProviderImpl;
import com.raldator.android.views.RelativeLayoutWithDim;
import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.android.hints.HintHelper;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.util.EnumSet;

public class ViewerSceneFragment extends BaseFragment {

    // ********************************************************************************************
    // * core
    // ********************************************************************************************
    private static final String TAG_PREFIX = ViewerSceneFragment.class.getName() + "#";
    /**
     * Bundle key for the params. The class-name prefix keeps it apart from any other keys the base
     * class or the helpers write into the same Bundle.
     */
    private static final String PARAMS_KEY = TAG_PREFIX + "params";
    /**
     * Bundle key for showAddToChannelHint. onCreate reads it back only when the params key
     * restored a non-null value, so the flag is never restored without its params.
     */
    private static final String HINT_ADD_TO_CHANNEL_KEY = TAG_PREFIX + "hint_addtochannel";

    // ********************************************************************************************
    // * objects...
    // ********************************************************************************************
    ParamsViewerObjectGeneric params;
    /**
     * Created in onCreate rather than at construction because it needs the saved Bundle. Most
     * lifecycle and menu methods call it without a null check, so they rely on onCreate having run
     * first.
     */
    HelperViewSceneViewer objectViewer;
    /**
     * Built in onCreate from the saved Bundle and written back in onSaveInstanceState. Every use
     * is wrapped in a null check.
     */
    HelperBackendLog sceneFetcher;
    /**
     * Built in onCreate around selectorListener. Its isAnyLoading state is one of the inputs to
     * updateLoadingState, and onDestroyView clears it.
     */
    NubbinProviderImpl sceneSelector;
    /**
     * The fade animator currently running on the footer, or null. It is only assigned when the API
     * level is 11 or higher. updateFooterVisibility ends it before starting another fade, so two
     * animators never drive the view's alpha at once.
     */
    Animator footerAnimator;

    // ********************************************************************************************
    // * misc...
    // ********************************************************************************************
    final HelperSystemUiDimmer dimmer;

    // ********************************************************************************************
    // * transient state
    // ********************************************************************************************
    private Action deleteRequest;

    // ********************************************************************************************
    // * hint manager
    // ********************************************************************************************
    boolean showAddToChannelHint;
    /**
     * Built around backListener in the constructor. requestShow is called after activation and at
     * the end of updateLoadingState. While getCurrentHint is non-null, onOptionsItemSelected
     * ignores menu actions.
     */
    final HintHelper hintManager;

    // ********************************************************************************************
    // * callbacks
    // ********************************************************************************************
    private final HelperViewSceneViewer.ViewerHost objectListener = new ViewerSceneHelperOwner(this);
    /**
     * Attached to a view in onViewCreated and detached in onDestroyView. Code that touches its
     * view first checks hasView, because the view reference is gone outside that window.
     */
    private final SceneItemHeaderStandalone sceneHeader =
            new SceneItemHeaderStandalone(new AvatarUrlResolver(this), 0, HelperViewSceneItemHeader.SchemeTime.SHORTEST);
    private final NubbinProviderImpl.Host selectorListener = new ViewerSceneHintHost(this);
    private final BaseFragment.FragmentHintHost backListener = new ViewerSceneHintListener(this);
    /**
     * Only handed to the viewer helper in onCreate, together with objectListener.
     */
    private final CustomViewChromeClient actionListener = new FragmentOverlayHost(this);

    public ViewerSceneFragment() {
        super(false);
        // Java runs field initialisers before the constructor body, so backListener is already set
        // when it is passed here.
        this.hintManager = new HintHelper(this.backListener);
        // The dimmer has no view yet. onViewCreated gives it the root layout's dim view, and
        // onDestroyView takes it away again.
        this.dimmer = new HelperSystemUiDimmer(new ViewerSceneVisibilityListener(this));

        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The viewer is created first and gets the raw saved state itself, so it restores its own
        // data independently of the params read below.
        this.objectViewer = new HelperViewSceneViewer(this.objectListener, this.actionListener, state);

        // options menu
        setHasOptionsMenu(true);

        // restore state
        if (state != null) {
            // A null state means a fresh creation. In that case params stay null until onActivate
            // supplies a ParamsViewerObjectGeneric.
            this.params = state.getParcelable(PARAMS_KEY);
            if (this.params != null) {
                // The hint flag is read only alongside restored params. Without params, the field
                // keeps its default of false.
                this.showAddToChannelHint = state.getBoolean(HINT_ADD_TO_CHANNEL_KEY);
            }
        }

        // create tools
        this.sceneSelector = new NubbinProviderImpl(this.selectorListener);
        // The fetcher is created last and restores its own data from the same Bundle, which may be
        // null on first creation.
        this.sceneFetcher = new HelperBackendLog(new ViewerSceneOwnerCallback(this), state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_viewer_scene, container, false);
        // The result of registerView, not the layout that was just inflated, becomes the
        // fragment's view.
        view = registerView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // visibility dimmer
        final RelativeLayoutWithDim rootView = getRootLayout();
        // The dimmer is given the root layout's dim view. onDestroyView passes null here so the
        // dimmer drops the view when the view hierarchy goes away.
        this.dimmer.setMgrView(rootView.getDimmer());

        // footer view
        this.sceneHeader.attach(findChildView(R.id.scene_item_header));
        // The cast requires the host activity to be a TLActivityBase, and onOptionsItemSelected
        // paths cast it the same way. Any other host fails here with a ClassCastException.
        this.sceneHeader.setFallbackAvatar(((TLActivityBase)getAppActivity()).getImageAvatarDefault());
        // The touch-count frame gets its own click handler. The header view is then made clickable
        // as a whole.
        ViewUtils.setClickListenerCompat(this.sceneHeader.findTouchCountFrame(), new ViewerSceneTouchListener(this));
        this.sceneHeader.getView().setClickable(true);

        // object viewer
        this.objectViewer.attach(view);
        // The viewer is attached before updateFooter runs, so the header shows whatever scene the
        // viewer already holds, for example after the fragment was recreated.
        updateFooter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The viewer resumes after the base class, mirroring onPause, where the viewer pauses
        // before the base class.
        this.objectViewer.resume();
    }

    @Override
    public void onActivate(Class fromClazz, Object data) {
        super.onActivate(fromClazz, data);

        // record params
        if (data instanceof ParamsViewerObjectGeneric) {
            // Only ParamsViewerObjectGeneric data replaces the params. Any other data, including
            // null, leaves the current params and viewer contents in place.
            setParams((ParamsViewerObjectGeneric)data);
        }

        // show dim
        this.dimmer.show();

        // update avatar
        this.sceneHeader.updateAvatarView();

        // Pending fetcher work is flushed first. onSceneShown then gets the uuid of the viewer's
        // current brief, and is skipped when the viewer holds no brief.
        if (this.sceneFetcher != null) {
            this.sceneFetcher.flushPending();
            TLObjectBrief brief = this.objectViewer.getObjectBrief();
            if (brief != null) {
                this.sceneFetcher.onSceneShown(brief.mUuid);
            }
        }

        // After activating the viewer, reportSceneDeleted checks the viewer's DELETED attribute.
        // Hints are then requested here and again from onActivated.
        this.objectViewer.activate();

        // more updates
        reportSceneDeleted();
        this.hintManager.requestShow();
    }

    @Override
    protected void onActivated() {
        // Called once the base class reports activation finished. Hints are requested a second
        // time at this point.
        super.onActivated();

        // show hints
        this.hintManager.requestShow();
    }

    @Override
    public void onDeactivate(Class toClazz) {
        // Cleanup runs before the base onDeactivate. Pending viewer requests are cancelled, the
        // fetcher's scene and the header avatar are cleared, and the dimmer is switched to its
        // persistent mode.
        this.objectViewer.cancelRequests();

        // remove stuff
        if (this.sceneFetcher != null) {
            this.sceneFetcher.clearScene();
        }
        this.sceneHeader.clearAvatar();
        this.dimmer.showPersistent();

        // base
        super.onDeactivate(toClazz);
    }

    @Override
    public void onPause() {
        // The viewer pauses before the base class does, the reverse of the order in onResume.
        this.objectViewer.pause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The params and the hint flag are always written, even when params is null. On restore, a
        // null value is treated as having no params.
        super.onSaveInstanceState(state);

        // object viewer state
        this.objectViewer.saveInstanceState(state);

        // params
        state.putParcelable(PARAMS_KEY, this.params);
        state.putBoolean(HINT_ADD_TO_CHANNEL_KEY, this.showAddToChannelHint);

        // tools
        if (this.sceneFetcher != null) {
            // The fetcher writes into the same Bundle that onCreate later hands back to its
            // constructor.
            this.sceneFetcher.saveState(state);
        }
    }

    @Override
    public void onStop() {
        // release viewer
        this.objectViewer.detachComposer();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // stop...
        this.objectViewer.detach();
        // Teardown goes in order: viewer, selector, header. After the header detaches, hasView is
        // false, so updateFooter, updateTouchAttributes and updateFooterVisibility stop touching
        // views.
        this.sceneSelector.clear();
        this.sceneHeader.detach();

        // more cleanups
        this.dimmer.setMgrView(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Every item is inflated here. Which ones show is decided later in onPrepareOptionsMenu.
        inflater.inflate(R.menu.menu_fragment_viewerscene, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The viewer adjusts the menu from its own state. setParams calls
        // supportInvalidateOptionsMenu after a new object is set, so this runs again for each new
        // scene.
        this.objectViewer.prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A menu action runs only when the fragment is activated, has params and no hint is
        // showing. In every case the base handler is still called and its result is returned, so
        // handling an item here does not consume it.
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: not activated");
        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: no parameters");
        } else if (this.hintManager.getCurrentHint() != null) { // ignore any clicks while there's hint in progress
        } else {
            // Unknown item ids reach the default branch and are left to the base class.
            switch (item.getItemId()) {
                default:
                    break;

                case R.id.menu_refresh: // refresh scene
                    TLALogger.debug("FragmentViewerScene::onOptionsItemSelected:: refresh");
                    // Passes true to the viewer's reload for the refresh item.
                    this.objectViewer.reload(true);
                    break;

                case R.id.menu_delete: // delete scene
                    TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: delete");
                    // Passes true, so a confirmation dialog is shown first. Its OK button is
                    // handled by DeleteSceneConfirmListener.
                    deleteScene(true);
                    break;

                case R.id.menu_share: // show share menu
                    TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: share");
                    shareScene();
                    break;

                case R.id.menu_addtochannel: // add scene to channel
                    TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: add to channel");
                    goAddToChannel();
                    break;

                case R.id.menu_edit_object: // edit scene
                    TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: edit");
                    goEditScene();
                    break;

                case R.id.menu_remix_scene: // remix scene
                    TLALogger.debug("FragmentViewerScene::onOptionsItemSelected: remix");
                    goRemixScene();
                    break;
            }
        }

        // base
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void stopAllTasks() {
        // Stops all work tied to the current scene: the hint helper, any in-flight delete (through
        // cancelDeleteTask), viewer requests and the header avatar. setParams calls this before
        // switching scenes.
        this.hintManager.stop();
        cancelDeleteTask();
        this.objectViewer.cancelRequests();
        this.sceneHeader.resetAvatar();
        super.stopAllTasks();
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        // The viewer gets the first chance to handle back, then the navigator goes back. Returning
        // true in both cases means the fragment always consumes the back event.
        if (!this.objectViewer.handleGoBack(source)) {
            goBack();
        }
        return true;
    }

    final void goBack() {
        // Both arguments are null, and the transition is a fade. Used by the back handler and
        // after a successful delete.
        getAppActivity().getNavigator().goBack(null, null, FragmentNavigator.TransitionAnimation.FADE_IN_FADE_OUT);
    }

    final RelativeLayoutWithDim getRootLayout() {
        // The cast requires the view with id fragment_root to be a RelativeLayoutWithDim. The
        // dimmer, spinner and action-bar state all come through this view.
        return (RelativeLayoutWithDim)findChildView(R.id.fragment_root);
    }

    // ********************************************************************************************
    // * updates loading state visualization
    // ********************************************************************************************
    final void updateLoadingState() {
        // The cases are checked in priority order: a delete in progress, then a positive viewer
        // loading message id, then selector loading, then idle. For example, with no delete and a
        // viewer id above 0, the spinner starts, progress is hidden and the dimmer is left alone.
        // Only the delete path sets the blocking progress text.
        boolean animate;
        boolean dimmerVisible = false;
        boolean spinnerVisible = false;
        int messageId = 0;

        // delete task in progress - full screen blocking progress
        if (this.deleteRequest != null) {
            // A delete is in progress, so the blocking progress shows the deleting text with the
            // dimmer visible.
            messageId = R.string.progress_deleting_image;
            dimmerVisible = true;
            animate = false;

        // page is loading - small spinner
        } else if ((messageId = this.objectViewer.getLoadingMessageId()) > 0) {
            // The assignment in the condition above stores the viewer's id in messageId even when
            // it is 0 or below. That id only chooses this branch; its text is never shown, since
            // the progress message is set only on the dimmer path.
            spinnerVisible = true;
            animate = false;

        } else if (this.sceneSelector.isAnyLoading()) {
            spinnerVisible = true;
            animate = false;

        } else {
            animate = false;
        }

        // dimmer...
        if (!dimmerVisible) {
            animate = true;
            hideProgress();
        } else {
            if (messageId <= 0) {
                // If no positive id was chosen, a generic loading string is used.
                messageId = R.string.progress_loading_webpage;
            }
            String message = getString(messageId);
            setProgressMessage(message, false);
        }

        // spinner status
        if (spinnerVisible) {
            getRootLayout().getProgress().start();
        } else {
            getRootLayout().getProgress().stop();
            animate = true;
        }

        // show/hide dimmer
        if (dimmerVisible) {
            // During a delete the dimmer is forced visible. Otherwise it is reapplied, with the
            // second flag set, only when it is already showing; a hidden dimmer is left hidden.
            this.dimmer.applyVisibility(true, false);
        } else if (this.dimmer.isVisible()) {
            this.dimmer.applyVisibility(true, true);
        }

        // request hints
        if (animate) {
            this.hintManager.requestShow();
        }
    }

    /**
     * Parameters that fail CommonUtils.acceptsAtLevel, or whose brief is not a SCENE, become null.
     * An invalid value therefore clears the viewer instead of being ignored, unless the current
     * params are already null.
     */
    private void setParams(ParamsViewerObjectGeneric params) {
        TLObjectBrief brief = null;
        TLScene scene = null;
        ObjectGenericSourceType sourceType = null;
        Bitmap imageTitle = null;

        // check parameters
        boolean needAnimate;
        if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentViewerScene::setParams: invalid options");
            params = null; needAnimate = false;
        } else if (params.brief.mType != TLObjectType.SCENE) {
            TLALogger.debug("FragmentViewerScene::setParams: not a scene: " + CommonUtils.describe(params));
            params = null; needAnimate = false;
        } else {
            needAnimate = true;
        }

        // record params
        TLALogger.debug("FragmentViewerScene::setParams: value[" + CommonUtils.describe(params) + "]");
        // The plain log line writes only CommonUtils.describe output. The full toString of the
        // params goes through debugSensitive.
        TLALogger.debugSensitive("FragmentViewerScene::setParams: value[" + params + "]");

        // record the object source if params are ok
        if (params != null) {
            // The source is recorded on every accepted call, including when the params equal the
            // current ones. Channel sources record channel permissions, search sources record the
            // search area, and all other sources record the generic source type.
            ThingApi api = getApp().getDataProvider();

            if (params.sourceType == ObjectGenericSourceType.CHANNEL) {
                api.recordPermissions(
                        params.brief.mType,
                        params.brief.mUuid,
                        params.channel, params.channelPermissions);
            } else if (params.sourceType == ObjectGenericSourceType.SEARCH) {
                api.recordSearch(params.searchArea, params.brief.mType, params.brief.mUuid);
            } else {
                api.recordSource(params.sourceType, params.brief.mType, params.brief.mUuid);
            }
        }

        // check if any changes
        if (CommonUtils.equalsNullSafe(this.params, params)) {
            TLALogger.debug("FragmentViewerScene::setParams: no change");

        // properly disconnect fragments and activities
        } else {
            TLALogger.debug("FragmentViewerScene::setParams: new[" + CommonUtils.describe(params) + "]");
            TLALogger.debugSensitive("FragmentViewerScene::setParams: new[" + params + "]");
            // Work started for the previous scene is stopped before the new params take over. This
            // includes the delete, the hints, viewer requests and the avatar.
            stopAllTasks();

            // update stuff
            this.params = params;

            // check hint stuff
            this.showAddToChannelHint = (this.params != null && this.params.hintChannel);

            // check if params are valid
            if (this.params != null) {
                brief = this.params.brief;
                // The cast requires params.object to be a TLScene or null. Any other object type
                // throws a ClassCastException.
                scene = (TLScene)this.params.object;
                sourceType = this.params.sourceType;

                // query bitmap from cache
                if (CommonUtils.isEmpty(this.params.uriTitle)) {
                    TLALogger.debug("FragmentViewerScene::setParams: thumbnail - no thumbnail uri");
                } else {
                    Response cachedImage = getApp().getDataProvider().getSyncState().get(this.params.uriTitle);
                    if (cachedImage == null) {
                        TLALogger.debug("FragmentViewerScene::setParams: thumbnail - no thumbnail in cache");
                    } else {
                        Response imageResponse = Response.castTo(Bitmap.class, cachedImage);
                        if (!Response.isComplete(imageResponse)) {
                            TLALogger.debug("FragmentViewerScene::setParams: thumbnail - thumbnail in cache is not an image");
                        } else if (imageResponse.payload == AppConstants.EMPTY_BITMAP) {
                            TLALogger.debug("FragmentViewerScene::setParams: thumbnail - thumbnail in cache is missed image");
                        } else {
                            imageTitle = (Bitmap)imageResponse.payload;
                        }
                    }
                }
            }

            // set scene object before showing the fragment
            this.objectViewer.setObject(brief, scene, sourceType, imageTitle);

            // The menu is invalidated after setObject, so onPrepareOptionsMenu sees the new
            // object's attributes. When params became null, setObject receives all nulls, which
            // clears the viewer.
            getAppActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns true only when every guard passes and the activity's shareObjectGeneric reports
     * success. Sharing is gated on the same CAN_ADD_TO_CHANNEL attribute that goAddToChannel
     * checks.
     */
    final boolean shareScene() {
        TLALogger.debug("FragmentViewerScene::shareScene: ");
        boolean shown;
        TLObjectBrief brief;
        EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs;

        // check visibility and parameters etc...
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::shareScene: not activated");
            shown = false;
        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::shareScene: no parameters");
            shown = false;
        } else if (!(attrs = this.objectViewer.getAttrs()).contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_ADD_TO_CHANNEL)) {
            TLALogger.debug("FragmentViewerScene::shareScene: cannot - attrs: " + attrs);
            shown = false;
        } else if ((brief = this.objectViewer.getObjectBrief()) == null) {
            TLALogger.debug("FragmentViewerScene::shareScene: no scene brief");
            shown = false;

        // call implementation for the scene
        } else if (!((TLActivityBase)getAppActivity()).shareObjectGeneric(brief, "sceneviewer")) {
            TLALogger.debug("FragmentViewerScene::shareScene: shareScene failed");
            shown = false;
        } else {
            shown = true;
        }

        // report result
        return shown;
    }

    /**
     * Requires CAN_ADD_TO_CHANNEL and a loaded TLScene from the viewer. AddToChannelActivity.show
     * returns null on failure and a ShowType on success, and that result decides the return value.
     */
    final boolean goAddToChannel() {
        boolean shown;
        EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs;
        TLScene scene;
        TLActivityBase.ShowType type;
        TLALogger.debug("FragmentViewerScene::goAddToChannel: ");

        // check visibility and parameters etc...
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::goAddToChannel: not activated");
            shown = false;
        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::goAddToChannel: no parameters");
            shown = false;
        } else if (!(attrs = this.objectViewer.getAttrs()).contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_ADD_TO_CHANNEL)) {
            TLALogger.debug("FragmentViewerScene::goAddToChannel: cannot - attrs: " + attrs);
            shown = false;
        } else if ((scene = this.objectViewer.getScene()) == null) {
            TLALogger.debug("FragmentViewerScene::goAddToChannel: no scene");
            shown = false;

        // show...
        } else if ((type = AddToChannelActivity.show(this, scene, this.objectViewer.getSourceType(), null)) == null) {
            TLALogger.debug("FragmentViewerScene::goAddToChannel: show failed");
            shown = false;
        } else {
            TLALogger.debug("FragmentViewerScene::goAddToChannel: shown=" + type);
            shown = true;
        }

        // report result
        return shown;
    }

    /**
     * Requires CAN_EDIT and a brief. The edit screen is started with Params.ofRemoteScene, and a
     * null ShowType from EditSceneActivity.start counts as failure.
     */
    private boolean goEditScene() {
        boolean shown;
        EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs;
        TLObjectBrief brief;
        FragmentEditScene.Params fragmentParams;
        TLActivityBase.ShowType type;
        TLALogger.debug("goEditScene::goEditScene: ");

        // check visibility and parameters etc...
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::goEditScene: not activated");
            shown = false;
        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::goEditScene: no parameters");
            shown = false;
        } else if (!(attrs = this.objectViewer.getAttrs()).contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_EDIT)) {
            TLALogger.debug("FragmentViewerScene::goEditScene: cannot - attrs: " + attrs);
            shown = false;
        } else if ((brief = this.objectViewer.getObjectBrief()) == null) {
            TLALogger.debug("FragmentViewerScene::goEditScene: no scene brief");
            shown = false;

        // call implementation for the scene
        } else {
            fragmentParams = FragmentEditScene.Params.ofRemoteScene(brief);
            if ((type = EditSceneActivity.start(this, fragmentParams, null)) == null) {
                TLALogger.debug("FragmentViewerScene::goEditScene: go failed");
                shown = false;
            } else {
                TLALogger.debug("FragmentViewerScene::goEditScene: shown=" + type);
                shown = true;
            }
        }

        // report result
        return shown;
    }

    /**
     * Requires CAN_REMIX together with the absence of CANNOT_REMIX_BACKEND. Unlike goEditScene, it
     * builds Params.ofRemoteSceneCopy and also passes the viewer's source type.
     */
    private boolean goRemixScene() {
        boolean shown;
        EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs;
        TLObjectBrief brief;
        FragmentEditScene.Params fragmentParams;
        TLActivityBase.ShowType type;
        TLALogger.debug("FragmentViewerScene::goRemixScene: ");

        // check visibility and parameters etc...
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::goRemixScene: not activated");
            shown = false;
        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::goRemixScene: no parameters");
            shown = false;
        } else if (!(attrs = this.objectViewer.getAttrs()).contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_REMIX) || attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CANNOT_REMIX_BACKEND)) {
            TLALogger.debug("FragmentViewerScene::goRemixScene: cannot - attrs: " + attrs);
            shown = false;
        } else if ((brief = this.objectViewer.getObjectBrief()) == null) {
            TLALogger.debug("FragmentViewerScene::goRemixScene: no scene brief");
            shown = false;

        // call implementation for the scene
        } else {
            fragmentParams = FragmentEditScene.Params.ofRemoteSceneCopy(brief, this.objectViewer.getSourceType());
            if ((type = EditSceneActivity.start(this, fragmentParams, null)) == null) {
                TLALogger.debug("FragmentViewerScene::goRemixScene: go failed");
                shown = false;
            } else {
                TLALogger.debug("FragmentViewerScene::goRemixScene: shown=" + type);
                shown = true;
            }
        }

        // report result
        return shown;
    }

    /**
     * Runs the Action returned by deleteScene, then clears the field. updateLoadingState then no
     * longer shows the deleting progress, and deleteScene accepts a new request.
     */
    private void cancelDeleteTask() {
        if (this.deleteRequest != null) {
            this.deleteRequest.run();
            this.deleteRequest = null;
        }
    }

    // ********************************************************************************************
    // * @param ask
    //          true - asks user for confirmation
    //          false - consider user approves
    // ********************************************************************************************
    void deleteScene(boolean ask) {
        // Does nothing when any guard fails, including when a delete is already in flight, so at
        // most one delete request exists at a time. Whichever path runs, updateLoadingState is
        // called at the end.
        TLALogger.debug("FragmentViewerScene::deleteScene: ask=" + ask);
        TLObjectBrief brief;
        EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs;

        // check constraints
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::deleteScene: not activated");

        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::deleteScene: no parameters");

        } else if (!(attrs = this.objectViewer.getAttrs()).contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_DELETE)) {
            TLALogger.debug("FragmentViewerScene::deleteScene: cannot - attrs: " + attrs);

        } else if ((brief = this.objectViewer.getObjectBrief()) == null) {
            TLALogger.debug("FragmentViewerScene::deleteScene: no scene brief");

        } else if (this.deleteRequest != null) {
            TLALogger.debug("FragmentViewerScene::deleteScene: task already is in progress");

        // proceed...
        } else {
            // Any dialog on screen is dismissed before the confirmation dialog or the request
            // replaces it.
            dismissDialog();

            // ask first or kick off the request
            if (ask) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_image);
                builder.setPositiveButton(android.R.string.ok, new DeleteSceneConfirmListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                showDialog(builder.create());
            } else {
                // A null return means no request was started. deleteRequest stays null, so the
                // updateLoadingState call below shows no blocking progress.
                this.deleteRequest =
                        getApp().getDataProvider().deleteScene(brief, new ViewerSceneCompletionCallback(this));
                if (this.deleteRequest == null) {
                    TLALogger.debug("FragmentViewerScene::deleteScene: deleteScene failed");
                }
            }
        }

        // update loading state
        updateLoadingState();
    }

    /**
     * Clears deleteRequest before anything else, so the final updateLoadingState hides the
     * deleting progress whatever the outcome.
     */
    void onDeletingSceneCompleted(TLRequestCompletion code, Response response) {
        TLALogger.debug("FragmentViewerScene::onDeletingSceneCompleted: code=" + code + " data: " + response);
        this.deleteRequest = null;

        // show error
        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentViewerScene::onDeletingSceneCompleted: failed: code=" + code);

            // dismiss any dialog from screen
            dismissDialog();

            // error message id
            int errorId = 0;
            // A switch on a null enum would throw, so a null code is mapped to ERROR_INTERNAL.
            // That value matches no case, leaves errorId at 0 and ends in the generic
            // delete-failed message. For example, ERROR_PARSE maps to service unavailable.
            switch (code != null ? code : TLRequestCompletion.ERROR_INTERNAL) {
                case ERROR_NETWORK:
                    errorId = R.string.error_network;
                    break;

                case ERROR_PARSE:
                case ERROR_API:
                    errorId = R.string.error_service_unavailable;
                    break;
            }

            // fall back to the common error if need to
            if (errorId <= 0) {
                errorId = R.string.error_scene_delete_failed;
            }

            // show message
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(errorId);
            builder.setPositiveButton(android.R.string.ok, null);
            showDialog(builder.create());

        // success
        } else {
            TLALogger.debug("FragmentViewerScene::onDeletingSceneCompleted: succeeded with scene:" + CommonUtils.describe(this.objectViewer.getObjectBrief()));
            // After a successful delete, the navigator goes back first. The analytics event is
            // then reported only when the app provides an analytics engine.
            goBack();
            final EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
            if (analytics != null) {
                analytics.reportEvent(EngineReportAnalytics.Event.SCENE_DELETED);
            }
        }

        // refresh loading visualization
        updateLoadingState();
    }

    /**
     * When the viewer marks the scene DELETED, any in-flight delete is cancelled, other dialogs
     * are dismissed, and a not-found dialog is shown with ReportDeletedCancelListener on its OK
     * button. onActivate calls this each time the fragment is activated.
     */
    final void reportSceneDeleted() {
        TLALogger.debug("FragmentViewerScene::reportSceneDeleted: ");

        // check constraints
        if (!isActivated()) {
            TLALogger.debug("FragmentViewerScene::reportSceneDeleted: not activated");

        } else if (this.params == null) {
            TLALogger.debug("FragmentViewerScene::reportSceneDeleted: no parameters");

        } else if (!this.objectViewer.getAttrs().contains(HelperViewObjectGenericViewerBase.ObjectAttr.DELETED)) {
            TLALogger.debug("FragmentViewerScene::reportSceneDeleted: not deleted yet;)");

        // report - updating UI
        } else {
            // stop the task
            cancelDeleteTask();

            // hide the dialog
            dismissDialog();

            // show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.error_scene_not_found);
            builder.setNegativeButton(android.R.string.ok, new ReportDeletedCancelListener(this));
            AlertDialog dialog = builder.create();
            // Back presses and touches outside cannot dismiss this dialog, so the only way out is
            // its OK button.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            showDialog(dialog);
        }
    }

    // ********************************************************************************************
    // * updates footer scene item data
    // ********************************************************************************************
    final void updateFooter() {
        // The header always shows the viewer's current scene, and it is enabled exactly when that
        // scene is non-null. Visibility is updated whenever the result is disabled or was disabled
        // before. For example, going from true to true does nothing, going from false to true
        // shows the footer, and any case ending in false hides it.
        TLScene scene = this.objectViewer.getScene();
        this.sceneHeader.setObject(scene);
        updateTouchAttributes();

        if (this.sceneHeader.hasView()) {
            boolean prevEnabled = this.sceneHeader.getView().isEnabled();
            boolean enabled = (scene != null);

            // update clickability
            this.sceneHeader.getView().setEnabled(enabled);
            if (enabled && prevEnabled) {
                // enabled did not change
            } else {
                // enabled changed or header disabled
                updateFooterVisibility(enabled, true);
            }
        }
    }

    // ********************************************************************************************
    // * updates scene header touch state
    // ********************************************************************************************
    final void updateTouchAttributes() {
        // Mapping for a header with a view. CAN_TOUCH with SHOW_TOUCH_BACKEND gives unchecked and
        // a count of 1. CAN_TOUCH with SHOW_UNTOUCH_BACKEND gives checked and a count of 0. Every
        // other case gives unchecked and 0. The first argument to setTouches is therefore true
        // only in the two backend cases.
        if (this.sceneHeader.hasView()) {
            EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = this.objectViewer.getAttrs();

            boolean touchChecked;
            int touchCount;

            if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH)) {
                if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_TOUCH_BACKEND)) {
                    touchChecked = false;
                    touchCount = 1;
                } else if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_UNTOUCH_BACKEND)) {
                    touchChecked = true;
                    touchCount = 0;
                } else {
                    touchChecked = false;
                    touchCount = 0;
                }
            } else {
                touchChecked = false;
                touchCount = 0;
            }

            // update header object
            this.sceneHeader.setTouches(touchCount != 0 || touchChecked, touchChecked, this.objectViewer.getStatusChange());
        }
    }

    // ********************************************************************************************
    // * @param todo
    //          true - show
    //          false - hide
    //          null - toggle the current visibility
    // ********************************************************************************************
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateFooterVisibility(@Nullable Boolean todo, boolean userAction) {
        TLALogger.debug("FragmentViewerScene::updateFooterVisibility: vis=" + todo + " a=" + userAction);
        ObjectAnimator animator;
        // ObjectAnimator and alpha animation exist from API 11, so below that level every change
        // is applied instantly.
        boolean spox = Build.VERSION.SDK_INT >= 11;

        // check if attached
        if (!this.sceneHeader.hasView()) {
            // view is not attached any more - view references are cleared
            TLALogger.debug("FragmentViewerScene::updateFooterVisibility: not attached");

        // proceed
        } else {
            // do not show in special cases
            if (this.params == null
                    || !this.sceneHeader.getView().isEnabled()
                    || !this.dimmer.isVisible()
                    || this.objectViewer.isInteracting(true)) {
                todo = false;
            }

            // there's a pending animation
            if (spox && this.footerAnimator != null) {
                // end() jumps the running fade to its final value and notifies its listeners. A
                // toggle request (null) that found a pending fade stops here, so that toggle only
                // finishes the fade.
                this.footerAnimator.end();
                this.footerAnimator = null;
                if (todo == null) {
                    return;
                }
            }

            // animate if:
            // 1. animations are supported
            // 2. user considered this update state change as an action
            // 3. the fragment is activated
            final boolean needAnimate = spox && userAction && isActivated();

            // view and vars
            View view = this.sceneHeader.getView();
            boolean prevVisible = view.getVisibility() == View.VISIBLE;
            boolean nextVisible = (todo != null ? todo : !prevVisible);

            // already is
            if (prevVisible == nextVisible) {
                // no change

            // show immediately
            } else if (!needAnimate) {
                // With no animation, visibility switches directly between VISIBLE and GONE.
                view.setVisibility(nextVisible ? View.VISIBLE : View.GONE);

            // show with animation
            } else {
                if (!nextVisible) {
                    // A single target value animates from the view's current alpha down to 0. For
                    // showing, the view is first made VISIBLE and faded in from 0 to 1.
                    animator = ObjectAnimator.ofFloat(view, "Alpha", 0.0f);
                } else {
                    view.setVisibility(View.VISIBLE);
                    animator = ObjectAnimator.ofFloat(view, "Alpha", 0.0f, 1.0f);
                }

                // base animation object properties
                animator.setDuration(getResources().getInteger(R.integer.animation_view_fade_in_fade_out));
                // The listener receives the target visibility and the view. The animator is stored
                // so a later call can end it.
                animator.addListener(new ViewerSceneAnimatorListener(this, animator, nextVisible, view));
                animator.start();
                this.footerAnimator = animator;
            }
        }
    }

    /**
     * The action bar is shown only when visible is true and the viewer is either not interactive
     * or not interacting. For example, visible true with an interactive viewer in the middle of an
     * interaction hides it. The footer receives visible unchanged and applies its own interaction
     * check.
     */
    void updateActionBarVisibility(boolean visible, boolean userAction) {
        // changes to be applied
        boolean nextVisible = visible && (!this.objectViewer.isInteractive() || !this.objectViewer.isInteracting(true));

        // apply to the action bar
        if (nextVisible) {
            getAppActivity().getSupportActionBar().show();
        } else {
            getAppActivity().getSupportActionBar().hide();
        }
        getRootLayout().setActionBarVisibility(nextVisible);
        updateFooterVisibility(visible, true);
    }

    void updateSystemUiVisibility(@Nullable Boolean todo) {
        if (isActivated()) {

            // system ui must be showing without parameters or while busy
            boolean requiredData;
            if (this.params == null) {
                TLALogger.debug("FragmentViewerScene::updateSystemUiVisibility: no parameters");
                requiredData = true;
            } else {
                requiredData = this.objectListener.handleTouch(true);
            }

            if (requiredData) {
                todo = true;
            }

            // apply visibility changes if any
            boolean prevVisible = this.dimmer.isVisible();
            boolean nextVisible = (todo != null ? todo.booleanValue() : !prevVisible);
            if (prevVisible != nextVisible) {
                this.dimmer.applyVisibility(nextVisible, false);
            }
        }
    }
}
