/*
 * Shows a channel's scenes as full-screen swipeable pages and keeps each page's viewer in step
 * with the fragment's lifecycle. A Params message delivered on activation, or restored from saved
 * state, picks the channel. setParams clears all load state and hides the pager. scheduleItemsLoad
 * asks the data provider for the channel's objects, setItems keeps the TLScene entries, and
 * refreshPager builds a ScenePagerAdapter once scenes exist and no load is pending. Each fragment
 * lifecycle callback pushes the instantiated pages to a matching PageState, and Page.moveToState
 * walks through every state in between, firing the viewer hooks. The footer header, system UI
 * dimmer, progress indicator and error pane are recomputed from the shared fields request,
 * completion, lastResponse, scenes and currentIndex.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.arch.lifecycle.Lifecycle;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.HelperSystemUiDimmer;
import com.raldator.android.views.HelperViewObjectGenericViewerBase;
import com.raldator.android.views.HelperViewSceneViewer;
import com.raldator.android.views.HelperViewWebScene;
import com.raldator.android.views.NubbinProviderImpl;
import com.raldator.android.views.RelativeLayoutWithDim;
import com.raldator.android.views.RemixableSceneViewer;
import com.raldator.android.views.SceneItemHeaderStandalone;
import com.raldator.android.views.ViewAttacher;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.WebViewCustom;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.EnumSet;

public class FragmentSlideShow extends BaseFragment {
    /**
     * The class-name prefix keeps these keys apart from other entries in the shared saved-state
     * Bundle.
     */
    private static final String KEY_PREFIX = FragmentSlideShow.class.getName() + "#";
    private static final String PARAMS_KEY = KEY_PREFIX + "params";
    private static final String USE_NATIVE_VIEWER_KEY = KEY_PREFIX + "use_native_viewer";

    /**
     * Assigned only in onCreate, from saved state or the preference. It chooses ChannelPage or
     * WebPage, the page layout, and whether nativeViewer and sceneStreamLoader exist at all.
     */
    private boolean useNativeViewer;
    /**
     * Null until a Params message arrives or state is restored. Most update methods treat null as
     * nothing to show.
     */
    private Params params;
    private final ErrorPaneView errorPane = new ErrorPaneView();

    /**
     * Handle of the in-flight data request. While it is non-null, isLoading reports true and
     * scheduleItemsLoad starts nothing new. stopAllTasks runs it and clears it.
     */
    Action request;
    /**
     * Last complete scene-stream response. The mHasMore flag in its payload decides whether
     * scheduleItemsLoad loads again.
     */
    Response lastResponse;
    /**
     * Only the TLScene objects from lastResponse's list. It is null when that list is empty, and
     * the adapter's page count reads its size.
     */
    ArrayList<TLScene> scenes;
    /**
     * Outcome of the last load. Null means not attempted since the last reset, and only null or
     * SUCCESS let scheduleItemsLoad load.
     */
    TLRequestCompletion completion;

    TLScene currentScene;
    /**
     * -1 until selectPage accepts an in-range index. Code that looks up the current page checks
     * for a negative value first.
     */
    int currentIndex = -1;
    /**
     * Fade animation of the footer that is still running. It is ended before any new visibility
     * change, so two fades never overlap.
     */
    Animator footerAnimator;

    /**
     * Queues deferred MSG_DO_LOAD messages on the looper of the thread that created the fragment.
     */
    final ActionHandler actionHandler = new ActionHandler();
    private FragmentOverlayHost overlayHost = new FragmentOverlayHost(this);
    private final ViewPager.OnPageChangeListener pageChangeListener = new SlideShowPageChangeListener(this);
    private final HelperSystemUiDimmer systemUi = new HelperSystemUiDimmer(new SlideShowViewListener(this));
    private final SceneItemHeaderStandalone footer = new SceneItemHeaderStandalone(new SlideShowAvatarProvider(this), 0, null);

    /**
     * Created only in native-viewer mode, like nativeViewer. Otherwise both stay null and every
     * use of them is guarded.
     */
    HelperBackendLog sceneStreamLoader;
    NubbinProviderImpl nativeViewer;
    private final NubbinProviderImpl.Host viewerListener = new SlideShowHostCallbacks(this);
    /**
     * Null until refreshPager shows the pager, and reset to null by setParams. Each lifecycle
     * forward checks it.
     */
    ScenePagerAdapter pagerAdapter;

    public FragmentSlideShow() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // On recreation the viewer mode comes from the bundle rather than the preference, so
        // restored pages keep the mode they were built with.
        if (state != null) {
            useNativeViewer = state.getBoolean(USE_NATIVE_VIEWER_KEY);
            params = state.getParcelable(PARAMS_KEY);
        } else {
            useNativeViewer = getApp().getPrefs().isUseNativeSceneViewer();
        }
        if (useNativeViewer) {
            nativeViewer = new NubbinProviderImpl(viewerListener);
            // The loader gets the saved bundle so it can read back what saveState wrote in
            // onSaveInstanceState.
            sceneStreamLoader = new HelperBackendLog(new SlideShowOwnerCallbacks(this), state);
            // Restored params key the loader to the channel uuid at once. On a fresh start,
            // setParams does this when the first Params arrives.
            if (params != null) {
                sceneStreamLoader.setUserIdentifier(params.channel.mBrief.mUuid);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Page content is refreshed only while the fragment is attached, not being removed, and
        // the pager is showing.
        if (isAdded() && !isRemoving()) {
            if (isPagerVisible()) {
                pagerAdapter.refreshPages();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_slideshow, container, false);
        return registerView(root);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RelativeLayoutWithDim root = getFragmentRoot();
        systemUi.setMgrView(root.getDimmer());
        // A root click listener is installed only in web mode. onDestroyView clears it again.
        if (!useNativeViewer) {
            ViewUtils.setClickListenerCompat(root, new SlideShowCloseListener(this));
        }

        errorPane.attach(view.findViewById(R.id.pane_error));
        ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new SlideShowErrorButtonListener(this));
        // Before params are known, the title is set to null.
        updateTitle();

        footer.attach(findChildView(R.id.scene_item_header));
        footer.setFallbackAvatar(((TLActivityBase)getAppActivity()).getImageAvatarDefault());
        ViewUtils.setClickListenerCompat(footer.findTouchCountFrame(), new SlideShowTouchToggleListener(this));

        ViewPager pager = getPager();
        // Page swipes reach the fragment only through this listener. It is added once per created
        // view.
        pager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // pagerAdapter exists only after refreshPager made it. The forwards below are skipped
        // until then.
        if (pagerAdapter != null) {
            pagerAdapter.startPages();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pagerAdapter != null) {
            pagerAdapter.resumePages();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onActivate(Class from, Object message) {
        super.onActivate(from, message);
        systemUi.show();
        footer.updateAvatarView();
        // The new params are applied before loading, so scheduleItemsLoad already targets the new
        // channel.
        if (message instanceof Params) {
            setParams((Params)message);
        }
        // a network failure is retried on every activation
        if (completion == TLRequestCompletion.ERROR_NETWORK) {
            // Other error completions stay set, and scheduleItemsLoad only loads when completion
            // is null or SUCCESS, so those errors are not retried here.
            completion = null;
        }
        // This may call refreshPager and create the adapter, whose new pages catch up through
        // getState. activatePages then raises pages that already existed.
        scheduleItemsLoad();
        if (sceneStreamLoader != null) {
            sceneStreamLoader.flushPending();
        }
        if (pagerAdapter != null) {
            pagerAdapter.activatePages();
        }
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onDeactivate(Class to) {
        final ViewPager pager = getPager();
        TLALogger.debug("FragmentSlideShow::onDeactivate: pager.child.cnt="+ pager.getChildCount());

        // Adds the time since this activation to the app's slideshow duration counter.
        getApp().getCounters().addSlideshowDuration(getActivatedElapsed());
        if (pagerAdapter != null) {
            // Pages drop to RESUMED before the loader's scene is cleared and before
            // super.onDeactivate runs, mirroring the order in onActivate.
            pagerAdapter.deactivatePages();
        }
        if (sceneStreamLoader != null) {
            sceneStreamLoader.clearScene();
        }
        footer.clearAvatar();
        systemUi.showPersistent();
        super.onDeactivate(to);
    }

    @Override
    public void onPause() {
        // Pages are paused before super.onPause, the reverse of onResume where super runs first.
        if (pagerAdapter != null) {
            pagerAdapter.pausePages();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode is saved so a recreated fragment keeps its mode even if the preference changed
        // in between.
        outState.putBoolean(USE_NATIVE_VIEWER_KEY, useNativeViewer);
        outState.putParcelable(PARAMS_KEY, params);
        if (sceneStreamLoader != null) {
            sceneStreamLoader.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        if (pagerAdapter != null) {
            // Pages drop to ATTACHED, which runs each viewer's onStop hook. Their views stay in
            // place.
            pagerAdapter.stopPages();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (pagerAdapter != null) {
            // Moving every page to CREATED runs each viewer's detach while the page views still
            // exist.
            pagerAdapter.detachPages();
        }
        if (nativeViewer != null) {
            nativeViewer.clear();
        }

        footer.detach();
        systemUi.setMgrView(null);
        // Clears the root click listener that onViewCreated set in web mode.
        ViewUtils.setClickListenerCompat((View) getFragmentRoot(), (View.OnClickListener) null);
        super.onDestroyView();
    }

    @Override
    protected void stopAllTasks() {
        if (request != null) {
            // Clearing the field after running the Action makes isLoading false and lets
            // scheduleItemsLoad start a fresh request.
            request.run();
            request = null;
        }
        // Drops any queued MSG_DO_LOAD, so no deferred load fires after the reset.
        actionHandler.removeCallbacksAndMessages(null);
        if (pagerAdapter != null) {
            // Calls onDestroy on every cached page but does not change page states or remove pages
            // from the adapter.
            pagerAdapter.destroyPages();
        }
        footer.resetAvatar();
        super.stopAllTasks();
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource type) {
        boolean handled;
        // Back is offered first to an open overlay view, then to the current page, then to the
        // base class.
        if (overlayHost.closeCustomView()) {
            handled = true;
        } else if (isPagerVisible() && pagerAdapter != null && currentIndex >= 0) {
            // pages is keyed by position. A position that was never instantiated yields null,
            // which counts as not handled.
            Page page = (Page) pagerAdapter.pages.get(currentIndex);
            handled = page != null && page.handleBack(type);
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.handleGoBack(type);
        }
        return handled;
    }

    final ViewPager getPager() {
        return (ViewPager) findChildView(R.id.viewpager);
    }

    final RelativeLayoutWithDim getFragmentRoot() {
        return (RelativeLayoutWithDim) findChildView(R.id.fragment_root);
    }

    private void updateTitle() {
        String title = params != null ? params.channel.mBrief.mTitle : null;
        // With no params the title is set to null.
        actionBar.setTitle(title);
    }

    /**
     * While loading, shows a progress message and hides the small indicator. Otherwise it starts
     * the indicator if the current page's getItemCount is above zero or the native viewer is
     * loading. For example, request non-null shows progress_loading_data and stops the indicator
     * even if a page is busy.
     */
    final void updateLoadingState() {
        int message = 0, theVisProxy = View.GONE;
        if (isLoading()) {
            message = R.string.progress_loading_data;
        } else {
            Page page;
            if (isPagerVisible() && pagerAdapter != null
                    && (page = (Page) pagerAdapter.pages.get(getPager().getCurrentItem())) != null
                    && page.getItemCount() > 0) {
                theVisProxy = View.VISIBLE;
            } else if (nativeViewer != null && nativeViewer.isAnyLoading()) {
                theVisProxy = View.VISIBLE;
            }
        }
        // message holds a string resource id here, so a value above zero means loading.
        if (message > 0) {
            setProgressMessage(getString(message), true);
            theVisProxy = View.GONE;
        } else {
            hideProgress();
        }

        RelativeLayoutWithDim root = getFragmentRoot();
        if (theVisProxy == View.VISIBLE) {
            root.getProgress().start();
        } else {
            root.getProgress().stop();
        }
        // While the progress message shows, applyVisibility is called with (true, false).
        // Otherwise (true, true) is applied only when the system UI is already visible.
        if (message > 0) {
            systemUi.applyVisibility(true, false);
        } else if (systemUi.isVisible()) {
            systemUi.applyVisibility(true, true);
        }
    }

    /**
     * The pane shows only when params are set, the pager is hidden, nothing is loading and
     * completion is non-null. For example, SUCCESS with no scenes gives stream_empty, neutral
     * style and no retry. ERROR_NETWORK gives error_network in red with retry. ERROR_INTERNAL has
     * no mapping and falls back to error_internal.
     */
    private void updateErrorPane() {
        boolean show;
        int message = 0;

        boolean retry = true, red;
        if (params == null) {
            show = false;
            red = true;
        } else if (isPagerVisible()) {
            show = false;
            red = true;
        } else if (isLoading()) {
            show = false;
            red = true;
        } else if (completion == null) {
            show = false;
            red = true;
        } else {
            show = true;
            TLRequestCompletion comp = null;
            if (completion == TLRequestCompletion.SUCCESS) {
                message = R.string.stream_empty;
                retry = false;
                red = false;
            } else {
                // error
                comp = completion;
                red = true;
            }
            if (comp == TLRequestCompletion.ERROR_NETWORK) {
                message = R.string.error_network;
            } else if (comp == TLRequestCompletion.ERROR_API || comp == TLRequestCompletion.ERROR_PARSE) {
                message = R.string.error_service_unavailable;
            }
        }
        if (show) {
            // Any error completion without its own message, such as ERROR_INTERNAL, gets the
            // generic internal-error text.
            if (message <= 0) {
                message = R.string.error_internal;
            }
            errorPane.getErrorTextView().setText(message);
            errorPane.setErrorStyle(red);
            // Retry is hidden only for the empty-stream case, where retry was set to false.
            errorPane.getRetryButton().setVisibility(retry ? View.VISIBLE : View.GONE);
            errorPane.getErrorPane().setVisibility(View.VISIBLE);
        } else {
            errorPane.getErrorPane().setVisibility(View.GONE);
        }
    }

    private void setParams(Params newParams) {
        // Params whose channel fails validation are ignored entirely, leaving the current channel
        // and state untouched.
        if (!CommonUtils.acceptsAtLevel(newParams, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentSlideShow::setParams: invalid value");
        } else {
            // Equal params are only logged here. The reset below still runs for them.
            if (CommonUtils.equalsNullSafe(params, newParams)) {
                TLALogger.debug("FragmentSlideShow::setParams: no change");
            }
            TLALogger.debug("FragmentSlideShow::setParams: new: " + CommonUtils.describe(newParams) + " was " + CommonUtils.describe(params));
            params = newParams;

            // stopAllTasks runs first, so no request or queued load from the previous channel is
            // still active when the fields are cleared.
            stopAllTasks();
            lastResponse = null;
            scenes = null;
            completion = null;

            final ViewPager pager = getPager();
            // The pager is hidden and its adapter dropped. refreshPager builds a new adapter only
            // while the pager is hidden, so this lets the new channel's pages appear.
            pager.setVisibility(View.GONE);
            pager.setAdapter(null);
            pagerAdapter = null;

            updateTitle();
            updateErrorPane();
            // The second counter argument is true only when permissions are present and report no
            // owner.
            getApp().getCounters().setSlideshowChannel(
                    params.channel.mBrief.mUuid, params.permissions != null && !params.permissions.hasOwner());
            if (sceneStreamLoader != null) {
                sceneStreamLoader.setUserIdentifier(params.channel.mBrief.mUuid);
            }
        }
    }

    private boolean isLoading() {
        // A queued MSG_DO_LOAD counts as loading, as does a running request.
        return request != null || actionHandler.hasPendingLoad();
    }

    private boolean isPagerVisible() {
        return getPager().getVisibility() == View.VISIBLE;
    }

    /**
     * Loads only when activated with params and completion is null, or SUCCESS with no response
     * yet, or SUCCESS with mHasMore. Any error completion blocks loading. scheduled tells the
     * provider whether a previous response promised more.
     */
    final void scheduleItemsLoad() {
        if (request != null) {
            TLALogger.debug("FragmentSlideShow::doScheduleGettingItems: already in progress");
        } else {
            actionHandler.cancelLoad();

            boolean needed = false;
            if (isActivated() && params != null) {
                if (completion == null) {
                    needed = true;
                } else if (completion == TLRequestCompletion.SUCCESS) {
                    if (lastResponse == null) {
                        needed = true;
                    } else {
                        needed = ((TLApiRequestGetSceneStreamBase.Response)lastResponse.payload).mHasMore;
                    }
                }
            }
            if (needed) {
                boolean scheduled;
                // For example, a first call with no lastResponse passes false, and a follow-up
                // after a response with mHasMore passes true.
                if (lastResponse != null && ((TLApiRequestGetSceneStreamBase.Response)lastResponse.payload).mHasMore) {
                    scheduled = true;
                } else {
                    scheduled = false;
                }

                SlideShowDataCallback callback = new SlideShowDataCallback(this);
                LoadResult result = getApp().getDataProvider().getChannelObjs(params.channel, callback, scheduled);
                request = result.request;

                // The provider's immediate response is applied even while a request is running, so
                // data already available can show at once.
                setItems(result.response);
                if (request == null) {
                    // With no request started, the call ended synchronously: SUCCESS if any
                    // complete response has arrived so far, otherwise ERROR_INTERNAL.
                    completion = lastResponse != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
                    // For example, a first call that returns a cached response with mHasMore and
                    // no request posts MSG_DO_LOAD. The handler then calls scheduleItemsLoad
                    // again, this time with scheduled true.
                    if (!scheduled && completion == TLRequestCompletion.SUCCESS && lastResponse != null && ((TLApiRequestGetSceneStreamBase.Response)lastResponse.payload).mHasMore) {
                        actionHandler.scheduleLoad();
                    }
                }
            }
        }
        // Runs on every path, including an ongoing load, so the pager, progress and error pane
        // always reflect the current fields.
        refreshPager();
    }

    boolean setItems(Response theUncastResponse) {
        // Any response whose payload is not a scene-stream response is treated like missing data
        // by the isComplete check below.
        Response theResponse = Response.castTo(TLApiRequestGetSceneStreamBase.Response.class, theUncastResponse);
        boolean changed = false;
        if (!Response.isComplete(theResponse)) {
            TLALogger.debug("FragmentSlideShow::setItems: no data");
        } else {
            // lastResponse is replaced even when the payload is unchanged, so the newest mHasMore
            // is read next time.
            boolean replace = !Response.samePayload(lastResponse, theResponse);
            lastResponse = theResponse;
            if (replace) {
                ArrayList<TLScene> coll;
                if (!CommonUtils.isEmpty(((TLApiRequestGetSceneStreamBase.Response) lastResponse.payload).mList)) {
                    coll = new ArrayList<TLScene>(((TLApiRequestGetSceneStreamBase.Response) lastResponse.payload).mList.size());
                    for (int i = 0, m = ((TLApiRequestGetSceneStreamBase.Response) lastResponse.payload).mList.size(); i < m; i++) {
                        TLObjectGeneric object = (TLObjectGeneric) ((TLApiRequestGetSceneStreamBase.Response) lastResponse.payload).mList.get(i);
                        // Only TLScene objects become pages. Other objects in the list are
                        // skipped, so page positions index scenes, not the raw list.
                        if (object instanceof TLScene) {
                            coll.add((TLScene) object);
                        }
                    }
                } else {
                    // An empty or missing list stores null rather than an empty list.
                    coll = null;
                }
                scenes = coll;
            }
            if (!replace) {
                TLALogger.debug("FragmentSlideShow::setItems: no change");
            } else {
                changed = true;
            }
        }
        return changed;
    }

    final void refreshPager() {
        // The adapter is built once per hidden pager. Later loads that change scenes do not
        // rebuild it while the pager is visible.
        if (isActivated() && !isLoading() && !isPagerVisible() && !CommonUtils.isEmpty(scenes)) {
            pagerAdapter = new ScenePagerAdapter();
            final ViewPager pager = getPager();
            pager.setVisibility(View.VISIBLE);
            pager.setAdapter(pagerAdapter);
            // Reports the pager's current item as selected, so counters, footer and page selection
            // follow the first page shown.
            selectPage(pager.getCurrentItem());
        }

        updateLoadingState();
        updateErrorPane();
    }


    void updateActionBarVisibility(boolean visible, boolean animate) {
        // the activity chrome stays hidden while the current native viewer reserves closing
        boolean showChrome = visible;
        // Only native pages can reserve closing, so web mode shows or hides the chrome exactly as
        // asked.
        if (visible && useNativeViewer && pagerAdapter != null && currentIndex >= 0) {
            ChannelPage page = (ChannelPage) pagerAdapter.pages.get(currentIndex);
            if (page != null) {
                boolean closeReserved = page.viewer.isInteracting(true);
                if (closeReserved) {
                    showChrome = false;
                }
            }
        }

        if (!showChrome) {
            getAppActivity().getSupportActionBar().hide();
        } else {
            getAppActivity().getSupportActionBar().show();
        }
        // The footer and the root dim get the caller's visible flag. The footer may still be
        // forced hidden by its own checks.
        updateFooterVisibility(visible, true);
        getFragmentRoot().setActionBarVisibility(visible);
    }

    void selectPage(int index) {
        // The index is checked against scenes, so a pager callback for a stale position is
        // ignored.
        if (isActivated() && scenes != null && index >= 0 && index < scenes.size()) {
            currentIndex = index;
            currentScene = scenes.get(currentIndex);
            // The slide counter grows on each selection, including reselecting the same index.
            getApp().getCounters().addSlideshowSlide(currentScene.mBrief.mUuid);
            updateSceneHeader(null);
            if (pagerAdapter != null) {
                pagerAdapter.selectPage(currentIndex);
            }
        }
    }

    /**
     * A non-null scene limits the refresh to callbacks about the current scene. Null always
     * refreshes.
     */
    void updateSceneHeader(TLScene scene) {
        if (isActivated() && currentScene != null && (scene == null || scene == currentScene)) {
            TLScene activeScene = null;
            if (pagerAdapter != null && currentIndex >= 0) {
                Page page = (Page) pagerAdapter.pages.get(currentIndex);
                if (page != null) {
                    // The page's own scene is preferred. A ChannelPage reports its viewer's scene,
                    // which can differ from the adapter's scene object.
                    activeScene = page.getScene();
                }
            }
            if (activeScene == null) {
                activeScene = currentScene;
            }
            footer.setObject(activeScene);
            updateSceneControls(scene);
        }
    }

    /**
     * Footer touch controls follow the viewer's attributes. CAN_TOUCH with SHOW_TOUCH_BACKEND
     * gives setTouches(true, false, …). CAN_TOUCH with SHOW_UNTOUCH_BACKEND gives (true, true, …).
     * CAN_TOUCH alone, or no CAN_TOUCH, gives (false, false, …).
     */
    void updateSceneControls(TLScene scene) {
        if (isActivated() && currentScene != null && (scene == null || scene == currentScene)) {
            RemixableSceneViewer viewer = null;
            if (pagerAdapter != null && currentIndex >= 0) {
                Page page = (Page) pagerAdapter.pages.get(currentIndex);
                if (page != null) {
                    viewer = page.getViewer();
                }
            }
            boolean canDislike = false, canLike = false;
            if (viewer != null) {
                EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = viewer.getAttrs();
                if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH)) {
                    if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_TOUCH_BACKEND)) {
                        // do not allow dislike, allow one like from backend
                        canDislike = false;
                        canLike = true;
                    } else if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_UNTOUCH_BACKEND)) {
                        // allow dislike
                        canDislike = true;
                    } else {
                        canDislike = false;
                    }
                }
                // Without a viewer for the current page, the footer's touch state is left as it
                // was.
                footer.setTouches(canLike || canDislike, canDislike, viewer.getStatusChange());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateFooterVisibility(@Nullable Boolean visible, boolean animate) {
        TLALogger.debug("FragmentSlideShow::updateFooterVisibility: vis="+visible+" a="+animate);
        if (!footer.hasView()) {
            TLALogger.debug("FragmentSlideShow::updateFooterVisibility: not attached");
        } else {
            boolean forceHidden;
            if (params == null) {
                forceHidden = true;
            } else if (!isPagerVisible()) {
                forceHidden = true;
            } else if (!footer.getView().isEnabled()) {
                forceHidden = true;
            } else if (!systemUi.isVisible()) {
                forceHidden = true;
            } else if (currentIndex < 0) {
                forceHidden = true;
            } else if (!useNativeViewer) {
                forceHidden = false;
            } else {
                // Reaching here needs a visible pager, and refreshPager sets pagerAdapter whenever
                // it shows the pager.
                ChannelPage page = (ChannelPage) pagerAdapter.pages.get(currentIndex);
                if (page == null) {
                    forceHidden = false;
                } else {
                    boolean closeReserved = page.viewer.isInteracting(true);
                    forceHidden = closeReserved;
                }
            }
            if (forceHidden) {
                visible = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // kill the animation before doing anything else
                if (footerAnimator != null) {
                    footerAnimator.end();
                    footerAnimator = null;
                    // A toggle that finds a fade running only ends that fade. Ending it counts as
                    // the whole toggle.
                    if (visible == null) {
                        // we are done
                        return;
                    }
                }
            }
            // Animation needs API 11, the caller's request, and an activated fragment. Otherwise
            // visibility is switched instantly.
            boolean proxy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && animate && isActivated();
            View footerView = footer.getView();
            boolean current = footerView.getVisibility() == View.VISIBLE;
            boolean goalVisible;
            if (visible != null) {
                goalVisible = visible;
            } else {
                // A toggle flips the current visibility, so a visible footer goes hidden and a
                // gone one goes visible.
                if (!current) {
                    goalVisible = true;
                } else {
                    goalVisible = false;
                }
            }
            if (current != goalVisible) {
                if (!proxy) {
                    footerView.setVisibility(goalVisible ? View.VISIBLE : View.GONE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator proxy2;
                    if (!goalVisible) {
                        // A fade-out animates from the current alpha to 0. The view is not set to
                        // GONE here.
                        proxy2 = ObjectAnimator.ofFloat(footerView, "Alpha", 0.f);
                    } else {
                        // The view is made visible before the fade-in starts from alpha 0, so the
                        // animation is drawn.
                        footerView.setVisibility(View.VISIBLE);
                        proxy2 = ObjectAnimator.ofFloat(footerView, "Alpha", 0.f, 1.f);
                    }
                    proxy2.setDuration(getResources().getInteger(R.integer.animation_view_fade_in_fade_out));

                    proxy2.addListener(new SlideShowAnimatorListener(this, proxy2, goalVisible, footerView));
                    proxy2.start();
                    // Kept so the next call can end this fade before changing visibility again.
                    footerAnimator = proxy2;
                }
            }
        }
    }

    /**
     * Acts only when activated and canRunTasks(true) is false. Without params or with the pager
     * hidden, the system UI is forced visible. A null visible toggles the current state.
     */
    void updateSystemUiVisibility(@Nullable Boolean visible) {
        if (isActivated() && !canRunTasks(true)) {
            boolean forceHidden;
            if (params == null) {
                forceHidden = true;
                TLALogger.debug("FragmentSlideShow::updateSystemUiVisibility: no parameters");
            } else {
                forceHidden = !isPagerVisible();
            }
            if (forceHidden) {
                visible = true;
            }
            boolean current = systemUi.isVisible();
            boolean goalVisible;
            if (visible != null) {
                goalVisible = visible;
            } else {
                if (!current) {
                    goalVisible = true;
                } else {
                    goalVisible = false;
                }
            }
            if (current != goalVisible) {
                systemUi.applyVisibility(goalVisible, false);
            }
        }
    }

    /**
     * ViewPager whose horizontal-scroll check defers to ViewSceneComposer children below API 14
     * and keeps the default check from API 14 on.
     */
    public static class ViewPagerCustom extends ViewPager {
        public ViewPagerCustom(Context context) {
            super(context);
        }

        public ViewPagerCustom(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            boolean scrollPager;
            if (Build.VERSION.SDK_INT >= 14) {
                scrollPager = super.canScroll(v, checkV, dx, x, y);
            } else {
                if (v instanceof ViewSceneComposer) {
                    // before API 14 the composer decides on its own whether it scrolls
                    boolean scrollLive = ((ViewSceneComposer) v).canScrollBy(dx, 0);
                    // Below API 14, the pager takes the swipe only when the composer cannot itself
                    // scroll by dx.
                    scrollPager = !scrollLive;
                } else {
                    scrollPager = super.canScroll(v, checkV, dx, x, y);
                }
            }
            return scrollPager;
        }
    }

    /**
     * Page backed by the native scene viewer. The viewer reports the current scene and decides
     * back handling and the loading state.
     */
    static class ChannelPage extends Page {
        private final HelperViewSceneViewer.ViewerHost listener = new SlideShowPageHost(this);
        /**
         * Page's constructor assigns owner before subclass field initializers run, so
         * owner.overlayHost is available here.
         */
        private final HelperViewSceneViewer viewer = new HelperViewSceneViewer(listener, owner.overlayHost, null);

        public ChannelPage(FragmentSlideShow owner, TLScene scene) {
            super(owner, scene);
        }

        @Override
        public TLScene getScene() {
            return viewer.getScene();
        }

        @Override
        public RemixableSceneViewer getViewer() {
            return viewer;
        }

        @Override
        public void onSelected() {
            // Tells the stream loader which scene is shown, but only for an activated page with a
            // loaded object brief.
            if (state == PageState.ACTIVATED && owner.sceneStreamLoader != null) {
                TLObjectBrief item = viewer.getObjectBrief();
                if (item != null) {
                    owner.sceneStreamLoader.onSceneShown(item.mUuid);
                }
            }
        }

        @Override
        public void onDeselected() {
            if (state == PageState.ACTIVATED) {
                // Closes the viewer's bubble when an activated page loses selection.
                viewer.closeBubble();
            }
        }

        @Override
        public void onRefresh() {
            if (state == PageState.ACTIVATED) {
            }
        }

        @Override
        protected void onResume() {
            viewer.resume();
        }

        @Override
        protected void onActivate() {
            // Each move to ACTIVATED loads the page's scene into the viewer again before
            // activating it.
            viewer.setObject(null, scene, ObjectGenericSourceType.CHANNEL, null);
            viewer.activate();
        }

        @Override
        protected void onDeactivate() {
            viewer.detachComposer();
        }

        @Override
        protected void onPause() {
            viewer.pause();
        }

        @Override
        protected void onStop() {
            // Stopping cancels the viewer's requests, and onDestroy does the same.
            viewer.cancelRequests();
        }

        @Override
        protected void onDetach() {
            viewer.detach();
        }

        @Override
        public void onDestroy() {
            viewer.cancelRequests();
        }

        @Override
        public boolean handleBack(FragmentNavigator.GoBackSource type) {
            return viewer.handleGoBack(type);
        }

        @Override
        public int getItemCount() {
            // A value above zero makes updateLoadingState show the progress indicator for this
            // page.
            return viewer.getLoadingMessageId();
        }

        @Override
        public void onUpdate() {
            viewer.updateComposer();
        }
    }

    /**
     * Page backed by a web viewer. It keeps the adapter's scene and notifies the loaded page of
     * selection changes through javascript: URLs.
     */
    static class WebPage extends Page {
        private final HelperViewWebScene.Host listener = new SlideShowSceneHost(this);
        /**
         * Like ChannelPage, this initializer runs after Page's constructor has set owner.
         */
        private final HelperViewWebScene viewer = new HelperViewWebScene(
                listener,
                !((TLActivityBase)owner.getAppActivity()).hasFlag(4),
                true,
                owner.overlayHost, null);

        public WebPage(FragmentSlideShow owner, TLScene scene) {
            super(owner, scene);
        }

        @Override
        public TLScene getScene() {
            return scene;
        }

        @Override
        public RemixableSceneViewer getViewer() {
            return viewer;
        }

        @Override
        public void onSelected() {
            if (state == PageState.ACTIVATED) {
                WebViewCustom webView = viewer.getWebView();
                webView.fixScrollChanged();
                // Runs pageSelected() inside the loaded page, and only for an activated page.
                webView.loadUrl("javascript:pageSelected()");
            }
        }

        @Override
        public void onDeselected() {
            if (state == PageState.ACTIVATED) {
                WebViewCustom webView = viewer.getWebView();
                webView.fixScrollChanged();
                webView.loadUrl("javascript:pageUnselected()");
            }
        }

        @Override
        public void onRefresh() {
            if (state == PageState.ACTIVATED) {
                // Config changes reach this through refreshPages, and an activated web page
                // reloads its content.
                viewer.reload();
            }
        }

        @Override
        protected void onResume() {
            viewer.resume();
        }

        @Override
        protected void onActivate() {
            viewer.setObject(null, scene, ObjectGenericSourceType.CHANNEL, null);
            viewer.activate();
        }

        @Override
        protected void onDeactivate() {
            // Deactivation stops the viewer, and onStop stops it again.
            viewer.stop();
        }

        @Override
        protected void onPause() {
            viewer.pause();
        }

        @Override
        protected void onStop() {
            viewer.stop();
        }

        @Override
        protected void onDetach() {
            viewer.detach();
        }

        @Override
        public void onDestroy() {
            viewer.cancelRequests();
        }

        @Override
        public boolean handleBack(FragmentNavigator.GoBackSource type) {
            return viewer.handleBackPress(type);
        }

        @Override
        public int getItemCount() {
            // A value above zero makes updateLoadingState show the progress indicator for this
            // page.
            return viewer.getProgressMessage();
        }

        @Override
        public void onUpdate() {
        }
    }

    /**
     * Base of a single pager page. It holds the scene it was created for and its current
     * PageState, which moveToState changes step by step.
     */
    abstract static class Page {
        public PageState state = PageState.CREATED;
        protected final FragmentSlideShow owner;
        public final TLScene scene;

        public Page(FragmentSlideShow owner, TLScene scene) {
            this.owner = owner;
            this.scene = scene;
        }

        /**
         * The switch cases fall through on purpose, so each intermediate state is passed. For
         * example, CREATED to ACTIVATED with a view goes ATTACHED, STARTED, RESUMED with onResume,
         * then ACTIVATED with onActivate. ACTIVATED to ATTACHED runs onDeactivate, onPause, then
         * onStop.
         */
        public void moveToState(PageState theNewState) {
            if (theNewState == state) {
                return;
            }
            if (theNewState.ordinal() > state.ordinal()) {
                // moving up
                switch (state) {
                    case CREATED:
                        if (theNewState.ordinal() > PageState.CREATED.ordinal()) {
                            // A page with no attached view stays CREATED and no hooks run.
                            // instantiateItem attaches the view before calling this.
                            if (!getViewer().hasView()) {
                                TLALogger.debug("FragmentSlideShow::PageViewerSceneBase::moveToState: created - cur="+ state +" new="+ theNewState +" - not attached");
                                return;
                            }
                            // The CREATED-to-ATTACHED and ATTACHED-to-STARTED steps only change
                            // state and call no hooks.
                            state = PageState.ATTACHED;
                        }
                    case ATTACHED:
                        if (theNewState.ordinal() > PageState.ATTACHED.ordinal()) {
                            state = PageState.STARTED;
                        }
                    case STARTED:
                        if (theNewState.ordinal() > PageState.STARTED.ordinal()) {
                            state = PageState.RESUMED;
                            onResume();
                        }
                    case RESUMED:
                        if (theNewState.ordinal() > PageState.RESUMED.ordinal()) {
                            state = PageState.ACTIVATED;
                            onActivate();
                        }
                }
            } else {
                // moving down
                switch (state) {
                    case ACTIVATED:
                        if (theNewState.ordinal() < PageState.ACTIVATED.ordinal()) {
                            onDeactivate();
                            state = PageState.RESUMED;
                        }
                    case RESUMED:
                        if (theNewState.ordinal() < PageState.RESUMED.ordinal()) {
                            onPause();
                            state = PageState.STARTED;
                        }
                    case STARTED:
                        if (theNewState.ordinal() < PageState.STARTED.ordinal()) {
                            onStop();
                            state = PageState.ATTACHED;
                        }
                    case ATTACHED:
                        if (theNewState.ordinal() < PageState.ATTACHED.ordinal()) {
                            onDetach();
                            state = PageState.CREATED;
                        }
                }
            }
        }

        public abstract TLScene getScene();
        public abstract RemixableSceneViewer getViewer();

        public abstract void onSelected();
        public abstract void onDeselected();
        public abstract void onRefresh();

        protected abstract void onResume();
        protected abstract void onActivate();
        protected abstract void onDeactivate();
        protected abstract void onPause();
        protected abstract void onStop();
        protected abstract void onDetach();

        public abstract void onDestroy();

        public abstract boolean handleBack(FragmentNavigator.GoBackSource type);
        public abstract int getItemCount();
        public abstract void onUpdate();
    }

    /**
     * Order matters: moveToState compares ordinals, so a new state must go in lifecycle order.
     */
    enum PageState {
        CREATED,
        ATTACHED,
        STARTED,
        RESUMED,
        ACTIVATED,
    }

    /**
     * Caches one Page per position in pages for the adapter's lifetime. destroyItem only takes a
     * page down to CREATED and removes its view, so a page object is reused when its position
     * returns.
     */
    class ScenePagerAdapter extends PagerAdapter {
        final SparseArrayCompat pages = new SparseArrayCompat();

        private ScenePagerAdapter() {
        }

        @Override
        public int getCount() {
            // scenes is non-null here because refreshPager creates the adapter only for non-empty
            // scenes, and setParams drops the adapter whenever it nulls scenes.
            return scenes.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            boolean matches = false;
            // A view belongs to a page when that page's viewer is attached to it.
            if (object instanceof Page && ((Page)object).getViewer().isAttachedTo(view)) {
                matches = true;
            }
            return matches;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TLALogger.debug("FragmentSlideShow::Adapter::instantiateItem: pos="+ position);

            Page page = null;
            // Out-of-range positions return null and add no view.
            if (position < 0) {
                // position is out of range
            } else if (position >= scenes.size()) {
                // position is out of range
            } else {
                page = (Page) pages.get(position);

                int layout = useNativeViewer ? R.layout.page_viewer_scene : R.layout.page_webscene;
                if (page == null) {
                    TLALogger.debug("FragmentSlideShow::Adapter::instantiateItem: pos="+ position + " - create item");
                    TLScene scene = scenes.get(position);
                    if (useNativeViewer) {
                        page = new ChannelPage(FragmentSlideShow.this, scene);
                    } else {
                        page = new WebPage(FragmentSlideShow.this, scene);
                    }
                    pages.put(position, page);
                }
                // A new view is inflated on every call, even for a cached page. The page is then
                // attached and brought up to the fragment's current state.
                View root = View.inflate(container.getContext(), layout, null);
                root = registerView(root);
                container.addView(root);
                page.getViewer().attach(root);
                page.moveToState(getState());
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Page page = (Page) object;
            ViewAttacher attacher = page.getViewer();
            // Only a page that has a view is taken down, to CREATED, before its view leaves the
            // container.
            if (attacher.hasView()) {
                View view = attacher.getView();
                PageState newState = PageState.CREATED;
                page.moveToState(newState);
                container.removeView(view);
            }
        }

        /**
         * Maps the fragment's lifecycle to a page state, checking the highest first. For example,
         * resumed but not activated gives RESUMED, and added but not started gives ATTACHED.
         */
        public PageState getState() {
            PageState state = PageState.CREATED;
            if (isActivated()) {
                state = PageState.ACTIVATED;
            } else if (isResumed()) {
                state = PageState.RESUMED;
            } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                state = PageState.STARTED;
            } else if (isAdded()) {
                state = PageState.ATTACHED;
            }
            return state;
        }

        public void startPages() {
            setPagesState(PageState.STARTED);
        }
        public void resumePages() {
            setPagesState(PageState.RESUMED);
        }
        public void activatePages() {
            setPagesState(PageState.ACTIVATED);
        }
        public void deactivatePages() {
            setPagesState(PageState.RESUMED);
        }
        public void pausePages() {
            setPagesState(PageState.STARTED);
        }
        public void stopPages() {
            setPagesState(PageState.ATTACHED);
        }
        public void detachPages() {
            setPagesState(PageState.CREATED);
        }
        public void destroyPages() {
            // Only calls onDestroy. Page states and the cached pages stay as they are.
            int m = pages.size();
            for (int i = 0; i < m; i++) {
                ((Page) pages.get(pages.keyAt(i))).onDestroy();
            }
        }

        /**
         * Only instantiated pages take part. The page at index gets onSelected and every other
         * page gets onDeselected.
         */
        public void selectPage(int index) {
            if (isActivated()) {
                int m = pages.size();
                for (int i = 0; i < m; i++) {
                    Page proxy = (Page) pages.get(pages.keyAt(i));
                    if (index == pages.keyAt(i)) {
                        proxy.onSelected();
                    } else {
                        proxy.onDeselected();
                    }
                }
            }
        }
        public void refreshPages() {
            if (isActivated()) {
                int m = pages.size();
                for (int i = 0; i < m; i++) {
                    Page proxy = (Page) pages.get(pages.keyAt(i));
                    proxy.onRefresh();
                }
            }
        }

        // pages without a view can only be moved back to CREATED
        private void setPagesState(PageState newState) {
            int m = pages.size();
            for (int i = 0; i < m; i++) {
                Page proxy = (Page) pages.get(pages.keyAt(i));
                // CREATED is always allowed because moving down needs no view. Raising a viewless
                // page would only log and return inside moveToState.
                if (newState == PageState.CREATED || proxy.getViewer().hasView()) {
                    proxy.moveToState(newState);
                }
            }
        }

        /**
         * Calls onUpdate on every cached page while activated. WebPage does nothing on it.
         */
        public void updatePages() {
            if (isActivated()) {
                int m = pages.size();
                for (int i = 0; i < m; i++) {
                    Page proxy = (Page) pages.get(pages.keyAt(i));
                    proxy.onUpdate();
                }
            }
        }
    }

    /**
     * Runs deferred loads on the fragment's handler. At most one MSG_DO_LOAD is queued at a time.
     */
    class ActionHandler extends Handler {
        private static final int MSG_DO_LOAD = 0x1;

        private ActionHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            boolean handled = true;
            TLALogger.debug("FragmentSlideShow::HandlerActions::handleMessage: msg="+ msg.what);

            switch (msg.what) {
                case MSG_DO_LOAD: {
                    // Other copies are removed before loading, so one pass serves every queued
                    // request.
                    removeMessages(MSG_DO_LOAD);
                    scheduleItemsLoad();
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }

            if (!handled) {
                // Unknown messages go to the default Handler handling.
                super.handleMessage(msg);
            }
        }

        public boolean hasPendingLoad() {
            return hasMessages(MSG_DO_LOAD);
        }
        public void scheduleLoad() {
            // Coalesces: a second scheduleLoad while one is queued adds nothing.
            if (!hasMessages(MSG_DO_LOAD)) {
                sendEmptyMessage(MSG_DO_LOAD);
            }
        }
        public void cancelLoad() {
            removeMessages(MSG_DO_LOAD);
        }
    }

    /**
     * Parcelable channel and permissions pair sent to the fragment on activation. Equality
     * compares both fields, but validity checks only the channel.
     */
    public static class Params implements Parcelable, LevelFilter {
        public TLChannel channel;
        public TLChannelPermissions permissions;

        public static Params create(TLChannel channel, TLChannelPermissions permissions) {
            Params message = new Params();
            message.channel = channel;
            message.permissions = permissions;
            return message;
        }

        public Params() {
        }

        @Override
        public String toString() {
            return "{ch:" + CommonUtils.describe(channel) + ", perm:" + CommonUtils.describe(permissions) + "}";
        }

        @Override
        public boolean equals(Object object) {
            boolean equal;
            if (this == object) {
                equal = true;
            } else if (!(object instanceof Params)) {
                equal = false;
            } else {
                Params proxy = (Params) object;
                if (!CommonUtils.equalsNullSafe(channel, proxy.channel)) {
                    equal = false;
                } else if (!CommonUtils.equalsNullSafe(permissions, proxy.permissions)) {
                    equal = false;
                } else {
                    equal = true;
                }
            }
            return equal;
        }

        @Override
        public boolean accepts(Logger l) {
            return acceptsAtLevel(l, 0);
        }

        @Override
        public boolean acceptsAtLevel(Logger l, int mode) {
            boolean isValid = false;
            // The channel is checked with the app logger whatever l is. l only receives the debug
            // line, and permissions may be null without failing.
            if (!CommonUtils.acceptsAtLevel((LevelFilter) channel, (Logger) TLALogger.getLogger(), 0)) {
                if (l != null) {
                    l.debug("FragmentSlideShow::Params::isValidWithOptions: invalid channel: " + this);
                }
            } else {
                isValid = true;
            }
            return isValid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the reads in Params(Parcel): channel first, then permissions.
            dest.writeValue(channel);
            dest.writeValue(permissions);
        }

        public static final Parcelable.Creator CREATOR = new SlideShowParamsCreator();

        Params(Parcel source) {
            // Each value is read with its own class's loader so the protocol types can be
            // unparcelled.
            channel = (TLChannel) source.readValue(TLChannel.class.getClassLoader());
            permissions = (TLChannelPermissions) source.readValue(TLChannelPermissions.class.getClassLoader());
        }
    }
}
