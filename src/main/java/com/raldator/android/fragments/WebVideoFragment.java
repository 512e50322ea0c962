/*
 * Shows a single video object in a web viewer, with a footer header that carries the avatar and
 * the touch count. Parameters arrive from navigation in onActivate or from saved state. When they
 * carry only a brief and no object, scheduleRemoteVideo asks the data provider for the video. The
 * answer flows through setRemoteVideoData and onGettingRemoteVideoCompleted, which either fill
 * params.object and refresh the viewer, or treat an empty video as deleted and show a blocking
 * dialog. remoteCall marks a pending request and remoteCompletion the last outcome, and together
 * they decide whether a fetch may start. The footer and action bar are shown or hidden together,
 * with a fade where supported.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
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
import android.view.ViewStub;

import com.raldator.android.AddToChannelActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ThingApi;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.HelperViewObjectGenericViewerBase;
import com.raldator.android.views.HelperViewSceneItemHeader;
import com.raldator.android.views.RelativeLayoutWithTinyProgress;
import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.android.views.VideoWebViewer;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLVideo;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.common.root.LevelFilter;

import java.util.EnumSet;

public class WebVideoFragment extends BaseFragment {
    /**
     * Keys are prefixed with the class name so they cannot collide with other entries in the
     * shared state Bundle.
     */
    private static final String KEY_PREFIX = WebVideoFragment.class.getName() + "#";
    private static final String KEY_PARAMS = KEY_PREFIX + "params";
    /**
     * The completion code is stored as its ordinal plus one, so that 0 can mean no completion.
     */
    private static final String KEY_REMOTE_VIDEO_CODE = (KEY_PREFIX + "get_remote_video_code");
    private static final String KEY_HINT_ADD_TO_CHANNEL = KEY_PREFIX + "hint_addtochannel";

    /**
     * Null when no valid parameters are set; the object field is filled in later when a remote
     * fetch succeeds.
     */
    ParamsViewerObjectGeneric params;
    VideoWebViewer viewerHelper;
    /**
     * Set once a fetch returns the empty video; it blocks further fetches until setParams installs
     * different parameters.
     */
    private boolean videoDeleted;
    /**
     * Outcome of the last fetch. Any non-null value stops scheduleRemoteVideo from trying again;
     * it is cleared on new parameters, and by onActivate after a network error.
     */
    TLRequestCompletion remoteCompletion;
    private TLVideo remoteVideo;
    /**
     * Non-null while a fetch is pending; stopAllTasks runs it and then clears it.
     */
    Action remoteCall;
    private final BaseFragment.FragmentHintHost remoteCallback = new WebVideoHintCallback(this);
    private final HintHelper hintHelper = new HintHelper(remoteCallback);
    /**
     * Added to the viewer's status change when the footer touch count is drawn.
     */
    private int touchOffset;
    /**
     * Copied from params.hintChannel in refreshViewer and kept across recreation via
     * KEY_HINT_ADD_TO_CHANNEL.
     */
    private boolean hintAddToChannel;
    private final View.OnClickListener refreshClickListener = new ReloadClickListener(this);
    private final VideoWebViewer.Host viewerCallback = new WebVideoControlCallback(this);
    private final SceneItemHeaderStandalone footerView = new SceneItemHeaderStandalone(new VideoThumbnailProvider(this), 0, HelperViewSceneItemHeader.SchemeTime.SHORTEST);
    /**
     * The fade currently running on the footer; it is ended before any new visibility change
     * starts.
     */
    Animator footerAnimator;

    public WebVideoFragment() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The viewer gets the saved state so it can restore its own state; it exists before
        // onViewCreated attaches it to the layout.
        viewerHelper = new VideoWebViewer(viewerCallback, new FragmentOverlayHost(this), savedInstanceState);
        setHasOptionsMenu(true);

        if (null != savedInstanceState) {
            params = savedInstanceState.getParcelable(KEY_PARAMS);
            if (null != params) {
                // Decodes the ordinal-plus-one encoding: a saved 1 restores values()[0], and 0
                // leaves remoteCompletion null. This happens only when params were restored too.
                final int codeOrd = savedInstanceState.getInt(KEY_REMOTE_VIDEO_CODE);
                if (0 < codeOrd) {
                    remoteCompletion = TLRequestCompletion.values()[codeOrd - 1];
                }

                hintAddToChannel = savedInstanceState.getBoolean(KEY_HINT_ADD_TO_CHANNEL);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the footer and action bar for the new orientation; the requested true is
        // overridden to false in landscape.
        if (isAdded() && !isRemoving()) {
            updateFooterVisibility(true, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return registerView(inflater.inflate(R.layout.fragment_webvideo, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewStub is = (ViewStub) findChildView(R.id.scene_item_header_stub);
        // The header stub is inflated here, and fonts are applied to it before footerView attaches
        // to the inflated view.
        getApp().applyAppFonts(is.inflate());

        footerView.attach(findChildView(R.id.scene_item_header));
        footerView.setFallbackAvatar(((TLActivityBase) getAppActivity()).getImageAvatarDefault());
        ViewUtils.setClickListenerCompat(footerView.findTouchCountFrame(), new TouchToggleClickListener(this));
        footerView.getView().setClickable(true);

        viewerHelper.attach(view);
        // Runs after the attaches because the footer methods do nothing until footerView has a
        // view.
        updateFooter();
    }

    @Override
    public void onActivate(Class prevNavTag, Object prevValue) {
        super.onActivate(prevNavTag, prevValue);
        // Only a network error is cleared, so the fetch below can retry; any other recorded
        // outcome still blocks a new attempt.
        if (remoteCompletion == TLRequestCompletion.ERROR_NETWORK) {
            remoteCompletion = null; // allow retry after error
        }

        // New parameters are installed before the viewer is activated and the fetch is scheduled,
        // so both act on the new values.
        if (prevValue instanceof ParamsViewerObjectGeneric) {
            setParams((ParamsViewerObjectGeneric) prevValue);
        }

        footerView.updateAvatarView();
        viewerHelper.activate();
        scheduleRemoteVideo();
        hintHelper.requestShow();
    }

    @Override
    protected void onActivated() {
        hintHelper.requestShow();
    }

    @Override
    public void onDeactivate(Class newNavTag) {
        // Stops web loading and clears the avatar before the base deactivation runs.
        viewerHelper.stopLoading();
        footerView.clearAvatar();
        super.onDeactivate(newNavTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewerHelper.resume();
    }

    @Override
    public void onPause() {
        // The viewer is paused before the base teardown runs.
        viewerHelper.pause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewerHelper.saveInstanceState(outState);
        outState.putParcelable(KEY_PARAMS, params);
        // Null is written as 0 and any code as ordinal + 1, matching the decoding in onCreate.
        outState.putInt(KEY_REMOTE_VIDEO_CODE, null != remoteCompletion ? (remoteCompletion.ordinal() + 1) : 0);
        outState.putBoolean(KEY_HINT_ADD_TO_CHANNEL, hintAddToChannel);
    }

    @Override
    public void onStop() {
        // Outstanding viewer requests are cancelled before the base stop runs.
        viewerHelper.cancelRequests();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        viewerHelper.detach();
        footerView.detach();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_webvideo, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The viewer adjusts the menu first; back and forward are then enabled from its navigation
        // state, and the touch-count item is shown only in debug mode.
        viewerHelper.prepareMenu(menu);

        final MenuItem backItem = menu.findItem(R.id.menu_back);
        if (null != backItem) {
            backItem.setEnabled(viewerHelper.canGoBack());
        }

        final MenuItem forwardItem = menu.findItem(R.id.menu_forward);
        if (null != forwardItem) {
            forwardItem.setEnabled(viewerHelper.canGoForward());
        }

        final MenuItem touchCountItem = menu.findItem(R.id.menu_debug_set_touchcount);
        if (null != touchCountItem) {
            touchCountItem.setVisible(getApp().isDebugEnabled());
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Without parameters or an object, no item is handled here and every selection goes to the
        // base class.
        if (null == this.params) {
            TLALogger.debug("FragmentWebVideo::onOptionsItemSelected: no parameters");
        } else if (null == this.params.object) {
            TLALogger.debug("FragmentWebVideo::onOptionsItemSelected: no object");
        } else {
            switch (item.getItemId()) {
            case R.id.menu_refresh:
                TLALogger.debug("FragmentWebVideo::onOptionsItemSelected:: refresh");
                // Refresh reuses the reload click listener with a null view, so the menu item and
                // the on-screen reload button share one code path.
                refreshClickListener.onClick(null);
                handled = true;
                break;
            case R.id.menu_share:
                TLALogger.debug("FragmentWebVideo::onOptionsItemSelected:: share");
                shareVideo();
                handled = true;
                break;
            case R.id.menu_addtochannel:
                TLALogger.debug("FragmentWebVideo::onOptionsItemSelected:: add to channel");
                goAddToChannel();
                handled = true;
                break;
            case R.id.menu_back:
                TLALogger.debug("FragmentWebVideo::onOptionsItemSelected:: back");
                viewerHelper.goBack();
                handled = true;
                break;
            case R.id.menu_forward:
                TLALogger.debug("FragmentWebVideo::onOptionsItemSelected:: forward");
                viewerHelper.goForward();
                handled = true;
                break;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void stopAllTasks() {
        hintHelper.stop();

        if (null != remoteCall) {
            remoteCall.run();
            remoteCall = null;
        }

        viewerHelper.cancelRequests();
        footerView.resetAvatar();
        super.stopAllTasks();
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        boolean handled = true;

        // The viewer gets the first chance to consume back, for example to step back in its own
        // page history; only an unhandled back goes to the base class.
        handled = viewerHelper.handleGoBack(source);
        return handled ? handled : super.handleGoBack(source);
    }

    final RelativeLayoutWithTinyProgress getRootLayout() {
        return (RelativeLayoutWithTinyProgress) findChildView(R.id.fragment_root);
    }

    /**
     * A pending remote fetch shows the full progress with the loading-data message. Otherwise the
     * viewer's message id decides: a positive id starts the small spinner in the root layout while
     * the full progress stays hidden, and 0 hides both. On every path requestShowHint ends up
     * true, so the hint helper is always asked to show.
     */
    final void updateProgress() {
        boolean doneLoading = true;
        boolean showSmall = false;
        int loadingResId = 0;

        if (null != remoteCall) {
            loadingResId = R.string.progress_loading_data;
            doneLoading = false;
        } else {
            loadingResId = viewerHelper.getProgressMessageId();
            if (0 < loadingResId) {
                showSmall = true;
            }
        }

        final boolean progressHidden;
        if (doneLoading) {
            hideProgress();
            progressHidden = true;
        } else {
            final int msgId = (0 < loadingResId) ? loadingResId : R.string.progress_loading_webpage;
            String msg = getString(msgId);
            setProgressMessage(msg, false);
            progressHidden = false;
        }

        boolean requestShowHint = progressHidden;
        if (showSmall) {
            getRootLayout().getProgress().start();
        } else {
            getRootLayout().getProgress().stop();
            requestShowHint = true;
        }

        if (requestShowHint) {
            hintHelper.requestShow();
        }
    }

    /**
     * Parameters that fail the level-0 check or are not of the VIDEO type are treated as null,
     * which clears the view. Valid parameters are recorded with the data provider according to
     * their source, even when they equal the current ones. Only a change, judged by null-safe
     * equality, stops running tasks, resets the deletion and fetch state and refreshes the viewer.
     * Equal parameters leave a pending fetch running.
     */
    private void setParams(ParamsViewerObjectGeneric value) {
        boolean changed = false;
        if (!CommonUtils.acceptsAtLevel(value, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentWebVideo::setParams: invalid options");
        } else if (value.brief.mType != TLObjectType.VIDEO) {
            TLALogger.debug("FragmentWebVideo::setParams: not a video: " + CommonUtils.describe(value));
        } else {
            changed = true;
        }

        if (!changed) {
            value = null;
        }

        TLALogger.debug("FragmentWebVideo::setParams: value[" + CommonUtils.describe(value) + "]");
        TLALogger.debugSensitive("FragmentWebVideo::setParams: value[" + value + "]");

        if (null != value) {
            ThingApi api = getApp().getDataProvider();
            // Channel sources record the channel permissions, search sources record the search
            // area, and every other source records just the source type.
            if (ObjectGenericSourceType.CHANNEL == value.sourceType) {
                api.recordPermissions(value.brief.mType, value.brief.mUuid, value.channel, value.channelPermissions);
            } else if (ObjectGenericSourceType.SEARCH == value.sourceType) {
                api.recordSearch(value.searchArea, value.brief.mType, value.brief.mUuid);
            } else {
                api.recordSource(value.sourceType, value.brief.mType, value.brief.mUuid);
            }
        }

        if (CommonUtils.equalsNullSafe(this.params, value)) {
            TLALogger.debug("FragmentWebVideo::setParams: no change");
        } else {
            TLALogger.debug("FragmentWebVideo::setParams: new[" + CommonUtils.describe(value) + "]");
            TLALogger.debugSensitive("FragmentWebVideo::setParams: new[" + value + "]");
            stopAllTasks();

            this.params = value;
            videoDeleted = false;
            remoteCompletion = null;
            remoteVideo = null;
            refreshViewer();
        }
    }

    /**
     * Passes the object to the viewer, which may be null while it still has to be fetched. It then
     * refreshes the footer and invalidates the menu, so the back, forward and debug items are
     * recomputed.
     */
    private void refreshViewer() {
        TLObjectGeneric object = null;
        ObjectGenericSourceType sourceType = null;

        if (null != params) {
            object = params.object;
            sourceType = params.sourceType;
        }

        hintAddToChannel = (null != params) && params.hintChannel;

        viewerHelper.setObject(null, object, sourceType, null);
        updateFooter();
        getAppActivity().supportInvalidateOptionsMenu();
    }

    /**
     * A fetch starts only when the fragment is activated, nothing is pending, params exist without
     * an object, the video is not known to be deleted, and no earlier outcome is recorded.
     * getVideo may hand back a response immediately; that response is applied before the pending
     * request is stored.
     */
    private void scheduleRemoteVideo() {
        if (!isActivated()) {
            TLALogger.debug("FragmentWebVideo::scheduleGettingRemoteVideo: not activated");
        } else if (null != remoteCall) {
            TLALogger.debug("FragmentWebVideo::scheduleGettingRemoteVideo: in progress");
        } else if (null == params) {
            TLALogger.debug("FragmentWebVideo::scheduleGettingRemoteVideo: no parameters");
        } else if (null != params.object) {
            // already have the video
        } else if (videoDeleted) {
            TLALogger.debug("FragmentWebVideo::scheduleGettingRemoteVideo: already know video deleted");
        } else if (null != remoteCompletion) {
            TLALogger.debug("FragmentWebVideo::scheduleGettingRemoteVideo: there was an attempt");
        } else {
            LoadResult result = getApp().getDataProvider().getVideo(params.brief, new VideoDataCallback(this));
            setRemoteVideoData(result.response);
            remoteCall = result.request;

            // When no request is pending, the call completes synchronously: SUCCESS if any video
            // was set, including the empty one, and ERROR_INTERNAL otherwise.
            if (null == remoteCall) {
                // no request pending, complete right away
                remoteCompletion = (null != remoteVideo) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
                onGettingRemoteVideoCompleted();
            }
        }
    }

    /**
     * Only a complete response of the object-generic type that passes the level-0 check changes
     * remoteVideo. Any code other than SUCCEEDED stores TLVideo.EMPTY, which the completion
     * handler reads as a deleted video. SUCCEEDED carrying a non-video object returns early and
     * leaves remoteVideo as it was.
     */
    void setRemoteVideoData(Response response) {
        Response msg = Response.castTo(TLApiObjectGenericResponse.class, response);

        if (Response.isComplete(msg)) {
            if (!CommonUtils.acceptsAtLevel((LevelFilter) msg.payload, TLALogger.getLogger(), 0)) {
                TLALogger.debug("FragmentWebVideo::setRemoteVideoData: invalid data: " + CommonUtils.describe(msg.payload));
            } else {
                TLVideo value = TLVideo.EMPTY;
                if (TLApiCodeGetObject.SUCCEEDED == ((TLApiObjectGenericResponse) msg.payload).mCode) {
                    if (!(((TLApiObjectGenericResponse) msg.payload).mObj instanceof TLVideo)) {
                        TLALogger.debug("FragmentWebVideo::setRemoteVideoData: not a video: " + CommonUtils.describe(msg.payload));
                        return;
                    } else {
                        value = (TLVideo) ((TLApiObjectGenericResponse) msg.payload).mObj;
                    }
                }
                remoteVideo = value;
            }
        }
    }

    /**
     * Reached either synchronously from scheduleRemoteVideo or later, once the fetch's result has
     * been handed to setRemoteVideoData. The checks run in order, so a pending call or a failed
     * code stops before the video is inspected. updateProgress runs on every path, so the loading
     * indicator follows the cleared remoteCall.
     */
    final void onGettingRemoteVideoCompleted() {
        TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: code:" + remoteCompletion
                    + " video_is_none:" + (TLVideo.EMPTY == remoteVideo)
                    + " video:" + CommonUtils.describe(remoteVideo));

        if (!isActivated()) {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: not activated");
        } else if (null != remoteCall) {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: in progress");
        } else if (null == params) {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: no parameters");
        } else if (TLRequestCompletion.SUCCESS != remoteCompletion) {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: failed code=" + remoteCompletion);
        } else if (null == remoteVideo) {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: succeeded with no video object");
        } else if (TLVideo.EMPTY == remoteVideo) {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: no video, guess it was deleted");
            videoDeleted = true;
            reportVideoDeleted();
        } else {
            TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: got a video:" + CommonUtils.describe(remoteVideo));
            TLALogger.debugSensitive("FragmentWebVideo::onGettingRemoteVideoCompleted: got a video:" + remoteVideo);

            // The fetched video only fills an empty object; the viewer is then refreshed and
            // reactivated so it starts loading the new object.
            if (null != params.object) {
                TLALogger.debug("FragmentWebVideo::onGettingRemoteVideoCompleted: already had a object");
            } else {
                params.object = remoteVideo;
                refreshViewer();
                viewerHelper.activate();
            }
        }

        updateProgress();
    }

    /**
     * Acts only while activated and after videoDeleted was set. Any open dialog and the viewer
     * overlay are closed first, then a dialog that cannot be cancelled by back or an outside touch
     * is shown, so the user must press OK.
     */
    private void reportVideoDeleted() {
        TLALogger.debug("FragmentWebVideo::reportVideoDeleted: ");
        if (!isActivated()) {
            TLALogger.debug("FragmentWebVideo::reportVideoDeleted: not activated");
        } else if (!videoDeleted) {
            TLALogger.debug("FragmentWebVideo::reportVideoDeleted: not deleted");
        } else {
            dismissDialog();
            viewerCallback.dismiss();

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.error_video_not_found);
            builder.setNegativeButton(android.R.string.ok, new VideoDeletedCancelListener(this));

            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            showDialog(dialog);
        }
    }

    private void goAddToChannel() {
        TLALogger.debug("FragmentWebVideo::goAddToChannel:: ");
        if (null == params || null == params.object) {
            return;
        }

        EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = viewerHelper.getAttrs();
        // Opens the add-to-channel screen only when the viewer reports the CAN_ADD_TO_CHANNEL
        // attribute for the current object.
        if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_ADD_TO_CHANNEL)) {
            boolean shown = AddToChannelActivity.show(this, params.object, params.sourceType, null) != null;
            TLALogger.debug("FragmentWebScene::goAddToChannel: shown=" + shown);
        }
    }

    /**
     * The footer is enabled only when there is an object. Visibility is recomputed with animation
     * when the footer is now disabled or was disabled before, and it is left alone when it stays
     * enabled. For example, an object arriving after a fetch moves it from disabled to enabled, so
     * it fades in.
     */
    final void updateFooter() {
        TLObjectGeneric object = null;
        if (null != params) {
            object = params.object;
        }

        TLALogger.debug("FragmentWebVideo::updateFooter: has.obj=" + (null != object));
        footerView.setObject(object);
        updateFooterTouchCount();

        if (footerView.hasView()) {
            final boolean wasEnabled = footerView.getView().isEnabled();
            final boolean shouldEnable = null != object;
            footerView.getView().setEnabled(shouldEnable);

            if (!shouldEnable || !wasEnabled) {
                updateFooterVisibility(shouldEnable, true);
            }
        }
    }

    final void updateFooterTouchCount() {
        if (!footerView.hasView()) {
            return;
        }

        boolean showUntouch = false;
        boolean showTouch = false;
        boolean touchable = false;
        final EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = viewerHelper.getAttrs();

        // Both flags need CAN_TOUCH, and SHOW_TOUCH_BACKEND takes precedence over
        // SHOW_UNTOUCH_BACKEND when both are present.
        if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH)) {
            if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_TOUCH_BACKEND)) {
                showTouch = true;
            } else if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_UNTOUCH_BACKEND)) {
                showUntouch = true;
            }
        }

        TLALogger.debug("FragmentWebVideo::updateFooterTouchCountUi: sh.t=" + showTouch + " sh.ut=" + showUntouch + " attrs: " + attrs);
        // The shown count is the video's count plus the user's own change and the debug offset from the touch-count dialog.
        footerView.setTouches(touchable || showTouch || showUntouch, showUntouch, viewerHelper.getStatusChange() + touchOffset);
    }

    /**
     * A null visible means toggle the current state.
     */
    @TargetApi(11)
    void updateFooterVisibility(@Nullable Boolean visible, boolean animate) {
        TLALogger.debug("FragmentWebVideo::updateFooterVisibility: vis=" + visible + " a=" + animate);

        if (!footerView.hasView()) {
            TLALogger.debug("FragmentWebVideo::updateFooterVisibility: not attached");
            return;
        }

        // With no object, a disabled footer or landscape, the footer is forced hidden, so such
        // calls never toggle.
        if (null == params || null == params.object || !footerView.getView().isEnabled() || Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            visible = false;
        }

        final boolean canAnimate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
        // A running fade is ended first; a toggle request that arrives during a fade only finishes
        // that fade and changes nothing else.
        if (canAnimate && null != footerAnimator) {
            footerAnimator.end();
            footerAnimator = null;

            if (null == visible) {
                return;
            }
        }

        // Animation needs API 11 or later, a caller that asked for it, and an activated fragment;
        // otherwise the visibility is set directly.
        final boolean doAnimate = canAnimate && animate && isActivated();
        final View view = footerView.getView();
        final boolean wasVisible = (View.VISIBLE == view.getVisibility());
        final boolean visWanted = (null != visible) ? visible : !wasVisible;
        boolean actionBarWanted = visWanted;

        // The action bar is always shown when the fragment is not activated or has no object, and
        // always hidden in landscape. Otherwise it follows the footer, so a portrait toggle from
        // visible hides both the footer and the bar.
        if (!isActivated() || null == params || null == params.object) {
            actionBarWanted = true;
        } else if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            actionBarWanted = false;
        }

        if (actionBarWanted) {
            getAppActivity().getSupportActionBar().show();
        } else {
            getAppActivity().getSupportActionBar().hide();
        }

        // The padding view and the root layout are kept in step with the action bar so the content
        // moves with it.
        findChildView(R.id.action_bar_padding).setVisibility(actionBarWanted ? View.VISIBLE : View.GONE);
        getRootLayout().setActionBarVisibility(actionBarWanted);

        if (wasVisible != visWanted) {
            if (!doAnimate) {
                view.setVisibility(visWanted ? View.VISIBLE : View.GONE);
            } else {
                final ObjectAnimator anim;
                if (visWanted) {
                    view.setVisibility(View.VISIBLE);
                    // Showing makes the view visible first and fades it in from 0 to 1.
                    anim = ObjectAnimator.ofFloat(view, "Alpha", 0f, 1f);
                } else {
                    // A single value animates from the current alpha down to 0; the listener
                    // receives visWanted and the view so the fade can be completed when it ends.
                    anim = ObjectAnimator.ofFloat(view, "Alpha", 0f);
                }

                anim.setDuration(getResources().getInteger(R.integer.animation_view_fade_in_fade_out));
                anim.addListener(new HideAnimatorListener(this, anim, visWanted, view));
                anim.start();
                footerAnimator = anim;
            }

        }
    }

    /**
     * Shares the object's brief with the "webvideo" tag, but only when both params and an object
     * are present.
     */
    private void shareVideo() {
        if (null == params) {
            TLALogger.debug("FragmentWebVideo::shareVideo: no parameters");
        } else if (null == params.object) {
            TLALogger.debug("FragmentWebVideo::shareVideo: no object");
        } else {
            ((TLActivityBase) getAppActivity()).shareObjectGeneric(params.object.getBrief(), "webvideo");
        }
    }

}
