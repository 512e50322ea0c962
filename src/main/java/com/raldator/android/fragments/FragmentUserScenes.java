/*
 * A fragment that shows a scrollable, laid-out list of scenes for one source: a user's scenes,
 * touches or videos, a common stream, a channel, a channel's top videos, or a search. For the
 * logged-in user's own scenes it merges remote items with locally stored upstream scenes, and it
 * falls back to generated sample scenes when both are empty. Each load result passes through
 * setRemoteItems or setLocalItems, then buildItemsVisual turns the data into SceneItem records,
 * buildItemsVisible picks the ones to show, and BuilderItemViews lays them out and moves the
 * list's holders. Steps are queued as message codes on a lazily created Handler. Sets of
 * already-seen uuids are kept in preferences so unseen scenes can be revealed one per build, and
 * channel mode adds permission loading plus rename and delete flows that share one modal-task
 * guard.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import com.raldator.android.EditSceneActivity;
import com.raldator.android.MainActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.SlideShowActivity;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.AppPreferences;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.SampleContent;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FlowLayouts;
import com.raldator.android.views.SceneLayoutType;
import com.raldator.android.views.ViewListScenes;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiRequestRenameChannel;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.protocol.TLStreamCommon;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentUserScenes extends BaseFragment {

    /**
     * Saved-state keys start with the class name and '#', so entries written here stay apart from
     * keys that the base class or other fragments put into the same Bundle.
     */
    private static final String KEY_PREFIX = FragmentUserScenes.class.getName() + '#';
    private static final String KEY_PARAMS = KEY_PREFIX + "params";
    private static final String KEY_VIEW_LIST = KEY_PREFIX + "view_list";
    private static final String KEY_OBJ_TOP = KEY_PREFIX + "obj_top";
    private static final String KEY_PERMS = KEY_PREFIX + "perms";

    /**
     * Holds TLAApplication.SDK_AT_LEAST_12. buildItemViews hands its animate argument to the
     * builder only when this is true. Otherwise every build places holders directly at their final
     * bounds.
     */
    private static final boolean DEBUG = TLAApplication.SDK_AT_LEAST_12;

    // handler message codes
    private static final int MSG_LOAD_IMAGES = 1;
    private static final int MSG_LOAD_ITEMS_LOCAL = 2;
    private static final int MSG_LOAD_ITEMS_REMOTE = 3;
    private static final int MSG_LOAD_UPLOAD_STATUS = 4;
    private static final int MSG_UPDATE_CONTENT = 5;
    private static final int MSG_BUILD_VIEWS = 6;
    private static final int MSG_LOAD_PERMS = 7;
    private static final int MSG_LOAD_PERMS_TIMEOUT = 8;

    /**
     * 900000 ms is 15 minutes. When a remote load answers at once with no request in flight,
     * scheduleRemoteItems queues MSG_LOAD_ITEMS_REMOTE with this delay, so the list is fetched
     * again later without user action.
     */
    private static final long LOAD_ITEMS_REMOTE_DELAY = 900000L;
    /**
     * Debounce for MSG_LOAD_IMAGES. postImageLoad posts the message only when none is queued, so
     * any number of scheduleImages calls within 100 ms lead to a single doScheduleImages pass.
     */
    private static final long IMAGE_LOAD_DELAY = 100L;

    /**
     * The Action fields are handles for running requests. stopAllTasks and the cancel methods run
     * a non-null Action and then null the field, and everywhere else a non-null value means
     * "request still in flight".
     */
    private Action sampleTask;
    private Handler handler;
    /**
     * Cleared in onDestroyView. While it is false, buildItemViews and calcStateViewList return
     * without doing anything. postImageLoad also only runs images immediately when this is true.
     */
    boolean ready;
    /**
     * Scroll state read from the restored Bundle. It takes precedence over listStateCache, and
     * BuilderItemViews clears both after one restore attempt, whether or not the restore matched.
     */
    private StateViewList savedListState;
    /**
     * Scroll state computed in onDestroyView or onSaveInstanceState. It lets a rebuilt view return
     * to the previous position when savedListState is absent.
     */
    private StateViewList listStateCache;
    /**
     * Object that the next view build should scroll to. It comes from onActivate, from
     * Params.topObject, or from the Bundle, and BuilderItemViews drops it after one search whether
     * it was found or not.
     */
    private TLObjectGeneric topObject;
    Action editSceneTask;
    Bitmap transitionBitmap;
    /**
     * Title bar height in pixels, read in onCreate. It is the progress offset, the starting y of
     * the layout, and the threshold below which a restored top object scrolls to 0.
     */
    int titleBarHeight;
    private TLChannelPermissions channelPermissions;
    Action channelPermsTask;
    private Action removeChannelTask;
    private Action renameChannelTask;
    /**
     * layoutType is the configured layout, taken from a boolean resource. currentLayoutType is
     * what the list actually uses, and layoutItems may switch it to TILE in landscape and recycle
     * all holders when it changes.
     */
    private SceneLayoutType layoutType;
    SceneLayoutType currentLayoutType;
    /**
     * Greater than zero while reloadContent is running its scheduling calls. For the current user
     * buildItemsVisual returns early during that time, and reloadContent does a single
     * onItemsChanged(true) once the depth is back at 0.
     */
    private int reloadDepth;
    Action addSceneTask;

    Params params;

    // channel or user
    private boolean ownUser;
    // user only
    boolean currentUser;
    /**
     * Only ever true for currentUser (see updateSampleFlag). processLoadedItems recomputes it
     * after loads finish and writes it back to preferences when it changes.
     */
    boolean sampleMode;

    /**
     * Each source has a response plus a completion. A null completion means that source's load has
     * not finished. A non-null completion with SUCCESS means its response is complete, and any
     * other code means the response may be stale or absent.
     */
    Response remoteItems;
    TLRequestCompletion remoteCompletion;
    /**
     * Seen-uuid sets exist only for the current user (readSeenSets). A null set turns off all seen
     * tracking for its kind, because every add and lookup is guarded by a null check.
     */
    private HashSet remoteSeenUuids;
    Response localItems;
    TLRequestCompletion localCompletion;
    private HashSet localSeenUuids;
    private HashSet localPendingUuids;
    private Response sampleItems;
    private TLRequestCompletion sampleCompletion;
    /**
     * visualItems holds every SceneItem built from the data, in display order. visibleItems is the
     * subset currently placed in the list, and it is rebuilt from visualItems by
     * VisibleItemsBuilder.
     */
    private ArrayList visualItems;
    ArrayList visibleItems;
    Action remoteTask;
    Action localTask;

    private final ErrorPaneView paneError = new ErrorPaneView();
    /**
     * The global layout listener is added in onViewCreated and removed in onDestroyView. The hint
     * host feeds hintsHelper, and the scene listener is set on the list while the view exists.
     */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ScenesGlobalLayoutListener(this);
    private final BaseFragment.FragmentHintHost sceneListener = new UserScenesHintOwner(this);
    final HintHelper hintsHelper = new HintHelper(sceneListener);
    private final ViewListScenes.SceneListener listScenesListener = new SceneListListener2(this);

    // entry points for the package-level listeners and callbacks

    static SceneItem findSceneItem(FragmentUserScenes fragment, ViewListScenes.SceneHolder holder) {
        return fragment.findSceneItem(holder);
    }

    static ViewListScenes.SceneHolder findSceneView(FragmentUserScenes fragment, TLObjectBrief brief) {
        return fragment.findSceneView(brief);
    }

    static void updateSeenItem(FragmentUserScenes fragment, SceneItem item) {
        fragment.updateSeenItem(item);
    }

    static void onRenamingChannelCompleted(FragmentUserScenes fragment, TLRequestCompletion code,
            TLApiRequestRenameChannel.Response response, String newTitle) {
        fragment.onRenamingChannelCompleted(code, response, newTitle);
    }

    static void renameChannel(FragmentUserScenes fragment, String title, boolean ask) {
        fragment.renameChannel(title, ask);
    }

    static boolean handleSceneMenuItem(FragmentUserScenes fragment, MenuItem mi, TLObjectBrief data) {
        return fragment.handleSceneMenuItem(mi, data);
    }

    static boolean openObjectViewer(FragmentUserScenes fragment, TLObjectGeneric obj, boolean hintGroup, String coll,
            View transView) {
        return fragment.openObjectViewer(obj, hintGroup, coll, transView);
    }

    static boolean setRemoteItems(FragmentUserScenes fragment, Response response) {
        return fragment.setRemoteItems(response);
    }

    static boolean scheduleImagesCheck(FragmentUserScenes fragment, boolean all, boolean messageBased) {
        return fragment.scheduleImagesCheck(all, messageBased);
    }

    static void buildItemViews(FragmentUserScenes fragment, boolean animate) {
        fragment.buildItemViews(animate);
    }

    static void scheduleRemoteItems(FragmentUserScenes fragment, boolean asap, boolean more) {
        fragment.scheduleRemoteItems(asap, more);
    }

    static boolean updateUploadStatus(FragmentUserScenes fragment, SceneItem item) {
        return fragment.updateUploadStatus(item);
    }

    static boolean setLocalItems(FragmentUserScenes fragment, Response response) {
        return fragment.setLocalItems(response);
    }

    static void onRemovingChannelCompleted(FragmentUserScenes fragment, TLRequestCompletion code) {
        fragment.onRemovingChannelCompleted(code);
    }

    static void handleEditScene(FragmentUserScenes fragment, Response response) {
        fragment.handleEditScene(response);
    }

    static void setPermissionsData(FragmentUserScenes fragment, Response response) {
        fragment.setPermissionsData(response);
    }

    static void processLoadedItems(FragmentUserScenes fragment, boolean build) {
        fragment.processLoadedItems(build);
    }

    static void scheduleLocalItems(FragmentUserScenes fragment, boolean asap) {
        fragment.scheduleLocalItems(asap);
    }

    /**
     * contentView is created with the fragment rather than with its view. onViewCreated later
     * attaches it to the swipe-refresh view, so the refresh listener registered here is in place
     * before any layout exists.
     */
    public FragmentUserScenes() {
        super(false);
        contentView = new BaseFragment.FragmentContent(this);
        contentView.setRefreshClickListener(new RefreshClickListener3(this));
    }

    /**
     * Restores params, then channel permissions only in CHANNEL mode, a valid list state, and the
     * top object. After that it derives mode flags, the sample flag and the seen sets in that
     * order: updateSampleFlag and readSeenSets both read currentUser, which updateModeFlags sets.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        titleBarHeight = getResources().getDimensionPixelSize(R.dimen.titlebar_height);

        {
            final boolean tilesByDefault = getResources().getBoolean(R.bool.screen_user_scenes_layout_tiles);
            currentLayoutType = layoutType = tilesByDefault
                    ? SceneLayoutType.TILE
                    : SceneLayoutType.COMPLEX;
        }

        actionBar.setPrimaryClickListener(new ScrollTopClickListener(this));
        setHasOptionsMenu(true);

        if (state != null) {
            params = state.getParcelable(KEY_PARAMS);
        }

        // Permissions are restored only for CHANNEL mode, because ensureChannelPermissions
        // requests them only in that mode.
        if (state != null && params != null) {
            if (params.mode == Params.Mode.CHANNEL) {
                channelPermissions = (TLChannelPermissions) state.getSerializable(KEY_PERMS);
            }
        }

        if (state != null) {
            StateViewList sl = state.getParcelable(KEY_VIEW_LIST);

            // StateViewList.acceptsAtLevel requires itemCount, width and scrollY all above zero. A
            // state saved at scroll position 0 is therefore dropped here, and the list just starts
            // at its top.
            if (CommonUtils.acceptsAtLevel(sl, TLALogger.getLogger(), 0)) {
                TLALogger.debug("FragmentUserScenes::onCreate: read list view state: " + sl);
                savedListState = sl;
            }

            topObject = (TLObjectGeneric) state.getSerializable(KEY_OBJ_TOP);
        }

        updateModeFlags();
        updateSampleFlag();
        readSeenSets();

        // Stickiness is off only in SEARCH mode. setParams recomputes it whenever the source
        // changes.
        setSticky(!isSearchMode());

        // The cast requires the hosting activity to be a TLActivityBase; any other activity fails
        // with a ClassCastException here.
        transitionBitmap = ((TLActivityBase) getAppActivity()).getImageAvatarDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_user_scenes, container, false);
        return registerView(v);
    }

    /**
     * Binds the swipe-refresh content, offsets its progress below the title bar, hooks the error
     * pane's retry button, and registers the layout and list listeners. onDestroyView undoes the
     * last two.
     */
    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        contentView.attach(view.findViewById(R.id.swiperefresh));
        contentView.setProgressTop(titleBarHeight);

        paneError.attach(view.findViewById(R.id.pane_error));
        ViewUtils.setClickListenerCompat(paneError.getRetryButton(), new PaneErrorClickListener3(this));

        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);

        // set the output of the view event generated by sceneItem clicks.
        getListView().setListener(listScenesListener);

        updateTitle();
    }

    /**
     * buildItemViews returns at once unless ready is set and the titled content has a nonzero
     * size. Calling it here before the first layout therefore does no work.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        buildItemViews(false);
    }

    /**
     * The activation argument either switches the source (a Params goes through setParams) or only
     * sets a scroll target (a TLObjectGeneric). In both cases content is reloaded synchronously
     * and channel permissions are requested when needed.
     */
    @Override
    public void onActivate(Class category, Object params) {
        super.onActivate(category, params);

        getListView().activate();

        if (params instanceof Params) {
            setParams((Params) params);
        } else if (params instanceof TLObjectGeneric) {
            topObject = (TLObjectGeneric) params;
        }

        reloadContent(false);
        ensureChannelPermissions();

        //
        // see whether we need to resume editing a draft
        //
        if (currentUser) {
            // A non-empty draft uuid for the current user opens a dialog that can be neither
            // cancelled nor dismissed by touching outside. The user has to answer yes or no, and
            // each button listener receives the uuid.
            String sceneUuid = getApp().getDataProvider().getDrafts().getDraftUuid();
            if (!CommonUtils.isEmpty(sceneUuid)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.screen_user_scenes_edit_draft_title);
                builder.setMessage(R.string.screen_user_scenes_edit_draft_text_v2);
                builder.setPositiveButton(R.string.yes, new ActivatePositiveClickListener(this, sceneUuid));
                builder.setNegativeButton(R.string.no, new ActivateNegativeClickListener(this, sceneUuid));
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                showDialog(dialog);
            }
        }

        // The hint is marked pending before requestShow, so the helper sees a hint to show on this
        // activation.
        sceneListener.setHintPending(true);
        hintsHelper.requestShow();
    }

    @Override
    protected void onActivated() {
        hintsHelper.requestShow();
    }

    @Override
    public void onDeactivate(Class category) {
        getListView().deactivate();
        super.onDeactivate(category);
    }

    @Override
    public void onStop() {
        // Pending view builds are flushed before stopping unless the fragment is being removed.
        final boolean muchPopup = isRemoving();
        if (!muchPopup)
            flushItemViews();

        super.onStop();
    }

    /**
     * Prefers a restored state that has not yet been consumed. Without one it recomputes the state
     * from the live view when there is one, and otherwise reuses the cache taken in onDestroyView.
     * calcStateViewList returns null for invalid states, so nothing is saved at scroll position 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable(KEY_PARAMS, params);
        state.putSerializable(KEY_PERMS, channelPermissions);

        // savedListState is only non-null between onCreate and the next view build, so it is
        // reused here when the fragment is saved before its views were ever built.
        StateViewList sl = savedListState;

        if (sl == null) {
            if (getView() != null)
                listStateCache = calcStateViewList();
            sl = listStateCache;
        }

        if (sl != null) {
            TLALogger.debug("FragmentUserScenes::onSaveInstanceState: try to save list view state: " + sl);
            state.putParcelable(KEY_VIEW_LIST, sl);
        }

        state.putSerializable(KEY_OBJ_TOP, topObject);
    }

    /**
     * Same flush as in onStop: a queued MSG_BUILD_VIEWS is run now unless the fragment is being
     * removed.
     */
    @Override
    public void onPause() {
        final boolean muchPopup = isRemoving();
        if (!muchPopup)
            flushItemViews();

        super.onPause();
    }

    /**
     * Captures the scroll state first, because calcStateViewList needs ready and the list view,
     * and both go away below. The loaded data and visualItems stay in place so a recreated view
     * can be rebuilt without reloading.
     */
    @Override
    public void onDestroyView() {
        listStateCache = calcStateViewList();

        getListView().setListener(null);

        ViewUtils.removeGlobalLayoutListenerCompat(getView(), layoutListener);

        ready = false;

        // clearVisual keeps running requests but resets each item's thumbnail state, so
        // doScheduleImages asks for thumbnails again once views exist. Nulling visibleItems makes
        // the next buildItemsVisible treat every item as new.
        if (visualItems != null) {
            for (SceneItem item : (ArrayList<SceneItem>) visualItems)
                item.clearVisual();
        }
        visibleItems = null;

        paneError.detach();

        super.onDestroyView();
    }

    /**
     * Wires the action-bar SearchView to the activity's searchable configuration and to
     * SceneSearchQueryListener. Nothing happens when the menu has no search item or that item has
     * no action view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_user_scenes, menu);

        MenuItem item;

        item = menu.findItem(R.id.menu_search);
        if (item != null) {
            // MenuItemCompat.getActionView works across support-library versions. A null result
            // leaves the item without any search wiring.
            SearchView sv = (SearchView) MenuItemCompat.getActionView(item);
            if (sv != null) {
                SearchManager sm = (SearchManager) getAppContext().getSystemService(Context.SEARCH_SERVICE);
                sv.setSearchableInfo(sm.getSearchableInfo(getAppActivity().getComponentName()));
                sv.setOnQueryTextListener(new SceneSearchQueryListener(this));
            }
        }
    }

    /**
     * Every option except refresh, search, create and notifications needs CHANNEL mode. Item
     * availability is recomputed here on each invalidate, which refreshAll and refreshIfActivated
     * trigger.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;

        final boolean hasChannel = params != null && params.mode == Params.Mode.CHANNEL;
        final boolean hasModal = hasModalTask();
        final boolean hasItems = !CommonUtils.isEmpty(visibleItems);

        // Arrange needs items, permissions with canMoveObjects, and API 14 or later. Remove-items
        // is its complement for channels whose permissions cannot move objects. Both open
        // FragmentArrangeChannel in onOptionsItemSelected.
        item = menu.findItem(R.id.menu_arrange);
        if (item != null) {
            item.setVisible(hasChannel && hasItems
                    && channelPermissions != null
                    && channelPermissions.canMoveObjects()
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
            );
        }

        item = menu.findItem(R.id.menu_slide_show);
        if (item != null) {
            item.setVisible(
                    getApp().getPrefs().isSlideshowAllowed()
                            && hasChannel && hasItems && !hasModal && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
            );
        }

        item = menu.findItem(R.id.menu_remove_items);
        if (item != null) {
            item.setVisible(hasChannel && hasItems
                    && channelPermissions != null
                    && !channelPermissions.canMoveObjects()
            );
        }

        // Delete and rename are offered only when the permissions report an owner and no modal
        // task is running.
        item = menu.findItem(R.id.menu_delete);
        if (item != null)
            item.setVisible(hasChannel && !hasModal
                    && channelPermissions != null
                    && channelPermissions.hasOwner()
            );

        item = menu.findItem(R.id.menu_rename);
        if (item != null)
            item.setVisible(hasChannel && !hasModal
                    && channelPermissions != null
                    && channelPermissions.hasOwner()
            );

        // The notifications item is always hidden in this fragment.
        item = menu.findItem(R.id.menu_notifications);
        if (item != null)
            item.setVisible(false);
    }

    /**
     * While the SCENE_SAMPLE hint can still show, every item goes to the base class. While a hint
     * is on screen or a modal task runs, items are consumed without action. Otherwise the switch
     * handles known ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean h;
        if (getApp().getHintsManager().canShow(Hint.SCENE_SAMPLE))
            h = false;
        else if (hintsHelper.getCurrentHint() != null)
            h = true;
        else if (hasModalTask())
            h = true;
        else {
            final boolean hasChannel = params != null && params.mode == Params.Mode.CHANNEL;

            switch (item.getItemId()) {
                // Calls the data provider's release method for each source shown by this fragment,
                // then reloads, so reloadContent asks the provider again instead of reusing
                // earlier results.
                case R.id.menu_refresh: {
                    getApp().getDataProvider().releaseUserScenes();
                    getApp().getDataProvider().releaseUserTouches();
                    getApp().getDataProvider().releaseUserVideos();
                    getApp().getDataProvider().releaseStreamCommonScenes();
                    getApp().getDataProvider().releaseChannelObjs();
                    getApp().getDataProvider().releaseSearchScenes();
                    reloadContent(false);
                    h = true;
                    break;
                }

                case R.id.menu_search: {
                    // Before API 11 there is no action-bar SearchView, so the activity's own
                    // search request is used instead.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        getAppActivity().onSearchRequested();
                    }
                    h = true;
                    break;
                }

                case R.id.menu_create_scene: {
                    goCreateScene();
                    h = true;
                    break;
                }

                // Slideshow needs CHANNEL mode. Any failure to start the activity is logged and
                // the item still counts as handled.
                case R.id.menu_slide_show: {
                    if (hasChannel) {
                        try {
                            Intent intent = SlideShowActivity.createIntent(
                                    getAppContext(),
                                    FragmentSlideShow.Params.create(params.channel, channelPermissions));
                            startActivity(intent);
                        } catch (Throwable t) {
                            TLALogger.warn("FragmentUserScenes::onOptionsItemSelected: slideshow - startActivity failed", t);
                        }
                    }
                    h = true;
                    break;
                }

                case R.id.menu_arrange:
                case R.id.menu_remove_items: {
                    if (hasChannel) {
                        getAppActivity().getNavigator()
                                .go(FragmentArrangeChannel.class,
                                        0,
                                        FragmentArrangeChannel.Params.of(params.channel, channelPermissions),
                                        FragmentNavigator.TransitionAnimation.FADE_IN_FADE_OUT
                                );
                    }
                    h = true;
                    break;
                }

                case R.id.menu_delete: {
                    if (hasChannel)
                        removeChannel(true);
                    h = true;
                    break;
                }

                case R.id.menu_rename: {
                    if (hasChannel)
                        renameChannel(null, true);
                    h = true;
                    break;
                }

                case R.id.menu_notifications: {
                    ((TLActivityBase) getAppActivity()).hideNotifications();
                    h = true;
                    break;
                }

                default: {
                    h = false;
                    break;
                }
            }
        }

        // True when this fragment consumed the item; otherwise the base class gets a chance.
        return h || super.onOptionsItemSelected(item);
    }

    /**
     * Returns false, leaving back handling to the caller, without params, for the current user's
     * own scenes, and for search. Other sources try to switch to the user's uploads via
     * MainActivity.showMyUploads and claim the back press only when that returned non-null.
     */
    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        if (params == null) return false;
        if (params.mode == Params.Mode.USER && currentUser) return false;
        if (params.mode == Params.Mode.SEARCH) return false;

        if (MainActivity.showMyUploads(this, null, null) == null) return false;

        return true;
    }

    /**
     * Stops hints, runs and nulls every request handle, releases each visual item's image and
     * upload requests, and drops all queued Handler messages. setParams calls this before
     * resetting state, so nothing queued for the previous source runs afterwards.
     */
    @Override
    protected void stopAllTasks() {
        hintsHelper.stop();

        if (addSceneTask != null) {
            addSceneTask.run();
            addSceneTask = null;
        }

        cancelRename();
        cancelRemoveChannel();

        if (channelPermsTask != null) {
            channelPermsTask.run();
            channelPermsTask = null;
        }

        if (editSceneTask != null) {
            editSceneTask.run();
            editSceneTask = null;
        }

        if (remoteTask != null) {
            remoteTask.run();
            remoteTask = null;
        }

        if (localTask != null) {
            localTask.run();
            localTask = null;
        }

        if (sampleTask != null) {
            sampleTask.run();
            sampleTask = null;
        }

        if (visualItems != null) {
            for (SceneItem item : (ArrayList<SceneItem>) visualItems)
                item.release();
        }

        // Passing null removes every callback and message for this Handler, including the
        // 15-minute remote refresh.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.stopAllTasks();
    }

    /**
     * Looks the list up by id on every call. Several callers check the result for null before use.
     */
    final ViewListScenes getListView() {
        return (ViewListScenes) findChildView(R.id.list);
    }

    /**
     * Returns the holder the list view has for this brief, or null when there is no brief or no
     * list.
     */
    private ViewListScenes.SceneHolder findSceneView(final TLObjectBrief tlObjectBrief) {
        if (tlObjectBrief != null) {
            final ViewListScenes ns = getListView();
            if (ns != null)
                return ns.findScene(tlObjectBrief);

        }

        return null;
    }

    /**
     * Finds the SceneItem behind a holder: first by identity of the held object, then by equal
     * server uuid or equal local uuid. Example: a holder still showing an older object for scene U
     * while visualItems has a newer object with mUuid U fails the identity loop but matches in the
     * uuid loop.
     */
    SceneItem findSceneItem(final ViewListScenes.SceneHolder item) {
        if (item == null) return null;

        final TLObjectGeneric obj = item.getObj();
        if (obj == null) return null;

        SceneItem result = null;

        if (!CommonUtils.isEmpty(visualItems)) {
            for (SceneItem it : (ArrayList<SceneItem>) visualItems) {
                if (it.object == obj) {
                    result = it;
                    break;
                }
            }

            if (result != null) return result;

            TLObjectBrief objb = obj.getBrief();
            final boolean hasUuid = objb.hasUuid();
            final boolean hasLuid = objb.hasLocalUuid();

            for (SceneItem it : (ArrayList<SceneItem>) visualItems) {
                final TLObjectBrief b2 = it.object.getBrief();
                if (hasUuid && CommonUtils.equalsNullSafe(objb.mUuid, b2.mUuid)) {
                    result = it;
                    break;
                }
                if (hasLuid && CommonUtils.equalsNullSafe(objb.mUuidLocal, b2.mUuidLocal)) {
                    result = it;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Switches the fragment to a new source. Invalid params are ignored, and so are params equal
     * to the current ones. Params.equals does not compare topObject, so a call that only differs
     * in topObject returns before that object is read.
     */
    private void setParams(Params params) {
        if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentUserScenes::setParams: invalid value");
            return;
        }

        if (CommonUtils.equalsNullSafe(this.params, params)) {
            TLALogger.debug("FragmentUserScenes::setParams: no change");
            return;
        }

        TLALogger.debug("FragmentUserScenes::setParams: new: " + CommonUtils.describe(params) + " was " + CommonUtils.describe(this.params));

        this.params = params;

        updateModeFlags();
        updateSampleFlag();

        // Side-menu selection: own scenes, touches and videos are selected only for the logged-in
        // user, streams and channels are selected by their own object, top videos has a fixed id,
        // and search selects NONE.
        Serializable menuItemId;
        switch (this.params.mode) {
            case USER:
                menuItemId = currentUser ? SideMenu.ItemIdSimple.OWN_SCENES : null;
                break;

            case USER_TOUCHES:
                menuItemId = ownUser ? SideMenu.ItemIdSimple.OWN_TOUCHES : null;
                break;

            case USER_VIDEOS:
                menuItemId = ownUser ? SideMenu.ItemIdSimple.OWN_VIDEOS : null;
                break;

            case STREAM_COMMON:
                menuItemId = this.params.stream;
                break;

            case CHANNEL:
                menuItemId = this.params.channel;
                break;

            case CHANNEL_TOP_VIDEOS:
                menuItemId = SideMenu.ItemIdSimple.TOP_VIDEOS;
                break;

            case SEARCH:
                menuItemId = SideMenu.ItemIdSpecial.NONE;
                break;

            default:
                menuItemId = null;
                break;
        }
        setSideMenuItemId(menuItemId);
        setSticky(!isSearchMode());
        readSeenSets();

        // All previous requests and queued messages stop before the data fields are cleared below,
        // so nothing left from the old source writes into the new state.
        stopAllTasks();

        // reset data
        channelPermissions = null;
        // Permissions are cleared so that ensureChannelPermissions requests them again for the new
        // channel.
        remoteItems = null;
        remoteCompletion = null;
        localItems = null;
        localCompletion = null;
        visualItems = null;
        visibleItems = null;
        listStateCache = null;
        savedListState = null;
        // The top object moves from params into the fragment and is cleared in params. It is then
        // used by the next view build only, and it is not compared in equals or written to a
        // Parcel anyway.
        topObject = this.params.topObject;
        this.params.topObject = null;

        // drop old data
        getListView().removeOrphanViews();

        updateTitle();
        updatePaneError();

        // With visibleItems now null, the build creates no holders, and the list is rebuilt for
        // the new, still empty source.
        buildItemViews(false);
    }

    /**
     * ownUser needs a params user that the connector reports as logged in. currentUser
     * additionally needs USER mode. Example: the logged-in user viewing their own videos has
     * ownUser true and currentUser false, so local items, seen sets and sample mode all stay off.
     */
    private void updateModeFlags() {
        ownUser = params != null && params.user != null
                && getApp().getConnector().isLoggedInFor(params.user, false);
        currentUser = ownUser && params.mode == Params.Mode.USER;
    }

    /**
     * Only the current user's list can be in sample mode. For everyone else the persisted flag is
     * not read.
     */
    private void updateSampleFlag() {
        sampleMode = currentUser ? getApp().getPrefs().isSampleImages() : false;
    }

    /**
     * Loads the three seen sets from preferences for the current user and nulls them otherwise.
     * Each getter is given a fresh empty HashSet.
     */
    private void readSeenSets() {
        if (currentUser) {
            AppPreferences prefs = getApp().getPrefs();
            remoteSeenUuids = prefs.getRemoteSeenScenes(new HashSet());
            localSeenUuids = prefs.getLocalSeenScenes(new HashSet());
            localPendingUuids = prefs.getLocalSeenProgressSucceeded(new HashSet());
        } else {
            remoteSeenUuids = null;
            localSeenUuids = null;
            localPendingUuids = null;
        }

        TLALogger.debug(new StringBuilder()
                .append("FragmentUserScenes::readSeen: cu=").append(CommonUtils.describe(currentUser))
                .append(" remote: ").append(CommonUtils.toDebugString(remoteSeenUuids))
                .append(" local: ").append(CommonUtils.toDebugString(localSeenUuids))
                .append(" local.ps: ").append(CommonUtils.toDebugString(localPendingUuids))
                .toString()
        );
    }

    /**
     * Persists all three sets together, and only for the current user. Callers run this only after
     * one of the sets actually changed.
     */
    private void writeSeenSets() {
        TLALogger.debug(new StringBuilder()
                .append("FragmentUserScenes::writeSeen: cu=").append(CommonUtils.describe(currentUser))
                .append(" remote: ").append(CommonUtils.toDebugString(remoteSeenUuids))
                .append(" local: ").append(CommonUtils.toDebugString(localSeenUuids))
                .append(" local.ps: ").append(CommonUtils.toDebugString(localPendingUuids))
                .toString()
        );

        if (currentUser) {
            AppPreferences prefs = getApp().getPrefs();
            prefs.setRemoteSeenScenes(remoteSeenUuids);
            prefs.setLocalSeenScenes(localSeenUuids);
            prefs.setLocalSeenProgressSucceeded(localPendingUuids);
        }
    }

    /**
     * asap=true only queues MSG_LOAD_ITEMS_REMOTE, with arg1 carrying the more flag. asap=false
     * loads now. Nothing happens while a remote request is already in flight.
     */
    private void scheduleRemoteItems(boolean asap, boolean more) {
        TLALogger.debug(new StringBuilder()
                .append("FragmentUserScenes::scheduleGettingItemsRemote: t=").append(remoteTask != null)
                .append(" params: ").append(params)
                .append(" delayed=").append(asap)
                .append(" more=").append(more)
                .toString()
        );

        if (remoteTask != null) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsRemote: already in progress");
            return;
        }

        // Any queued remote message, including the 15-minute refresh, is removed first, so at most
        // one is pending.
        getHandler().removeMessages(MSG_LOAD_ITEMS_REMOTE);

        if (asap) {
            TLALogger.debug(new StringBuilder()
                    .append("FragmentUserScenes::scheduleGettingItemsRemote: t=").append(remoteTask != null)
                    .append(" params: ").append(params)
                    .append(" delayed=").append(asap)
                    .append(" more=").append(more)
                    .append(" - scheduled")
                    .toString()
            );

            final Handler h = getHandler();
            h.sendMessage(h.obtainMessage(MSG_LOAD_ITEMS_REMOTE, more ? 1 : 0, 0));
            return;
        }

        // A null completion marks remote data as loading until the code below or a callback sets
        // it.
        remoteCompletion = null;

        if (params == null) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsRemote: no params");
            return;
        }

        final ScenesRemoteDataCallback callback = new ScenesRemoteDataCallback(this);
        LoadResult r = null;

        switch (params.mode) {
            case USER: {
                // While the SCENE_SAMPLE hint can still show, the current user gets an empty but
                // complete response with no request. Loading then finishes at once as a successful
                // empty list, which lets processLoadedItems choose sample mode.
                if (currentUser && getApp().getHintsManager().canShow(Hint.SCENE_SAMPLE)) {
                    TLALogger.debug("FragmentUserScenes::scheduleGettingItemsRemote: need to show scene sample first");
                    r = new LoadResult(
                            new Response(
                                    new ResourceMeta(),
                                    new TLApiRequestGetSceneStreamBase.Response()
                            ),
                            null
                    );
                } else {
                    r = getApp().getDataProvider().get(params.user, callback, more);
                }
                break;
            }

            case USER_TOUCHES: {
                r = getApp().getDataProvider().getUserTouches(params.user, callback, more);
                break;
            }

            case USER_VIDEOS: {
                r = getApp().getDataProvider().getUserVideos(params.user, callback, more);
                break;
            }

            case STREAM_COMMON: {
                r = getApp().getDataProvider().getStreamCommonScenes(params.stream, callback, more);
                break;
            }

            case CHANNEL: {
                r = getApp().getDataProvider().getChannelObjs(params.channel, callback, more);
                break;
            }

            case CHANNEL_TOP_VIDEOS: {
                r = getApp().getDataProvider().getChannelObjs(params.channel, callback, more);
                break;
            }

            case SEARCH: {
                // A null query becomes an empty string and surrounding whitespace is trimmed
                // before searching.
                r = getApp().getDataProvider().getSearchScenes(CommonUtils.emptyIfNull(params.query).trim(), params.searchArea, callback, more);
                break;
            }
        }

        // A null request means the provider answered synchronously. The completion is set right
        // here: SUCCESS when the stored response is complete, ERROR_INTERNAL otherwise.
        remoteTask = r.request;

        final boolean setRemote = setRemoteItems(r.response);

        if (remoteTask == null)
            remoteCompletion = Response.isComplete(remoteItems) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;

        // The periodic refresh is queued only when no request is in flight.
        Handler h = getHandler();
        h.removeMessages(MSG_LOAD_ITEMS_REMOTE);
        if (remoteTask == null)
            h.sendEmptyMessageDelayed(MSG_LOAD_ITEMS_REMOTE, LOAD_ITEMS_REMOTE_DELAY);

        // When the data changed, visual items are rebuilt here and processLoadedItems gets
        // build=false. When nothing changed, it gets build=true, so onItemsChanged builds them.
        if (setRemote)
            buildItemsVisual();

        processLoadedItems(setRemote ? false : true);
    }

    /**
     * asap=true queues MSG_LOAD_ITEMS_LOCAL only when none is already queued. Unlike the remote
     * path, an existing message is kept rather than replaced. isLoadingItems counts the queued
     * message as loading.
     */
    private void scheduleLocalItems(boolean asap) {
        TLALogger.debug(new StringBuilder()
                .append("FragmentUserScenes::scheduleGettingItemsLocal: t=").append(localTask != null)
                .append(" params: ").append(params)
                .append(" d=").append(asap)
                .toString()
        );

        if (localTask != null) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsLocal: already in progress");
            return;
        }

        if (asap) {
            TLALogger.debug(new StringBuilder()
                    .append("FragmentUserScenes::scheduleGettingItemsLocal: t=").append(localTask != null)
                    .append(" params: ").append(params)
                    .append(" d=").append(asap)
                    .append(" - scheduled")
                    .toString()
            );

            final Handler h = getHandler();
            if (!h.hasMessages(MSG_LOAD_ITEMS_LOCAL))
                h.sendEmptyMessage(MSG_LOAD_ITEMS_LOCAL);
            return;
        }

        // A direct load drops any queued local message so it does not run a second time.
        getHandler().removeMessages(MSG_LOAD_ITEMS_LOCAL);

        localCompletion = null;

        // Only the current user has local upstream scenes. localCompletion stays null for everyone
        // else, and processLoadedItems and updatePaneError wait for it only when currentUser is
        // set.
        if (!currentUser) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsLocal: not in current user mode");
            return;
        }

        LoadResult r;

        if (getApp().getHintsManager().canShow(Hint.SCENE_SAMPLE)) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsLocal: need to show scene sample first");

            r = new LoadResult(
                    new Response(
                            new ResourceMeta(),
                            new TLApiRequestGetSceneStreamBase.Response()
                    ),
                    null
            );
        } else {
            r = getApp().getDataProvider().getSettingsStore().getUpstreamScenes(params.user, new ScenesLocalDataCallback(this));
        }

        // A null request means getUpstreamScenes answered synchronously, and the completion is
        // then set below.
        localTask = r.request;

        final boolean setLocal = setLocalItems(r.response);

        if (localTask == null)
            localCompletion = Response.isComplete(localItems) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;

        if (setLocal)
            buildItemsVisual();

        processLoadedItems(setLocal ? false : true);
    }

    /**
     * Builds the sample response in memory, once per fragment, from the provider's SampleContent.
     * No request is made, so sampleTask stays null and sampleCompletion is set at once.
     */
    private void scheduleSampleItems() {
        TLALogger.debug(new StringBuilder()
                .append("FragmentUserScenes::scheduleGettingItemsSample: t=").append(sampleTask != null)
                .toString()
        );

        if (sampleTask != null) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsSample: already in progress");
            return;
        }

        sampleCompletion = null;

        if (!currentUser) {
            TLALogger.debug("FragmentUserScenes::scheduleGettingItemsSample: not in current user mode");
            return;
        }

        final SampleContent sc = getApp().getDataProvider().getSampleContent();
        // The sample user depends on the params user's target. The entry map depends on that
        // sample user's own target, and each branch picks the product or the sandbox version.
        final TLUser su = params.user.mTarget == TLApiTarget.PRODUCT ? sc.productUser : sc.sandboxUser;

        // An existing sampleItems is reused as is. The response is only created when none exists
        // yet.
        LoadResult r = new LoadResult(sampleItems, null);

        if (sampleItems == null) {
            Collection ets = (su.mBrief.mTarget == TLApiTarget.PRODUCT ? sc.productEntries : sc.sandboxEntries).values();
            TLApiRequestGetSceneStreamBase.Response responseData = new TLApiRequestGetSceneStreamBase.Response();
            responseData.mList.ensureCapacity(ets.size());

            // Each successive entry gets a timestamp one millisecond earlier than the one before
            // it, so every sample scene has a distinct time. Example: three entries at time T
            // become T, T-1 and T-2.
            long curTimeMillis = ResourceMeta.currentTime();
            for (SampleContent.SampleEntry e : (Collection<SampleContent.SampleEntry>) ets) {
                responseData.mList.add(e.toScene(su, curTimeMillis));
                curTimeMillis--;
            }

            ResourceMeta m = new ResourceMeta();
            m.timestamp = ResourceMeta.currentTime();
            r.response = new Response(m, responseData);
        }

        // r.request is always null here, which keeps sampleTask null.
        sampleTask = r.request;

        setSampleItems(r.response);

        if (sampleTask == null)
            sampleCompletion = Response.isComplete(sampleItems) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;

        onItemsChanged(true);
    }

    /**
     * The sample decision runs only once nothing is loading, remote has completed and, for the
     * current user, local has completed. Sample mode is chosen only when both loads succeeded and
     * both lists are empty. Example: both SUCCESS with empty lists gives sample scenes; remote
     * ERROR_NETWORK gives no samples, so the error pane can report the failure.
     */
    private void processLoadedItems(boolean build) {
        if (!isLoadingItems()
                && remoteCompletion != null
                && (!currentUser || localCompletion != null)
                ) {
            // sample scenes are shown when the current user has no scenes at all
            final boolean ssi;

            // Foreign users, channels, streams and searches never use sample mode.
            if (!currentUser) {
                ssi = false;
            } else if (Response.isComplete(remoteItems)
                    && !CommonUtils.isEmpty(((TLApiRequestGetSceneStreamBase.Response) remoteItems.payload).mList)) {
                TLALogger.debug("FragmentUserScenes::processAfterScenesUserItemsLoaded: has remote items");
                ssi = false;
            } else if (Response.isComplete(localItems)
                    && !CommonUtils.isEmpty(((TLApiRequestGetSceneStreamBase.Response) localItems.payload).mList)) {
                TLALogger.debug("FragmentUserScenes::processAfterScenesUserItemsLoaded: has local items");
                ssi = false;
            } else if (remoteCompletion != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("FragmentUserScenes::processAfterScenesUserItemsLoaded: remote failed=" + remoteCompletion);
                ssi = false;
            } else if (localCompletion != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("FragmentUserScenes::processAfterScenesUserItemsLoaded: local failed=" + localCompletion);
                ssi = false;
            } else {
                ssi = true;
            }

            // A change of mode forces a rebuild, because the source of visual items switches
            // between sample and real lists. The new value is persisted for the current user.
            if (ssi != sampleMode) {
                build = true;
                if (currentUser)
                    getApp().getPrefs().setSampleImages(ssi);
            }

            // scheduleSampleItems reuses sampleItems when it exists, so a second decision for
            // sample mode does not build the list again.
            sampleMode = ssi;
            if (sampleMode)
                scheduleSampleItems();

            updateTitle();
        }

        // onItemsChanged always runs, even while some loads are pending, so partial results reach
        // the screen.
        onItemsChanged(build);
    }

    /**
     * Optionally rebuilds visual items, then updates the load-more footer, queues images and
     * refreshes everything else. The order matters because refreshAll derives the visible items
     * from the visual ones.
     */
    private void onItemsChanged(boolean build) {
        if (build)
            buildItemsVisual();

        updateLoadMore();
        scheduleImages();
        refreshAll();
    }

    /**
     * buildItemsVisible may rebuild holders. Progress, menu, error pane, upload status and hints
     * are then updated against the new visible list.
     */
    final void refreshAll() {
        buildItemsVisible();
        updateProgressIndicator();
        getAppActivity().supportInvalidateOptionsMenu();
        updatePaneError();
        scheduleUploadStatus(true);
        hintsHelper.requestShow();
    }

    /**
     * Lighter refresh used after task state changes. It leaves items alone and does nothing while
     * the fragment is not activated.
     */
    final void refreshIfActivated() {
        if (isActivated()) {
            updateProgressIndicator();
            updatePaneError();
            getAppActivity().supportInvalidateOptionsMenu();
            hintsHelper.requestShow();
        }
    }

    /**
     * Any of these five requests counts as modal. While one runs, menus, the scene menu, rename
     * and remove are refused, and the error pane stays hidden.
     */
    final boolean hasModalTask() {
        return editSceneTask != null
                || removeChannelTask != null
                || renameChannelTask != null
                || channelPermsTask != null
                || addSceneTask != null;
    }

    /**
     * Chooses between a blocking progress message and only the swipe-refresh spinner. Modal tasks
     * win in the order edit, remove, rename, add. Otherwise a blocking message appears only when
     * nothing is visible yet and loads or images are pending, and background loading with items on
     * screen just shows the spinner.
     */
    final void updateProgressIndicator() {
        int messageId = 0;
        boolean timeoutPerms = false;

        // The edit task shows the progress_canceling_upload text.
        if (editSceneTask != null) {
            messageId = R.string.progress_canceling_upload;
            timeoutPerms = false;
        } else if (removeChannelTask != null) {
            messageId = R.string.progress_deleting_channel;
            timeoutPerms = false;
        } else if (renameChannelTask != null) {
            messageId = R.string.progress_renaming_channel;
            timeoutPerms = false;
        } else if (addSceneTask != null) {
            messageId = R.string.progress_loading_data;
            timeoutPerms = false;
        } else {
            final boolean loading = isLoadingItems();

            // The image check is message-based, so a queued MSG_LOAD_IMAGES alone keeps the
            // loading message up while the list is empty.
            if (CommonUtils.isEmpty(visibleItems)
                    && (loading || scheduleImagesCheck(false, true))
                    ) {
                messageId = R.string.progress_loading_data;
                timeoutPerms = false;
            } else if (channelPermsTask != null) {
                messageId = 0;
                timeoutPerms = true;
            } else if (loading) {
                messageId = 0;
                timeoutPerms = true;
            }
        }

        // A zero message id means no blocking message: progress is hidden and hints may appear.
        if (messageId > 0) {
            String s = getString(messageId);
            setProgressMessage(s, true);
        } else {
            hideProgress();
            hintsHelper.requestShow();
        }

        // The progress drawer is closed without animation whenever only the spinner should show.
        if (timeoutPerms) {
            Handler h = getHandler();
            h.removeMessages(MSG_LOAD_PERMS_TIMEOUT);
            h.removeMessages(MSG_LOAD_PERMS);

            if (progress.isOpen())
                progress.hideDrawer(false);
        }

        // The swipe-refresh spinner follows timeoutPerms exactly, so it is off whenever a blocking
        // message is shown.
        contentView.setRefreshing(timeoutPerms);
    }

    /**
     * A literal title (user name, channel title or search query) takes precedence over a string
     * resource. resID stays 0 when no case assigns one, for example a common stream other than the
     * three listed.
     */
    private void updateTitle() {
        int resID = 0;
        String title = null;

        if (params != null) {
            switch (params.mode) {
                case USER: {
                    if (currentUser) {
                        // The current user's list shows the sample title while in sample mode and
                        // the own-scenes title otherwise.
                        if (sampleMode)
                            resID = R.string.stream_sample_title;
                        else if (currentUser)
                            resID = R.string.stream_own_title_v2;
                    } else
                        title = params.user.mTitle;

                    break;
                }

                case STREAM_COMMON: {
                    switch (params.stream) {
                        case INTERESTING:
                            resID = R.string.stream_interesting_title;
                            break;

                        case HOT_THIS_WEEK:
                            resID = R.string.stream_hotthisweek_title;
                            break;

                        case HOT_TODAY:
                            resID = R.string.stream_hottoday_title;
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case USER_TOUCHES: {
                    resID = ownUser ? R.string.stream_touches_own_title : R.string.stream_touches_user_title;
                    break;
                }

                case CHANNEL: {
                    title = params.channel.mBrief.mTitle;
                    break;
                }
                case CHANNEL_TOP_VIDEOS: {
                    resID = R.string.stream_topvideos_title;
                    break;
                }
                case SEARCH: {
                    title = CommonUtils.emptyIfNull(params.query);
                    break;
                }
                case USER_VIDEOS: {
                    if (ownUser) {
                        resID = R.string.stream_ownvideos_title;
                    } else {
                        title = params.user.mTitle;
                    }
                    break;
                }
            }
        }

        // setTitle is used when a literal string was chosen, otherwise the resource id.
        if (title != null)
            actionBar.setTitle(title);
        else
            actionBar.setTitleRes(resID);
    }

    /**
     * Shows the error pane only when the list is empty and every load that matters has completed.
     * It then picks the message, the error style and the button. Any reason to wait, such as a
     * modal task, loading, pending images, running animations or missing completions, keeps the
     * pane hidden.
     */
    private void updatePaneError() {
        boolean toShow;
        int messageId = 0;
        boolean retryVis = false;
        int retryId = R.string.retry;
        TLRequestCompletion errorCode = null;

        // Without params there is nothing to report.
        if (params == null) {
            toShow = false;
        } else if (!CommonUtils.isEmpty(visibleItems)) {
            toShow = false;
        } else if (hasModalTask()) {
            toShow = false;
        } else if (isLoadingItems()) {
            toShow = false;
        } else if (scheduleImagesCheck(false, true)) {
            toShow = false;
        } else if (isItemAnimating()) {
            toShow = false;
        } else if (remoteCompletion == null
                || (sampleMode && sampleCompletion == null)
                ) {
            // Remote must have completed, and so must samples when in sample mode.
            toShow = false;
        } else if (currentUser && localCompletion == null) {
            toShow = false;
        } else {
            toShow = true;

            TLALogger.debug("FragmentUserScenes::updatePaneError: toshow: mode=" + params.mode
                    + " rc=" + remoteCompletion
                    + " ssi=" + sampleMode
                    + " sc=" + sampleCompletion
                    + " cu=" + currentUser
                    + " lc=" + localCompletion
            );

            // Foreign users, channels, streams and search: a remote failure shows that error with
            // Retry. A successful empty load shows the empty-list text for the mode.
            if (!currentUser) {
                //
                // foreign user (works for search as well)
                //
                if (remoteCompletion != TLRequestCompletion.SUCCESS) {
                    errorCode = remoteCompletion;
                    messageId = 0;
                    retryVis = true;
                    retryId = R.string.retry;
                } else if (params.mode == Params.Mode.SEARCH) {
                    errorCode = null;
                    messageId = R.string.stream_empty_search_generic;
                    retryVis = false;
                    retryId = 0;
                } else if (params.mode == Params.Mode.CHANNEL) {
                    // An empty channel shows the stream_empty text with a button labelled
                    // add_last_scene. retryVis stays false, but the button is still visible
                    // because retryId is above zero.
                    errorCode = null;
                    messageId = R.string.stream_empty;
                    retryVis = false;
                    retryId = R.string.add_last_scene;
                } else if (params.mode == Params.Mode.USER_TOUCHES) {
                    errorCode = null;
                    messageId = R.string.stream_empty_touches;
                    retryVis = false;
                    retryId = 0;
                } else if (params.mode == Params.Mode.CHANNEL_TOP_VIDEOS) {
                    errorCode = null;
                    messageId = R.string.stream_empty_videos;
                    retryVis = false;
                    retryId = 0;
                } else if (params.mode == Params.Mode.USER_VIDEOS) {
                    errorCode = null;
                    messageId = R.string.stream_empty_videos;
                    retryVis = false;
                    retryId = 0;
                } else {
                    errorCode = null;
                    messageId = R.string.stream_empty;
                    retryVis = false;
                    retryId = 0;
                }
            } else {
                //
                // current user
                //
                if (!CommonUtils.isEmpty(visualItems)) {
                    // Visual items exist but none is visible, so the thumbnail results decide. A
                    // network error on any item wins over API or parse errors. Example:
                    // loadCompletion values ERROR_API then ERROR_NETWORK end with ERROR_NETWORK
                    // and the network message.
                    TLRequestCompletion errorNetwork = null;
                    boolean onError = false;

                    for (SceneItem item : (ArrayList<SceneItem>) visualItems) {
                        if (item.loadCompletion == TLRequestCompletion.ERROR_NETWORK) {
                            errorNetwork = TLRequestCompletion.ERROR_NETWORK;
                            break;
                        }

                        if (item.loadCompletion == TLRequestCompletion.ERROR_API
                                || item.loadCompletion == TLRequestCompletion.ERROR_PARSE
                                )
                            onError = true;
                    }

                    if (errorNetwork != null) {
                        errorCode = errorNetwork;
                        messageId = 0;
                        retryVis = true;
                        retryId = R.string.retry;
                    } else if (onError) {
                        errorCode = TLRequestCompletion.ERROR_API;
                        messageId = 0;
                        retryVis = true;
                        retryId = R.string.retry;
                    } else {
                        errorCode = null;
                        messageId = 0;
                        retryVis = true;
                        retryId = R.string.retry;
                    }
                } else if (sampleMode) {
                    // Sample mode with nothing visible reports ERROR_API when the sample load
                    // itself succeeded, so the service-unavailable text appears.
                    errorCode = sampleCompletion != TLRequestCompletion.SUCCESS
                            ? sampleCompletion
                            : TLRequestCompletion.ERROR_API;
                    messageId = 0;
                    retryVis = true;
                    retryId = R.string.retry;
                } else {
                    // Otherwise the remote completion is reported. SUCCESS maps to no specific
                    // message and falls back to error_internal below.
                    errorCode = remoteCompletion;
                    messageId = 0;
                    retryVis = true;
                    retryId = R.string.retry;
                }
            }

            TLALogger.debug("FragmentUserScenes::updatePaneError: toshow: code=" + errorCode
                    + " mode=" + params.mode
                    + " rc=" + remoteCompletion
                    + " ssi=" + sampleMode
                    + " sc=" + sampleCompletion
                    + " cu=" + currentUser
                    + " lc=" + localCompletion
            );

            // Network and service codes override any message chosen above.
            if (errorCode == TLRequestCompletion.ERROR_NETWORK) {
                messageId = R.string.error_network;
            } else if (errorCode == TLRequestCompletion.ERROR_API
                    || errorCode == TLRequestCompletion.ERROR_PARSE
                    ) {
                messageId = R.string.error_service_unavailable;
            }
        }

        if (!toShow) {
            paneError.getErrorPane().setVisibility(View.GONE);
        } else {
            // Every shown pane carries some text: zero falls back to error_internal.
            if (messageId <= 0)
                messageId = R.string.error_internal;

            paneError.getErrorTextView().setText(messageId);
            paneError.setErrorStyle(retryVis);
            final Button b = paneError.getRetryButton();
            // The string id is also stored in the button's click_action tag, so whatever handles
            // the click can tell Retry from add-last-scene.
            if (retryId > 0) {
                b.setText(retryId);
                b.setTag(R.id.click_action, Integer.valueOf(retryId));
                b.setVisibility(View.VISIBLE);
            } else {
                b.setVisibility(View.GONE);
            }
            paneError.getErrorPane().setVisibility(View.VISIBLE);
        }
    }

    /**
     * A queued local-load message counts as loading, but a queued remote message does not. The
     * delayed 15-minute remote refresh therefore never keeps a spinner or the error pane waiting.
     */
    final boolean isLoadingItems() {
        return remoteTask != null
                || localTask != null
                || handler != null && handler.hasMessages(MSG_LOAD_ITEMS_LOCAL)
                || sampleTask != null;
    }

    /**
     * Stores a complete response even when its payload is unchanged, and returns true only when
     * the payload differs. On a change, remoteSeenUuids is pruned to uuids still present in the
     * list and saved when it shrank or the list has unknown uuids.
     */
    private boolean setRemoteItems(Response _r) {
        boolean result = false;

        Response r = Response.castTo(
                TLApiRequestGetSceneStreamBase.Response.class,
                _r
        );

        // Incomplete responses, including a failed load, leave remoteItems as it was, so earlier
        // data stays on screen.
        if (Response.isComplete(r)) {
            final boolean contentChanged = !Response.samePayload(remoteItems, r);
            remoteItems = r;

            if (contentChanged) {
                // Example: seen {a,b,c} and a new list [a,b,d] give nsu {a,b}. d is not in the
                // seen set and c is left over, so the set becomes {a,b} and is written to
                // preferences.
                if (remoteSeenUuids != null) {
                    HashSet osu = new HashSet(remoteSeenUuids);
                    HashSet nsu = new HashSet(remoteSeenUuids.size());
                    boolean ns = false;
                    for (TLObjectGeneric obj : (ArrayList<TLObjectGeneric>) ((TLApiRequestGetSceneStreamBase.Response) remoteItems.payload).mList) {
                        final TLObjectBrief brief = obj.getBrief();
                        if (osu.remove(brief.mUuid))
                            nsu.add(brief.mUuid);
                        else
                            ns = true;
                    }

                    // Leftover uuids belong to scenes no longer listed, which also counts as a
                    // change.
                    if (!osu.isEmpty())
                        ns = true;

                    if (ns) {
                        remoteSeenUuids = nsu;
                        result = true;
                    }
                }

                if (result)
                    writeSeenSets();

                // From here on result means "content changed", whether or not the seen set was
                // saved.
                result = true;
            } else
                TLALogger.debug("FragmentUserScenes::setItemsRemote: no change");

        } else
            TLALogger.debug("FragmentUserScenes::setItemsRemote: no data");

        return result;
    }

    /**
     * Same contract as setRemoteItems, keyed by local uuids. On a change, localSeenUuids is pruned
     * to local uuids still listed. localPendingUuids keeps only uuids still listed that are also
     * in localSeenUuids.
     */
    private boolean setLocalItems(Response _r) {
        boolean result = false;

        Response r = Response.castTo(
                TLApiRequestGetSceneStreamBase.Response.class,
                _r
        );

        if (Response.isComplete(r)) {
            final boolean contentChanged = !Response.samePayload(localItems, r);
            localItems = r;

            if (contentChanged) {
                TLALogger.debug("FragmentUserScenes::setItemsLocal: cnt=" + ((TLApiRequestGetSceneStreamBase.Response) localItems.payload).mList.size());
                boolean save = false;

                // Pruning works as in setRemoteItems, but over mUuidLocal.
                if (localSeenUuids != null) {
                    HashSet osu = new HashSet(localSeenUuids);
                    HashSet nsu = new HashSet(localSeenUuids.size());
                    boolean ns = false;

                    for (TLObjectGeneric obj : (ArrayList<TLObjectGeneric>) ((TLApiRequestGetSceneStreamBase.Response) localItems.payload).mList) {
                        final TLObjectBrief b = obj.getBrief();
                        if (osu.remove(b.mUuidLocal))
                            nsu.add(b.mUuidLocal);
                        else
                            ns = true;
                    }

                    if (!osu.isEmpty())
                        ns = true;

                    if (ns) {
                        localSeenUuids = nsu;
                        save = true;
                    }
                }

                // Example: pending {x,y}, list [x,z] and seen {x} give nsu {x}. z was never
                // pending and y is left over, so pending becomes {x} and both sets are saved.
                if (localPendingUuids != null) {
                    HashSet osu = new HashSet(localPendingUuids);
                    HashSet nsu = new HashSet(localPendingUuids.size());

                    for (TLObjectGeneric obj : (ArrayList<TLObjectGeneric>) ((TLApiRequestGetSceneStreamBase.Response) localItems.payload).mList) {
                        final TLObjectBrief b = obj.getBrief();
                        if (osu.remove(b.mUuidLocal)) {
                            if (localSeenUuids.contains(b.mUuidLocal))
                                nsu.add(b.mUuidLocal);
                            else
                                result = true;
                        } else
                            result = true;
                    }

                    if (!osu.isEmpty())
                        result = true;

                    if (result) {
                        localPendingUuids = nsu;
                        save = true;
                    }
                }

                if (save)
                    writeSeenSets();

                // result is forced true because the content changed, whatever the pruning above
                // decided.
                result = true;
            } else
                TLALogger.debug("FragmentUserScenes::setItemsLocal: no change");

        } else
            TLALogger.debug("FragmentUserScenes::setItemsLocal: no data");

        return result;
    }

    /**
     * Like setRemoteItems without any seen bookkeeping: a complete response is stored, and true is
     * returned only when its payload differs.
     */
    private boolean setSampleItems(Response _r) {
        boolean result = false;

        Response r = Response.castTo(
                TLApiRequestGetSceneStreamBase.Response.class,
                _r
        );

        if (Response.isComplete(r)) {
            final boolean contentChanged = !Response.samePayload(sampleItems, r);
            sampleItems = r;

            if (contentChanged)
                result = true;
            else
                TLALogger.debug("FragmentUserScenes::setItemsSample: no change");
        } else
            TLALogger.debug("FragmentUserScenes::setItemsSample: no data");

        return result;
    }

    /**
     * Rebuilds the list of visual items from the remote, local or sample data.
     */
    final void buildItemsVisual() {
        if (params == null) {
            TLALogger.debug("FragmentUserScenes::buildItemsVisual: no params");
            return;
        }

        // For the current user the build waits while reloadContent is running and while a remote
        // request is in flight without complete remote data. The merged list is therefore built
        // from both sources rather than from the local list alone.
        if (currentUser) {
            if (reloadDepth > 0)
                return;

            if (remoteTask != null && !Response.isComplete(remoteItems)) {
                TLALogger.debug("FragmentUserScenes::buildItemsVisual: will wait for remote items loaded");
                return;
            }
        }

        final ListItemVisualBuilder b = new ListItemVisualBuilder();
        b.build();
        // Change bits set by ListItemVisualBuilder: 1 item added, 2 item removed, 4 item moved, 8
        // item object changed. Example: hex 5 means an item was added and another shifted
        // position.
        final int ch = b.changeFlags;
        TLALogger.debug("FragmentUserScenes::buildItemsVisual: cnt=" + visualItems.size() + " change=" + Integer.toHexString(ch));

        if (ch == 0)
            TLALogger.debug("FragmentUserScenes::buildItemsVisual: no change detected");
    }

    /**
     * Based on the state of visual items, choose the ones to present right now
     * to the user.
     */
    final void buildItemsVisible() {
        TLALogger.debug("FragmentUserScenes::buildItemsVisible: ");

        final VisibleItemsBuilder b = new VisibleItemsBuilder();
        b.build();
        TLALogger.debug("FragmentUserScenes::buildItemsVisible: cnt=" + visibleItems.size()
                + " ch=" + Integer.toHexString(b.changeFlags)
        );

        // VisibleItemsBuilder uses the same bit meanings. Any nonzero value rebuilds holders with
        // animation requested.
        if (b.changeFlags == 0)
            TLALogger.debug("FragmentUserScenes::buildItemsVisible: no change detected");
        else
            buildItemViews(true);
    }

    /**
     * Coalesces requests: at most one MSG_BUILD_VIEWS is queued.
     */
    final void scheduleItemViews() {
        final Handler h = getHandler();
        if (!h.hasMessages(MSG_BUILD_VIEWS))
            h.sendEmptyMessage(MSG_BUILD_VIEWS);
    }

    /**
     * Runs a queued build now, and only if one is queued. onStop and onPause call it so pending
     * changes reach the views before the fragment stops.
     */
    private void flushItemViews() {
        if (getHandler().hasMessages(MSG_BUILD_VIEWS))
            buildItemViews(false);
    }

    /**
     * Create and position views based on visible item list.
     */
    private void buildItemViews(boolean animate) {
        TLALogger.debug("FragmentUserScenes::buildItemViews: a=" + animate + " ready=" + ready);

        // Without a ready view or with a zero-sized content area the build is skipped, and any
        // queued MSG_BUILD_VIEWS stays queued.
        if (!ready) return;

        final View titled = getTitledContent();
        if (Math.min(titled.getWidth(), titled.getHeight()) <= 0)
            return;

        // This build covers any queued one.
        getHandler().removeMessages(MSG_BUILD_VIEWS);

        final BuilderItemViews b = new BuilderItemViews();
        b.animate = DEBUG ? animate : false;
        b.build();

        // Load-more, images and upload status are updated after holders have their new bounds,
        // because upload handling scrolls by item bounds and looks holders up in the list.
        updateLoadMore();
        scheduleImages();
        scheduleUploadStatus(true);
        hintsHelper.requestShow();
    }

    /**
     * True while the list reports any item animation running. Images, upload status and the error
     * pane wait on it.
     */
    final boolean isItemAnimating() {
        final ViewListScenes ns = getListView();
        return ns != null ? ns.getItemAnimationRunningCount() > 0 : false;
    }

    /**
     * Reports pending image work. With messageBased, a queued MSG_LOAD_IMAGES counts. Otherwise,
     * or when none is queued, any item with an image request counts, and with all=true only
     * requests whose item has no loadCompletion yet count.
     */
    private boolean scheduleImagesCheck(boolean all, boolean messageBased) {
        boolean res;
        if (messageBased && handler != null && handler.hasMessages(MSG_LOAD_IMAGES)) {
            res = true;
        } else if (!CommonUtils.isEmpty(visualItems)) {
            res = false;
            for (SceneItem item : (ArrayList<SceneItem>) visualItems) {
                if (item.imageTask != null)
                    if (!all || item.loadCompletion == null) {
                        res = true;
                        break;
                    }
            }

        } else {
            res = false;
        }

        return res;
    }

    /**
     * Always goes through the debounced message path.
     */
    final void scheduleImages() {
        postImageLoad(true);
    }

    /**
     * onlyVisible or a view that is not ready queues the 100 ms message. Otherwise the queued
     * message is dropped and the pass runs now. reloadContent passes its asap flag here, so
     * reloadContent(false) with a ready view loads images immediately.
     */
    private void postImageLoad(boolean onlyVisible) {
        final Handler h = getHandler();
        if (onlyVisible || !ready) {
            if (!h.hasMessages(MSG_LOAD_IMAGES)) {
                h.sendEmptyMessageDelayed(MSG_LOAD_IMAGES, IMAGE_LOAD_DELAY);
            }
        } else {
            h.removeMessages(MSG_LOAD_IMAGES);
            doScheduleImages();
        }
    }

    /**
     * Requests thumbnails only in USER mode, only for items not yet marked DONTCARE, and only when
     * no image request is pending and no animation runs. VisibleItemsBuilder reveals such unseen
     * items once they have an image. Apart from the no-params and not-activated cases, refreshAll
     * runs at the end.
     */
    final void doScheduleImages() {
        TLALogger.debug("FragmentUserScenes::doScheduleGettingImages:");
        boolean toRestart;

        if (params == null) {
            TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: no parameters");
            toRestart = false;
        } else if (!isActivated()) {
            TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: not activated");
            toRestart = false;
        } else if (params.mode != Params.Mode.USER) {
            TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: not in user mode");
            // Other modes request no thumbnails in this pass but still refresh.
            toRestart = true;
        } else if (CommonUtils.isEmpty(visualItems)) {
            TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: no visual items");
            toRestart = true;
        } else {
            if (isLoadingItems())
                TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: "
                                + "items being loaded now - "
                                + "however will continue"
                );

            // One batch at a time: while any image request is still pending, no new ones are
            // started.
            if (scheduleImagesCheck(false, false)) {
                TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: loading images in progress");
                toRestart = true;
            } else if (isItemAnimating()) {
                TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: animation is still running");
                toRestart = true;
            } else {
                // Walks from the last item to the first and asks for the first TLThumbnailSize
                // constant. Items that already have a loadCompletion are skipped, so failed loads
                // are not retried here.
                for (int i = visualItems.size() - 1; i >= 0; i--) {
                    SceneItem item = (SceneItem) visualItems.get(i);
                    if (item.seen == Seen.DONTCARE)
                        continue;
                    if (item.loadCompletion != null)
                        continue;
                    loadThumbnail(item, TLThumbnailSize.values()[0], true);
                }

                toRestart = true;
            }
        }

        TLALogger.debug("FragmentUserScenes::doScheduleGettingImages: close to exit");
        if (toRestart)
            refreshAll();
    }

    /**
     * Starts a thumbnail load. An immediate result goes into the item at once. A null request
     * means no callback will follow, so the requested size is recorded and, when toRestart is set,
     * the completion is derived from whether an image arrived.
     */
    private void loadThumbnail(SceneItem item, TLThumbnailSize size, boolean toRestart) {
        final LoadResult r = new SceneImageLoader(
                getApp(),
                item.object,
                sampleMode,
                size,
                true,
                !toRestart,
                new SceneThumbnailCallback(this, item, size, toRestart)
        )
                .startLoading();
        // setThumbnail ignores incomplete responses, so an asynchronous load leaves image null
        // until its callback supplies one.
        item.setThumbnail(r.response, size);
        item.imageTask = r.request;
        if (item.imageTask == null) {
            item.sizeRequested = size;
            if (toRestart)
                item.loadCompletion = item.image != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
        }
    }

    /**
     * Hands a pending thumbnail to the item's holder when one is on screen. takeThumbnail clears
     * the item's copy, so each bitmap is passed on once.
     */
    private void updateSeenItem(SceneItem item) {
        if (item != null) {
            ViewListScenes.SceneHolder sv = findSceneView(item.object.getBrief());
            if (sv != null) {
                Pair<Bitmap, String> p = item.takeThumbnail();
                if (p != null)
                    sv.setBitmap(p.first, p.second, item.sizeRequested, false);
            }
        }
    }

    final boolean isUploadScheduled() {
        return getHandler().hasMessages(MSG_LOAD_UPLOAD_STATUS);
    }

    /**
     * asap=true queues MSG_LOAD_UPLOAD_STATUS when none is queued. asap=false runs the check now.
     */
    final void scheduleUploadStatus(boolean asap) {
        if (!asap)
            doScheduleUploadStatus();
        else {
            final Handler h = getHandler();
            if (!h.hasMessages(MSG_LOAD_UPLOAD_STATUS)) {
                h.sendEmptyMessage(MSG_LOAD_UPLOAD_STATUS);
            }
        }
    }

    /**
     * For the current user, queries upload data for each visible TLScene item not already queried,
     * once no animation or image work is pending. Synchronous results that differ are applied, and
     * a newly succeeded upload triggers restartLoading.
     */
    final void doScheduleUploadStatus() {
        TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus:");

        getHandler().removeMessages(MSG_LOAD_UPLOAD_STATUS);

        // Each guard only logs and skips the query. hintsHelper.requestShow still runs at the end.
        if (!currentUser)
            TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus: not in current user mode");
        else if (!isActivated())
            TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus: not activated");
        else if (CommonUtils.isEmpty(visibleItems))
            TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus: no items");
        else if (isItemAnimating())
            TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus: animation is still running");
        else if (scheduleImagesCheck(false, true)) {
            TLALogger.debug("FragmentUserScenes::doScheduleGettingUploadStatus: images being loaded");
        } else {
            // Collects items whose synchronous result changed their upload state, to apply them
            // after the loop.
            ArrayList<SceneItem> items = new ArrayList<SceneItem>(visibleItems.size());
            for (SceneItem item : (ArrayList<SceneItem>) visibleItems) {
                if (item.uploadTask == null && !item.imageScheduled) {
                    if (item.object instanceof TLScene) {
                        LoadResult p = getApp().getDataProvider().getSettingsStore().getUpstreamSceneUploadData(params.user, item.object.getBrief(), new SceneUploadStatusCallback(this, item));
                        if (item.setUploadStatus(p.response))
                            items.add(item);
                        item.uploadTask = p.request;
                        // imageScheduled marks that upload data was requested for this item. The
                        // item is skipped in later passes until cancelUploadStatus clears the
                        // flag.
                        item.imageScheduled = true;
                    }
                }
            }

            // applyUploadStatus returns true only when an upload newly reached SUCCEEDED. Then
            // both lists are reloaded so the uploaded scene shows up from the server side.
            if (!CommonUtils.isEmpty(items)) {
                boolean restart = false;
                for (SceneItem item : items) {
                    if (updateUploadStatus(item))
                        restart = true;
                }
                if (restart)
                    restartLoading();
            }
        }

        hintsHelper.requestShow();
    }

    /**
     * Queues a local reload, releases the provider's user scenes, and queues a remote reload. Both
     * loads run later from the Handler.
     */
    final void restartLoading() {
        scheduleLocalItems(true);
        getApp().getDataProvider().releaseUserScenes();
        scheduleRemoteItems(true, false);
    }

    /**
     * Applies the item's upload state to its holder, but only when the list currently has one.
     * Returns true when an upload newly succeeded.
     */
    private boolean updateUploadStatus(SceneItem item) {
        if (item != null) {
            ViewListScenes.SceneHolder sv = findSceneView(item.object.getBrief());
            if (sv != null)
                return applyUploadStatus(item, sv);
        }

        return false;
    }

    /**
     * Shows the upload state on a holder and records it as seen. sl is true when this upload uuid
     * was already recorded for the item, new_ns when the upload has SUCCEEDED. Nothing is done
     * when the upload was seen, succeeded and is already marked pending.
     */
    private boolean applyUploadStatus(SceneItem item, ViewListScenes.SceneHolder v) {
        boolean result = false;

        if (item != null && v != null) {
            SceneUploadInfo si = (SceneUploadInfo) Response.payloadOf(item.uploadState);

            String su = null;
            boolean sl = false;
            boolean new_ns = false;
            boolean change = false;

            // Upload info with an empty uuid counts as no info, and the holder is then given null.
            if (si != null) {
                if (TextUtils.isEmpty(si.uuid))
                    si = null;
                else {
                    su = si.uuid;
                    sl = CommonUtils.equalsNullSafe(su, item.seenLocalUuid);
                    new_ns = si.state == SceneUploadState.SUCCEEDED;
                }
            }

            // The holder's flag is !sl, so it is set only for an upload the item has not recorded
            // yet.
            if (!sl || !new_ns || !item.seenPending) {
                v.setUploadData(si, !sl, true);

                if (si != null) {
                    boolean save = false;
                    // A newly seen upload uuid is remembered on the item and in localSeenUuids,
                    // and its pending state is reset.
                    if (!sl) {
                        item.seenLocalUuid = su;
                        item.seenPending = false;
                        if (localSeenUuids != null)
                            if (localSeenUuids.add(su)) save = true;
                    }

                    // A succeeded upload is marked pending in memory and in localPendingUuids, and
                    // the holder is shown as uploaded. This is the only path that returns true.
                    if (new_ns) {
                        item.seenPending = true;
                        if (localPendingUuids != null)
                            if (localPendingUuids.add(su)) save = true;
                        v.markUploaded();
                        hintsHelper.requestShow();
                        change = true;
                    }

                    if (save) {
                        writeSeenSets();
                    }

                    // For a newly seen upload, an item only partly inside the viewport is scrolled
                    // fully into view. Example: viewport height 1000 at scrollY 200 covers
                    // 200..1200, and an item at 1100..1400 makes the list scroll to 1400-1000=400.
                    // An item at 100..300 scrolls to 100.
                    if (!sl) {
                        ViewListScenes vl = getListView();
                        final Rect sr = new Rect(0, 0, vl.getWidth(), vl.getHeight());
                        sr.offset(0, vl.getScrollY());

                        // Items entirely outside or entirely inside the viewport cause no scroll.
                        boolean scroll = Rect.intersects(sr, item.bounds);
                        if (scroll) scroll = !sr.contains(item.bounds);
                        if (scroll) {
                            vl.smoothScrollTo(0, item.bounds.top < sr.top ? item.bounds.top
                                    : item.bounds.bottom - sr.height());
                        }
                    }
                }
            }

            result = change;
        }

        return result;
    }

    /**
     * The Handler is created on first use. stopAllTasks clears its queue but keeps the instance.
     */
    final Handler getHandler() {
        if (handler == null)
            handler = new ScenesMessageHandler(this);
        return handler;
    }

    /**
     * Captures item count, list width and scroll offset for later restore. Returns null when not
     * ready, with no visible items, without a list view, or when any of the three values is not
     * positive.
     */
    private StateViewList calcStateViewList() {
        if (!ready) {
            TLALogger.debug("FragmentUserScenes::calcStateViewList: not ready yet");
            return null;
        }

        StateViewList sl = new StateViewList();

        if (CommonUtils.isEmpty(visibleItems)) {
            TLALogger.debug("FragmentUserScenes::calcStateViewList: no items visible");
            return null;
        }
        sl.itemCount = visibleItems.size();

        final ViewListScenes vl = getListView();
        if (vl == null) {
            TLALogger.debug("FragmentUserScenes::calcStateViewList: no list view");
            return null;
        }
        sl.width = vl.getWidth();
        sl.scrollY = vl.getScrollY();

        // The validity check also rejects scrollY 0, so an unscrolled list saves no state.
        if (CommonUtils.acceptsAtLevel(sl, TLALogger.getLogger(), 0))
            return sl;

        TLALogger.debug("FragmentUserScenes::calcStateViewList: not a valid state: " + sl);
        return null;
    }

    /**
     * Opens the scene editor for a complete result: a brief with a local uuid edits that local
     * scene, any other brief edits the remote scene. The local list is reloaded afterwards
     * whatever the result.
     */
    private void handleEditScene(Response res) {
        Response sResponse = Response.castTo(TLObjectBrief.class, res);
        if (!Response.isComplete(res)) {
            TLALogger.debug("FragmentUserScenes::handleEditScene: no payload");
        } else
            EditSceneActivity.start(
                    this,
                    ((TLObjectBrief) sResponse.payload).hasLocalUuid()
                            ? FragmentEditScene.Params.ofEdit(((TLObjectBrief) sResponse.payload).mUuidLocal)
                            : FragmentEditScene.Params.ofRemoteScene((TLObjectBrief) sResponse.payload),
                    null
            );

        scheduleLocalItems(false);
    }

    /**
     * Handles the per-scene local menu. Returns true for every handled or refused case, including
     * inactive fragment, running modal task and missing scene data, and false only for ids it does
     * not know.
     */
    private boolean handleSceneMenuItem(MenuItem mi, TLObjectBrief data) {
        boolean result = false;

        int mid = mi != null ? mi.getItemId() : 0;

        TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: id=" + Integer.toHexString(mid));

        if (!isActivated()) {
            TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: id=" + Integer.toHexString(mid)
                    + " - not activated"
            );
            result = true;
        } else if (hasModalTask()) {
            TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: id=" + Integer.toHexString(mid)
                    + " - modal task is executing"
            );
            result = true;
        } else if (mid == R.id.menuitem_scene_local_retry) {
            TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: id=" + Integer.toHexString(mid)
                    + " - to resume scene"
            );
            if (data == null) {
                TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: to resume scene - no scene");
                result = true;
            } else {
                // Retry resumes the upstream scene in the settings store. The list updates later
                // through the normal loads.
                getApp().getDataProvider().getSettingsStore().resumeUpstreamScene(data);
                result = true;
            }

        } else if (mid == R.id.menuitem_scene_local_delete) {
            TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: id=" + Integer.toHexString(mid)
                    + " - to remove scene"
            );
            if (data == null) {
                TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: to remove scene - no scene");
                result = true;
            } else {
                // Delete removes the upstream scene and reloads local items at once, so the scene
                // leaves the list.
                getApp().getDataProvider().getSettingsStore().removeUpstreamScene(data);
                scheduleLocalItems(false);
                result = true;
            }

        } else if (mid == R.id.menuitem_scene_local_edit) {
            TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: id=" + Integer.toHexString(mid)
                    + " - to edit scene");
            if (data == null) {
                TLALogger.debug("FragmentUserScenes::handleSceneMenuItemSelected: to edit scene - no scene");
                result = true;
            } else {
                // Edit stores the request as editSceneTask, a modal task, so progress shows and
                // other actions are refused. A null request means the result is already in hand
                // and is handled directly.
                LoadResult r = getApp().getDataProvider().getSettingsStore().editUpstreamScene(data, new SceneItemsCallback(this));
                editSceneTask = r.request;
                refreshIfActivated();
                if (editSceneTask == null) {
                    handleEditScene(r.response);
                }
                result = true;
            }

        }

        return result;
    }

    /**
     * Schedules local, remote, image and upload work. asap decides whether each one queues a
     * message or runs now.
     */
    final void reloadContent(boolean asap) {
        // Raising the depth makes buildItemsVisual skip its current-user rebuilds inside the calls
        // below. The finally block restores the depth even if a step throws.
        reloadDepth++;
        try {
            getHandler().removeMessages(MSG_UPDATE_CONTENT);

            scheduleLocalItems(asap);
            scheduleRemoteItems(asap, false);
            postImageLoad(asap);
            scheduleUploadStatus(asap);
        } finally {
            reloadDepth--;
        }

        // Only the outermost call rebuilds once at the end. A nested call, for example from a
        // synchronous callback, leaves that to its caller.
        if (reloadDepth == 0)
            onItemsChanged(true);
    }

    /**
     * Footer state: NONE in sample mode or with an empty list, LOADING while a remote request
     * runs, RETRY when the last remote load failed, earlier data is still held and that data
     * reports more pages.
     */
    private void updateLoadMore() {
        final ViewListScenes vl = getListView();
        if (vl != null) {
            ViewLoadMore.State ns = ViewLoadMore.State.NONE;

            // Example: page one loaded with mHasMore true, then the next load ends with
            // ERROR_NETWORK. remoteItems still holds page one, because failed responses are not
            // stored, so the footer shows RETRY.
            if (!sampleMode && !CommonUtils.isEmpty(visibleItems)) {
                if (remoteTask != null) {
                    ns = ViewLoadMore.State.LOADING;
                } else if (remoteCompletion != null
                        && remoteCompletion != TLRequestCompletion.SUCCESS
                        && Response.isComplete(remoteItems)
                        && !(((TLApiRequestGetSceneStreamBase.Response) remoteItems.payload).mList.isEmpty()))
                    ns = ((TLApiRequestGetSceneStreamBase.Response) remoteItems.payload).mHasMore
                            ? ViewLoadMore.State.RETRY
                            : ns;
            }

            vl.setLoadMoreState(ns);
        }
    }

    /**
     * Requests permissions once, and only for an activated fragment in CHANNEL mode. Nothing
     * starts while a request is running or permissions are already known. A synchronous answer is
     * applied at once, and the UI is refreshed in every case.
     */
    void ensureChannelPermissions() {
        if (isActivated()
                && params != null
                && params.mode == Params.Mode.CHANNEL
                ) {
            if (channelPermsTask == null) {
                if (channelPermissions == null) {
                    LoadResult r = getApp()
                            .getDataProvider()
                            .getChannelPermissions(params.channel, new ScenesUpdateCallback(this));
                    channelPermsTask = r.request;
                    if (channelPermsTask == null)
                        setPermissionsData(r.response);
                }
            }
        }

        refreshIfActivated();
    }

    /**
     * Stores the loaded permissions, or a default TLChannelPermissions when the response is
     * incomplete.
     */
    private void setPermissionsData(Response _r) {
        TLChannelPermissions p = null;

        Response r = Response.castTo(TLChannelPermissions.class, _r);
        if (Response.isComplete(r))
            p = (TLChannelPermissions) r.payload;

        // After any completion channelPermissions is non-null, so ensureChannelPermissions does
        // not ask again until setParams clears it.
        channelPermissions = p != null ? p : new TLChannelPermissions();

        TLALogger.debug("FragmentUserScenes::setPermissionsData: perm: " + channelPermissions);
    }

    /**
     * Runs and drops the removal request, if any. stopAllTasks calls this.
     */
    private void cancelRemoveChannel() {
        if (removeChannelTask != null) {
            removeChannelTask.run();
            removeChannelTask = null;
        }
    }

    /**
     * Deletes the current channel after checks for activation, params, CHANNEL mode and no modal
     * task. ask=true only shows the confirmation dialog. The request itself is sent on the
     * ask=false path, and its completion arrives in onRemovingChannelCompleted.
     */
    final void removeChannel(boolean ask) {
        TLALogger.debug("FragmentUserScenes::removeChannel: ask=" + ask);

        if (!isActivated()) {
            TLALogger.debug("FragmentUserScenes::removeChannel: not activated");
        } else if (params == null) {
            TLALogger.debug("FragmentUserScenes::removeChannel: no parameters");
        } else if (params.mode != Params.Mode.CHANNEL) {
            TLALogger.debug("FragmentUserScenes::removeChannel: not a channel");
        } else if (hasModalTask()) {
            TLALogger.debug("FragmentUserScenes::removeChannel: modal task is in progress");
        } else {
            dismissDialog();
            // The dialog's OK button goes to RemoveChannelConfirmListener, and Cancel has no
            // listener, so it only closes the dialog.
            if (ask) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_channel);
                builder.setPositiveButton(android.R.string.ok, new RemoveChannelConfirmListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog d = builder.create();
                showDialog(d);
            } else {
                // postChannel returns the request handle. A null handle means no request started,
                // which is only logged.
                removeChannelTask = getApp().getDataProvider().postChannel(params.channel, new UserScenesCompletionCallback(this));
                if (removeChannelTask == null)
                    TLALogger.debug("FragmentUserScenes::removeChannel: removeChannel failed");
            }
        }

        refreshIfActivated();
    }

    /**
     * Clears the removal task. A failure shows an error dialog. A success navigates back as if the
     * key Back had been pressed and reports a CHANNEL_REMOVED analytics event.
     */
    private void onRemovingChannelCompleted(TLRequestCompletion code) {
        TLALogger.debug("FragmentUserScenes::onRemovingChannelCompleted: code=" + code);

        removeChannelTask = null;

        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentUserScenes::onRemovingChannelCompleted: failed: code=" + code);

            dismissDialog();

            if (code == null)
                code = TLRequestCompletion.ERROR_INTERNAL;

            // Example: ERROR_PARSE maps to error_service_unavailable. A null or unlisted code maps
            // to error_channel_delete_failed.
            int messageId = 0;

            switch (code) {
                case ERROR_NETWORK: {
                    messageId = R.string.error_network;
                    break;
                }
                case ERROR_API:
                case ERROR_PARSE: {
                    messageId = R.string.error_service_unavailable;
                    break;
                }
            }

            if (messageId <= 0)
                messageId = R.string.error_channel_delete_failed;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_channel);
            builder.setMessage(messageId);
            builder.setPositiveButton(android.R.string.ok, null);
            showDialog(builder.create());

        } else {
            if (params != null)
                TLALogger.debug("FragmentUserScenes::onRemovingChannelCompleted: succeeded with channel:" + CommonUtils.describe(params.channel));

            // Success leaves the fragment, because the channel it showed no longer exists.
            getAppActivity().getNavigator().goBack(FragmentNavigator.GoBackSource.KEY_BACK,
                    null, null);

            // The event carries the channel uuid and groupChannel=false, and is sent only when the
            // app has an analytics engine.
            if (params != null && params.mode == Params.Mode.CHANNEL) {
                EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
                if (analytics != null) {
                    final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                    record.event = EngineReportAnalytics.Event.CHANNEL_REMOVED;
                    record.params.put("channelId", params.channel.mBrief.mUuid);
                    record.params.put("groupChannel", false);
                    analytics.reportRecord(record);
                }
            }
        }

        refreshIfActivated();
    }

    /**
     * Runs and drops the rename request, if any. stopAllTasks calls this.
     */
    private void cancelRename() {
        if (renameChannelTask != null) {
            renameChannelTask.run();
            renameChannelTask = null;
        }
    }

    /**
     * Renames the current channel under the same checks as removeChannel. A dialog is shown when
     * asked to, or when no title was given. Otherwise the rename request is sent, and its
     * completion arrives in onRenamingChannelCompleted.
     */
    @SuppressLint("InflateParams")
    private void renameChannel(String title, boolean ask) {
        TLALogger.debug("FragmentUserScenes::renameChannel: title[" + title + "] ask=" + ask);

        if (!isActivated()) {
            TLALogger.debug("FragmentUserScenes::renameChannel: not activated");
        } else if (params == null) {
            TLALogger.debug("FragmentUserScenes::renameChannel: no parameters");
        } else if (params.mode != Params.Mode.CHANNEL) {
            TLALogger.debug("FragmentUserScenes::renameChannel: not a channel");
        } else if (hasModalTask()) {
            TLALogger.debug("FragmentUserScenes::renameChannel: modal task is in progress");
        } else {
            dismissDialog();
            // The builder gets null listeners. After a successful showDialog the positive button
            // exists, so it is enabled only for a non-empty title and given RenameClickListener
            // directly. That replaces the dialog's default click handling for that button.
            if (ask || CommonUtils.isEmpty(title)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.rename_channel);
                builder.setMessage(R.string.enter_channel_title);
                builder.setPositiveButton(R.string.rename, null);
                builder.setNegativeButton(R.string.cancel, null);

                AlertDialog d = builder.create();

                View content = registerView(LayoutInflater.from(d.getContext())
                        .inflate(R.layout.dialog_new_channel_name, null, /* attachToRoot */false));
                d.setView(content);

                EditText editText = (EditText) content.findViewById(R.id.channel_name);
                final String oldTitle = params.channel.mBrief.mTitle;
                // The field is prefilled with the given title, or with the current channel title
                // when none was given. The cursor goes to the end of the text.
                editText.setText(CommonUtils.isEmpty(title) ? oldTitle : title);
                editText.setSelection(editText.length());

                editText.addTextChangedListener(new RenameTextWatcher(this, d));

                // The button is adjusted only when showDialog reports the dialog as shown, because
                // getButton returns null before that.
                if (showDialog(d)) {
                    boolean enabled = false;
                    enabled = editText.length() > 0;

                    d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
                    ViewUtils.setClickListenerCompat(d.getButton(AlertDialog.BUTTON_POSITIVE), new RenameClickListener(this, editText, oldTitle));
                }

            } else {
                // The method named fetchChannelByName sends the rename request. A null handle
                // means nothing started, which is only logged.
                renameChannelTask = getApp()
                        .getDataProvider()
                        .fetchChannelByName(params.channel, title, new RenameChannelCallback(this, title));
                if (renameChannelTask == null)
                    TLALogger.debug("FragmentUserScenes::renameChannel: renameChannel failed");
            }
        }

        refreshIfActivated();
    }

    /**
     * Success needs both a SUCCESS transport code and a SUCCEEDED rename response. On success the
     * title and analytics are updated. On failure an error dialog is shown, with Retry in some
     * cases.
     */
    private void onRenamingChannelCompleted(TLRequestCompletion code, TLApiRequestRenameChannel.Response response, String newTitle) {
        TLALogger.debug("FragmentUserScenes::onRenamigChannelCompleted: code=" + code + " resp:" + response
                + " title[" + newTitle + "]");

        renameChannelTask = null;

        boolean success;

        // Example: code SUCCESS with response DUPLICATE_TITLE is a failure, handled in the SUCCESS
        // case of the switch below.
        if (code == TLRequestCompletion.SUCCESS
                && response == TLApiRequestRenameChannel.Response.SUCCEEDED)
            success = true;
        else
            success = false;

        if (success) {
            if (params != null) {
                // params.channel is replaced by a TLChannel built from the old one with the new
                // title set on its brief, and updateTitle then shows the new name.
                TLChannel ch = new TLChannel(params.channel);
                ch.mBrief.mTitle = newTitle;
                params.channel = ch;
            }

            updateTitle();

            if (params != null && params.mode == Params.Mode.CHANNEL) {
                EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
                if (analytics != null) {
                    final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                    record.event = EngineReportAnalytics.Event.CHANNEL_RENAMED;
                    record.params.put("channelId", params.channel.mBrief.mUuid);
                    record.params.put("groupChannel", false);
                    analytics.reportRecord(record);
                }
            }
        } else {
            TLALogger.debug("FragmentUserScenes::onRenamigChannelCompleted: failed code=" + code + " resp:" + response
                    + " title[" + newTitle + "]");

            dismissDialog();

            if (code == null)
                code = TLRequestCompletion.ERROR_INTERNAL;

            int messageId = 0;
            String localMessage = null;
            boolean showRetry = false;
            boolean retryEnabled = true;

            // Network errors show Retry, but with retryEnabled false. API and parse errors show
            // only OK. Unknown codes show only OK.
            switch (code) {
                case ERROR_NETWORK: {
                    messageId = R.string.error_network;
                    retryEnabled = false;
                    showRetry = true;
                    break;
                }

                case ERROR_API:
                case ERROR_PARSE: {
                    messageId = R.string.error_service_unavailable;
                    retryEnabled = false;
                    showRetry = false;
                    break;
                }

                // With a SUCCESS transport code, invalid and duplicate titles get a message that
                // includes the title, plus Retry with retryEnabled still true. TOO_FAST gets its
                // own message and no Retry.
                case SUCCESS: {
                    if (response == null) {
                        retryEnabled = false;
                        showRetry = false;
                        break;
                    }
                    switch (response) {
                        case INVALID_TITLE: {
                            localMessage = getString(R.string.error_channel_title_invalid, newTitle);
                            showRetry = true;
                            break;
                        }

                        case DUPLICATE_TITLE: {
                            localMessage = getString(R.string.error_channel_title_duplicate, newTitle);
                            showRetry = true;
                            break;
                        }

                        case TOO_FAST: {
                            messageId = R.string.error_too_fast;
                            retryEnabled = false;
                            showRetry = false;
                            break;
                        }

                        default: {
                            retryEnabled = false;
                            showRetry = false;
                            break;
                        }
                    }
                    break;
                }

                default: {
                    retryEnabled = false;
                    showRetry = false;
                    break;
                }
            }

            // Without a specific message, error_channel_delete_failed is used.
            if (localMessage == null && messageId <= 0)
                messageId = R.string.error_channel_delete_failed;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.rename_channel);

            if (localMessage != null)
                builder.setMessage(localMessage);
            else
                builder.setMessage(messageId);

            // With showRetry, the dialog gets Retry and Cancel buttons. The retry listener
            // receives the attempted title and the retryEnabled flag.
            if (!showRetry)
                builder.setPositiveButton(android.R.string.ok, null);
            else {
                builder.setPositiveButton(R.string.retry, new RenameRetryListener(this, newTitle, retryEnabled));
                builder.setNegativeButton(R.string.cancel, null);
            }

            showDialog(builder.create());
        }

        refreshIfActivated();
    }

    public boolean isSearchMode() {
        return params != null && params.mode == Params.Mode.SEARCH;
    }

    /**
     * Opens an object in the viewer. Its source type is taken from the current mode, and channel
     * or search context is passed along. Returns false when the fragment is not activated, has no
     * params, the object fails validation, or the activity shows nothing.
     */
    private boolean openObjectViewer(TLObjectGeneric obj, boolean hintGroup, String coll, View transView) {
        if (!isActivated()) {
            TLALogger.debug("FragmentUserScenes::goObjectViewer: not activated");
            return false;
        } else if (params == null) {
            TLALogger.debug("FragmentUserScenes::goObjectViewer: no parameters");
            return false;
        } else if (!CommonUtils.acceptsAtLevel(obj, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentUserScenes::goObjectViewer: invalid object: " + CommonUtils.describe(obj));
            return false;
        }

        // For STREAM_COMMON streams other than the three listed, sourceType keeps whatever
        // forObject set.
        ParamsViewerObjectGeneric vp = ParamsViewerObjectGeneric.forObject(obj, null, coll);
        switch (params.mode) {
            case USER: {
                if (currentUser)
                    vp.sourceType = sampleMode ? ObjectGenericSourceType.DEMO : ObjectGenericSourceType.OWN;
                else
                    vp.sourceType = ObjectGenericSourceType.USER;
                break;
            }

            case USER_VIDEOS: {
                if (ownUser)
                    vp.sourceType = ObjectGenericSourceType.OWN_VIDEOS;
                else
                    vp.sourceType = ObjectGenericSourceType.USER_VIDEOS;
                break;
            }

            case USER_TOUCHES: {
                if (ownUser)
                    vp.sourceType = ObjectGenericSourceType.OWN_TOUCHES;
                else
                    vp.sourceType = ObjectGenericSourceType.USER_TOUCHES;
                break;
            }

            case STREAM_COMMON: {
                switch (params.stream) {
                    case INTERESTING:
                        vp.sourceType = ObjectGenericSourceType.FEATURED;
                        break;

                    case HOT_THIS_WEEK:
                        vp.sourceType = ObjectGenericSourceType.HOT_THIS_WEEK;
                        break;

                    case HOT_TODAY:
                        vp.sourceType = ObjectGenericSourceType.HOT_TODAY;
                        break;

                    default:
                        break;
                }
                break;
            }

            // Both channel modes pass the channel and its current permissions, which may still be
            // null while loading.
            case CHANNEL:
            case CHANNEL_TOP_VIDEOS: {
                vp.sourceType = ObjectGenericSourceType.CHANNEL;
                vp.channel = params.channel;
                vp.channelPermissions = channelPermissions;
                break;
            }
            case SEARCH: {
                vp.sourceType = ObjectGenericSourceType.SEARCH;
                vp.searchArea = params.searchArea;
                break;
            }
        }
        vp.hintChannel = hintGroup;

        // The last argument is true for every source type except OWN.
        TLActivityBase.ShowType sr = ((TLActivityBase) getAppActivity()).showObjectGeneric(
                vp,
                null,
                transView,
                (vp.sourceType != ObjectGenericSourceType.OWN)
        );

        if (sr == null) {
            TLALogger.debug("FragmentUserScenes::goObjectViewer: show failed");
            return false;
        }

        TLALogger.debug("FragmentUserScenes::goObjectViewer: shown=" + sr);
        return true;
    }

    /**
     * Looks up the logged-in user's first page of scenes and opens its first TLScene in the viewer
     * with hintGroup set. When no scene is available yet but a request is pending, that request
     * becomes the modal addSceneTask.
     */
    final void scheduleAddLastScene() {
        TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel:");

        if (!isActivated())
            TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: not activated");
        else if (params == null)
            TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: no params");
        else if (params.mode != Params.Mode.CHANNEL)
            TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: not in channel");
        else if (addSceneTask != null)
            TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: task is already in progress");
        else {
            // more=false asks for the first page only.
            LoadResult r = getApp().getDataProvider().get(
                    getApp().getConnector().getBriefIfActive(false),
                    new LastSceneCallback(this),
                    false
            );

            Response response = Response.castTo(
                    TLApiRequestGetSceneStreamBase.Response.class,
                    r.response
            );
            TLScene scene = null;
            if (!Response.isComplete(response))
                TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: no data");
            else if (!((TLApiRequestGetSceneStreamBase.Response) response.payload).mList.isEmpty()) {
                // Non-scene objects such as touches or videos are skipped. The first TLScene in
                // list order is taken.
                for (TLObjectGeneric obj : (ArrayList<TLObjectGeneric>) ((TLApiRequestGetSceneStreamBase.Response) response.payload).mList) {
                    if (!(obj instanceof TLScene))
                        continue;
                    scene = (TLScene) obj;
                    break;
                }

                if (scene == null)
                    TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: no scene"
                                    + " - cnt=" + ((TLApiRequestGetSceneStreamBase.Response) response.payload).mList.size()
                    );
            } else
                TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: no scene");

            if (scene != null) {
                TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: got scene: "
                                + CommonUtils.describe(scene.mBrief)
                );
                // The scene was already available, so a still-running request is stopped before
                // the viewer opens.
                if (r.request != null)
                    r.request.run();
                openObjectViewer(scene,
                        true,
                        null,
                        null);
            } else if (r.request == null)
                TLALogger.debug("FragmentUserScenes::scheduleAddingLastSceneToChannel: completed immediately with no scene");
            else {
                // The pending request is kept as a modal task, so progress shows and other actions
                // wait until it finishes.
                addSceneTask = r.request;
                refreshIfActivated();
            }
        }
    }

    /**
     * Starts the scene editor with no external content and no transition, only when the fragment
     * is activated and has params.
     */
    final void goCreateScene() {
        TLALogger.debug("FragmentUserScenes::goCreate: ");

        if (!isActivated())
            TLALogger.debug("FragmentUserScenes::goCreate: not activated");
        else if (params == null)
            TLALogger.debug("FragmentUserScenes::goCreate: no parameters");
        else
            EditSceneActivity.start(this, (ParamsContentExternal) null, FragmentNavigator.TransitionAnimation.NONE);
    }

    /**
     * Scroll position saved across view recreation. BuilderItemViews restores it only when
     * itemCount and width match the freshly built list. A differing width, such as after rotation,
     * discards it.
     */
    static class StateViewList implements Parcelable, LevelFilter {

        public static final Parcelable.Creator CREATOR = new StateViewListCreator4();

        public int itemCount;
        public int width;
        public int scrollY;

        public StateViewList() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes itemCount, width and scrollY in that order. The Parcel constructor below reads
         * the same order and must stay in step with it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(itemCount);
            dest.writeInt(width);
            dest.writeInt(scrollY);
        }

        StateViewList(Parcel src) {
            itemCount = src.readInt();
            width = src.readInt();
            scrollY = src.readInt();
        }

        @Override
        public boolean accepts(Logger log) {
            return acceptsAtLevel(log, 0);
        }

        /**
         * The logger and level are ignored. The state is valid only when all three values are
         * positive.
         */
        @Override
        public boolean acceptsAtLevel(Logger log, int level) {
            return itemCount > 0
                    && width > 0
                    && scrollY > 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append("c:").append(itemCount).append(", ");
            sb.append("w=").append(width).append(", ");
            sb.append("s.y:").append(scrollY);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * One-shot builder that brings the list's holders in line with visibleItems. It matches
     * existing holders, lays out bounds, removes orphans, adds new holders, moves them with or
     * without animation, restores scroll, and records newly shown items as seen.
     */
    class BuilderItemViews {

        /**
         * Can be turned off inside layoutItems when the layout type changes, since recycled
         * holders have nothing to animate from.
         */
        boolean animate;
        public List items;
        public int count;
        public HashMap byBrief;
        public HashMap byLocalUuid;
        public HashMap byUuid;
        public ArrayList removedHolders;
        public int changeFlags;
        public ViewListScenes listView;
        public Point viewSize;
        public Point outerPad;
        public Point innerPad;
        public Point contentSize;
        public int hideDuration;
        public int moveDuration;
        public int moveDelay;
        public ArrayList animationOrder;
        public ArrayList newlyShown;

        private BuilderItemViews() {
        }

        public void build() {
            // With visibleItems null, items stays null and count stays 0, so no holders are added.
            if (FragmentUserScenes.this.visibleItems != null) {
                items = FragmentUserScenes.this.visibleItems;
                count = FragmentUserScenes.this.visibleItems.size();
            }

            // Indexes for matching: whole brief (looked up with a holder's brief), server uuid
            // (with mUuid) and local uuid (with mUuidLocal).
            byBrief = CommonUtils.indexBy(items, new SceneBriefMapper(this));
            byLocalUuid = CommonUtils.indexBy(items, new SceneLocalUuidMapper(this));
            byUuid = CommonUtils.indexBy(items, new SceneUuidMapper(this));
            removedHolders = new ArrayList<>();
            listView = FragmentUserScenes.this.getListView();
            viewSize = new Point(listView.getWidth(), listView.getHeight());

            // match existing views with the visible items
            int itemCount = listView.getItemCount();
            // A holder is matched by its whole brief first. If that fails and its object has a
            // local uuid, it is looked up by server uuid when it has one and by local uuid
            // otherwise. Example: a holder for local-only scene L and an item now carrying uuid U
            // and local L match through byLocalUuid.
            for (int i1 = 0; i1 < itemCount; i1++) {
                ViewListScenes.SceneHolder holder = listView.getSceneItem(i1);
                TLObjectGeneric generic = holder.getObj();
                if (generic != null) {
                    TLObjectBrief brief = generic.getBrief();
                    SceneItem item = (SceneItem) byBrief.get(brief);
                    // A fallback match sets changed, so the holder is given the item's current
                    // object further down.
                    if (item == null && brief.hasLocalUuid()) {
                        if (brief.hasUuid()) {
                            item = (SceneItem) byUuid.get(brief.mUuid);
                        } else {
                            item = (SceneItem) byLocalUuid.get(brief.mUuidLocal);
                        }
                        if (item != null) {
                            item.changed = true;
                        }
                    }
                    // Unmatched holders are removed later (bit 2). A matched item keeps its holder
                    // in item.visual only for the rest of this build.
                    if (item == null) {
                        removedHolders.add(holder);
                        changeFlags |= 2;
                    } else {
                        item.visual = holder;
                    }
                }
            }

            Resources resources = FragmentUserScenes.this.getResources();
            outerPad = new Point(resources.getDimensionPixelSize(R.dimen.screen_user_scenes_content_outer_pad_horz),
                    resources.getDimensionPixelSize(R.dimen.screen_user_scenes_content_outer_pad_vert));
            innerPad = new Point(resources.getDimensionPixelSize(R.dimen.screen_user_scenes_content_inner_pad_horz),
                    resources.getDimensionPixelSize(R.dimen.screen_user_scenes_content_inner_pad_vert));
            if (animate) {
                hideDuration = resources.getInteger(R.integer.screen_user_scenes_hide_duration);
                moveDuration = resources.getInteger(R.integer.screen_user_scenes_move_duration);
                moveDelay = resources.getInteger(R.integer.screen_user_scenes_move_delay);
            }
            // Content width is the view width minus the horizontal outer padding on both sides.
            // Example: width 1080 with padding 24 leaves 1032.
            contentSize = new Point(viewSize.x - outerPad.x * 2, 0);
            layoutItems();
            listView.setAllItemsHeight(contentSize.y, animate);
            listView.setLoadMoreRect(0, contentSize.y, viewSize.x);
            for (ViewListScenes.SceneHolder holder : (ArrayList<ViewListScenes.SceneHolder>) removedHolders) {
                holder.remove(animate, hideDuration);
            }

            // Items without a holder get one (bit 1). A new unseen item at index 0 sets bit 0x10,
            // which later scrolls to the top and drops saved scroll state.
            if (count > 0) {
                for (int i1 = 0; i1 < count; i1++) {
                    SceneItem item = (SceneItem) items.get(i1);
                    int width = item.bounds.width();
                    int height = item.bounds.height();
                    if (item.visual == null) {
                        changeFlags |= 1;
                        if (i1 == 0 && item.seen == Seen.NOT_YET) {
                            changeFlags |= 0x10;
                        }
                        int left = item.bounds.left;
                        int top = item.bounds.top;
                        // With animation, unseen items enter from outside: items with a local uuid
                        // from above the list, others from the right edge.
                        if (animate && item.seen == Seen.NOT_YET) {
                            if (item.object.getBrief().hasLocalUuid()) {
                                top = -height;
                            } else {
                                left = viewSize.x;
                            }
                        }
                        item.visual = listView.addScene(item.object, left, top, width + left, height + top);
                        item.changed = false;
                        // Placing a holder for an unseen item is what marks it DONTCARE. The item
                        // is also collected to be written into the seen sets at the end.
                        if (item.seen == Seen.NOT_YET) {
                            item.seen = Seen.DONTCARE;
                            if (newlyShown == null) {
                                newlyShown = new ArrayList<>();
                            }
                            newlyShown.add(item);
                        }
                    }
                    if (item.changed) {
                        item.visual.setObj(item.object);
                        item.changed = false;
                    }
                    // Any pending thumbnail goes to the holder, and upload state is applied to
                    // every visible item.
                    Pair<Bitmap, String> pair = item.takeThumbnail();
                    if (pair != null) {
                        item.visual.setBitmap(pair.first, pair.second, item.sizeRequested, false);
                    }
                    FragmentUserScenes.this.applyUploadStatus(item, item.visual);
                }

                boolean animating = false;
                // Without animation every holder jumps to its bounds. With animation, holders move
                // in plan order, and each holder that actually moves delays the next by moveDelay.
                // Example: with moveDelay 30, three moving holders start at 0, 30 and 60 ms.
                if (!animate) {
                    for (SceneItem item : (List<SceneItem>) items) {
                        item.visual.setBounds(item.bounds, false, 0L, 0L);
                    }
                } else {
                    prepareAnimationPlan();
                    Rect rect = new Rect(0, 0, viewSize.x, viewSize.y);
                    rect.offset(0, listView.getScrollY());
                    if ((changeFlags & 0x10) != 0) {
                        rect.top = 0;
                    }
                    int delay = 0;
                    for (SceneItem item : (ArrayList<SceneItem>) animationOrder) {
                        if (item.visual.setBounds(item.bounds, true, moveDuration, delay)) {
                            delay = moveDelay + delay;
                            animating = true;
                        }
                    }
                }

                // Item-to-holder links only live during a build. Other code finds holders through
                // findSceneView.
                for (SceneItem item : (List<SceneItem>) items) {
                    item.visual = null;
                }

                // Something new appeared at the top: the list scrolls up, and saved state and top
                // object are dropped so they do not pull the view away from it.
                if ((changeFlags & 0x10) != 0) {
                    TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: something added to the top, will not restore state");
                    listView.smoothScrollTo(0, 0);
                    FragmentUserScenes.this.savedListState = null;
                    FragmentUserScenes.this.listStateCache = null;
                    FragmentUserScenes.this.topObject = null;
                }

                // Scrolls so the matching item sits innerPad.y below the top edge, or to 0 when it
                // already lies within the title bar plus outer padding. Example: top 900 and
                // innerPad.y 16 give scrollY 884.
                if (FragmentUserScenes.this.topObject != null) {
                    TLObjectBrief brief = FragmentUserScenes.this.topObject.getBrief();
                    FragmentUserScenes.this.topObject = null;
                    if (!CommonUtils.isEmpty(FragmentUserScenes.this.visibleItems)) {
                        SceneItem found = null;
                        for (SceneItem item : (ArrayList<SceneItem>) FragmentUserScenes.this.visibleItems) {
                            if (CommonUtils.matchesItem(brief, item.object.getBrief(), 8)) {
                                found = item;
                                break;
                            }
                        }
                        if (found != null) {
                            int top = found.bounds.top;
                            int scrollY;
                            if (top <= outerPad.y + FragmentUserScenes.this.titleBarHeight) {
                                scrollY = 0;
                            } else {
                                scrollY = top - innerPad.y;
                            }
                            TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: restore as per obj scrollY="
                                    + scrollY);
                            listView.scrollTo(0, scrollY);
                            FragmentUserScenes.this.savedListState = null;
                            FragmentUserScenes.this.listStateCache = null;
                        }
                    }
                }

                // A saved state is applied only when no holder started animating, item count and
                // width match. Both states are cleared either way, so only one attempt is made.
                StateViewList state = null;
                if (animating) {
                    TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: will animate, will not restore state");
                } else if (FragmentUserScenes.this.savedListState != null) {
                    state = FragmentUserScenes.this.savedListState;
                } else if (FragmentUserScenes.this.listStateCache != null) {
                    state = FragmentUserScenes.this.listStateCache;
                }
                FragmentUserScenes.this.savedListState = null;
                FragmentUserScenes.this.listStateCache = null;
                if (state == null) {
                    TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: no state to restore");
                } else if (state.itemCount != items.size()) {
                    TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: item counts don't match: st.c=" + state.itemCount
                            + ", real.c=" + items.size());
                } else if (state.width != viewSize.x) {
                    TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: widths don't match: st.w=" + state.width
                            + ", real.w=" + viewSize.x);
                } else {
                    TLALogger.debug("FragmentUserScenes::BuilderItemViews::build: restore scrollY=" + state.scrollY);
                    listView.scrollTo(0, state.scrollY);
                }

                // Newly shown items go into the seen sets only for the current user outside sample
                // mode. The sets are written once when any add changed them.
                if (newlyShown != null && FragmentUserScenes.this.currentUser && !FragmentUserScenes.this.sampleMode) {
                    boolean save = false;
                    for (SceneItem item : (ArrayList<SceneItem>) newlyShown) {
                        TLObjectBrief brief = item.object.getBrief();
                        if (brief.hasUuid() && FragmentUserScenes.this.remoteSeenUuids != null
                                && FragmentUserScenes.this.remoteSeenUuids.add(brief.mUuid)) {
                            save = true;
                        }
                        save = brief.hasLocalUuid() && FragmentUserScenes.this.localSeenUuids != null
                                && FragmentUserScenes.this.localSeenUuids.add(brief.mUuidLocal) ? true : save;
                    }
                    if (save) {
                        FragmentUserScenes.this.writeSeenSets();
                    }
                }
            }
        }

        /**
         * Places a search header band below the title bar in SEARCH mode, then lays out items
         * below it. Content height is at least the view height, and exactly the view height when
         * there are no items.
         */
        private void layoutItems() {
            int top = FragmentUserScenes.this.titleBarHeight;
            if (FragmentUserScenes.this.params != null && FragmentUserScenes.this.params.mode == Params.Mode.SEARCH) {
                int headerHeight = FragmentUserScenes.this.getResources()
                        .getDimensionPixelSize(R.dimen.screen_user_scenes_header_search_height);
                listView.setHeaderViewRect(R.id.item_search_switch, 0, top, viewSize.x, headerHeight);
                top += headerHeight;
            }
            if (count <= 0) {
                contentSize.y = viewSize.y;
            } else {
                boolean landscape = viewSize.x >= viewSize.y;
                SceneLayoutType type = FragmentUserScenes.this.layoutType;
                // COMPLEX becomes TILE in landscape (width >= height) when the preference allows
                // it.
                if (type == SceneLayoutType.COMPLEX && landscape && FragmentUserScenes.this.getApp().getPrefs().isTileInLandscapeAllowed()) {
                    type = SceneLayoutType.TILE;
                }
                // A change of effective layout recycles all holders and turns animation off for
                // this build.
                if (FragmentUserScenes.this.currentLayoutType != type) {
                    FragmentUserScenes.this.currentLayoutType = type;
                    listView.recycleItems();
                    animate = false;
                }
                // Tiles use a masonry layout and the complex type uses aspect rows with a header
                // height. Both start at top plus outer padding, and the bottom padding is added to
                // the returned bottom.
                int available = viewSize.y - FragmentUserScenes.this.titleBarHeight;
                int bottom = (FragmentUserScenes.this.currentLayoutType == SceneLayoutType.TILE
                        ? new FlowLayouts.MasonryLayout(contentSize.x, innerPad.x, innerPad.y, outerPad.x, available, count)
                        : new FlowLayouts.AspectRowLayout(contentSize.x, innerPad.x, innerPad.y, outerPad.x, available,
                        FragmentUserScenes.this.getResources()
                        .getDimensionPixelSize(R.dimen.sceneitem_complex_header_height)))
                        .layout(items, 0, count, top + outerPad.y) + outerPad.y;
                // Example: view height 1920 and a layout bottom of 3000 plus padding 24 give
                // content height 3024. A short list ending at 900 still gets 1920.
                contentSize.y = Math.max(bottom, viewSize.y);
            }
        }

        /**
         * Orders animated moves. Node A gets an edge to B when A's target bounds overlap B's
         * current holder bounds. Nodes with no edges get rank 0. Each later round ranks the nodes
         * with no remaining incoming edges and deletes their edges. Nodes in cycles share the
         * final rank, and the ranked list is sorted with SceneItemComparator.
         */
        private void prepareAnimationPlan() {
            long currentTimeMillis = System.currentTimeMillis();
            ArrayList pending = new ArrayList<>(count);
            for (int i1 = 0; i1 < count; i1++) {
                pending.add(new AnimationNode((SceneItem) items.get(i1), i1));
            }
            // Pairwise overlap check, so the cost grows with the square of the item count. Every
            // item has a holder at this point, set earlier in build.
            for (int i1 = 0; i1 < count; i1++) {
                AnimationNode node = (AnimationNode) pending.get(i1);
                for (int i2 = 0; i2 < count; i2++) {
                    if (i2 != i1) {
                        AnimationNode other = (AnimationNode) pending.get(i2);
                        if (Rect.intersects(node.item.bounds, other.item.visual.getBounds())) {
                            node.outgoing.add(other);
                            other.incoming.add(node);
                        }
                    }
                }
            }
            ArrayList ordered = new ArrayList<>(count);
            int i1 = 0;
            while (i1 < pending.size()) {
                AnimationNode node = (AnimationNode) pending.get(i1);
                if (node.incoming.isEmpty() && node.outgoing.isEmpty()) {
                    node.rank = 0;
                    ordered.add(node);
                    pending.remove(i1);
                    continue;
                }
                i1++;
            }
            // Example: A's target overlaps B's current bounds and nothing else overlaps, giving
            // the edge A to B. A gets rank 1 and B rank 2. If B's target also overlapped A,
            // neither would be free, and both would get rank 1.
            int rank = 1;
            while (!pending.isEmpty()) {
                int size = pending.size();
                ArrayList free = new ArrayList<>(size);
                for (int i3 = 0; i3 < size; i3++) {
                    AnimationNode node = (AnimationNode) pending.get(i3);
                    if (node.incoming.isEmpty()) {
                        free.add(node);
                    }
                }
                // No free node means the rest form cycles. They are ranked together below.
                if (free.isEmpty()) {
                    break;
                }
                for (AnimationNode node : (ArrayList<AnimationNode>) free) {
                    node.rank = rank;
                    ordered.add(node);
                    pending.remove(node);
                    for (AnimationNode other : (ArrayList<AnimationNode>) node.outgoing) {
                        other.incoming.remove(node);
                    }
                }
                rank++;
            }
            // restCount is only reported in the debug line.
            int restCount = pending.size();
            for (AnimationNode node : (ArrayList<AnimationNode>) pending) {
                node.rank = rank;
            }
            ordered.addAll(pending);
            Collections.sort(ordered, new SceneItemComparator(this));
            animationOrder = new ArrayList<>(count);
            for (AnimationNode node : (ArrayList<AnimationNode>) ordered) {
                animationOrder.add(node.item);
            }
            TLALogger.debug("FragmentUserScenes::BuilderItemViews::prepareAnimationPlan: d="
                    + (System.currentTimeMillis() - currentTimeMillis) + "ms, all.cnt=" + count + ", rest.cnt=" + restCount);
        }
    }

    /**
     * Node of the animation plan: incoming holds nodes whose target overlaps this item's current
     * bounds, and outgoing holds nodes whose current bounds this item's target overlaps.
     */
    static class AnimationNode {

        public final SceneItem item;
        public final int index;
        public final ArrayList incoming = new ArrayList<>();
        public final ArrayList outgoing = new ArrayList<>();
        public int rank;

        public AnimationNode(SceneItem item, int ix) {
            this.item = item;
            index = ix;
        }
    }

    /**
     * Derives visibleItems from visualItems, in visual order. Items already visible stay. DONTCARE
     * items are always added. Other items need a thumbnail, and unseen ones must be the single
     * item chosen as next.
     */
    private class VisibleItemsBuilder {

        public List visibleList;
        public int visibleCount;
        public ArrayList leftovers;
        public ArrayList result;
        public int capacity;
        public List visualList;
        public int visualCount;
        public int changeFlags;

        public void build() {
            if (FragmentUserScenes.this.visualItems != null) {
                visualList = FragmentUserScenes.this.visualItems;
                visualCount = visualList.size();
            }
            capacity = visualCount;
            if (FragmentUserScenes.this.visibleItems != null) {
                visibleList = FragmentUserScenes.this.visibleItems;
                visibleCount = visibleList.size();
            }
            // leftovers starts as the current visible list. Whatever is still in it after the pass
            // is no longer shown.
            leftovers = new ArrayList<>();
            if (visibleCount > 0) {
                leftovers.addAll(visibleList);
            }

            // at most one newly loaded unseen item is revealed at a time
            SceneItem next = null;
            // A new unseen item is chosen only when no animation runs and no unseen item is
            // already visible. The scan from the end stops at the first unseen item still waiting
            // for its thumbnail, skips unseen items whose load ended without an image, and picks
            // the first one that has an image.
            if (!FragmentUserScenes.this.isItemAnimating()) {
                boolean hasUnseen = false;
                if (visibleCount > 0) {
                    for (SceneItem item : (List<SceneItem>) visibleList) {
                        if (item.seen == Seen.NOT_YET) {
                            hasUnseen = true;
                            break;
                        }
                    }
                }
                // Example: visual [N1 no image and pending, D2, N3 with image] picks N3. After its
                // holder is built, N3 becomes DONTCARE, and the next scan reaches N1 and waits for
                // its thumbnail.
                if (!hasUnseen) {
                    for (int i2 = visualCount - 1; i2 >= 0; i2--) {
                        SceneItem item = (SceneItem) visualList.get(i2);
                        if (item.seen == Seen.NOT_YET) {
                            if (item.image == null && item.loadCompletion == null) {
                                break;
                            }
                            if (item.image != null) {
                                next = item;
                                break;
                            }
                        }
                    }
                }
            }

            result = new ArrayList<>(capacity);
            if (visualCount > 0) {
                // leftovers.remove uses SceneItem identity, since SceneItem does not override
                // equals. Items kept from before set bit 8 when their object changed and bit 4
                // when their position moved.
                for (SceneItem item : (List<SceneItem>) visualList) {
                    if (leftovers.remove(item)) {
                        if (item.changed) {
                            changeFlags |= 8;
                        }
                        int size = result.size();
                        if (size >= visibleCount || visibleList.get(size) != item) {
                            changeFlags |= 4;
                        }
                    } else {
                        // Not-DONTCARE items without an image are held back, as are unseen items
                        // other than next. Anything added here sets bit 1.
                        if (item.seen != Seen.DONTCARE && (item.image == null || item.seen == Seen.NOT_YET && item != next)) {
                            continue;
                        }
                        changeFlags |= 1;
                    }
                    result.add(item);
                }
            }
            // Items that dropped out set bit 2 and lose their holder link.
            if (!leftovers.isEmpty()) {
                changeFlags |= 2;
                for (SceneItem item : (ArrayList<SceneItem>) leftovers) {
                    item.visual = null;
                }
            }
            result.trimToSize();
            capacity = result.size();
            FragmentUserScenes.this.visibleItems = result;
        }
    }

    /**
     * Rebuilds visualItems from the data. In sample mode the sample list stands in for remote
     * items. Otherwise the current user's local list is merged with the remote list. Existing
     * SceneItems are reused when their object is matched, and seen state is reassigned.
     */
    class ListItemVisualBuilder {

        public List oldItems;
        public int oldCount;
        public HashMap oldByBrief;
        public ArrayList resultItems;
        public int itemCount;
        public List localItems;
        public int localCount;
        public HashMap localByUuid;
        public HashSet localSeen;
        public HashSet localPending;
        public List remoteItems;
        public int remoteCount;
        public HashSet remoteUuids;
        public HashSet remoteSeen;
        public HashSet hiddenRemoteUuids;
        public int changeFlags;
        public ArrayList markSeen;

        private ListItemVisualBuilder() {
        }

        public void build() {
            boolean seenChanged = false;
            if (FragmentUserScenes.this.sampleMode) {
                if (Response.isComplete(FragmentUserScenes.this.sampleItems)) {
                    remoteItems = ((TLApiRequestGetSceneStreamBase.Response) FragmentUserScenes.this.sampleItems.payload).mList;
                    remoteCount = remoteItems.size();
                }
            } else {
                // Local items are indexed by the keys used for the uuid lookups in appendObjects.
                if (FragmentUserScenes.this.currentUser && Response.isComplete(FragmentUserScenes.this.localItems)) {
                    localItems = ((TLApiRequestGetSceneStreamBase.Response) FragmentUserScenes.this.localItems.payload).mList;
                    localCount = localItems.size();
                    localByUuid = CommonUtils.indexBy(localItems, new GenericUuidMapper(this));
                }

                if (Response.isComplete(FragmentUserScenes.this.remoteItems)) {
                    remoteItems = ((TLApiRequestGetSceneStreamBase.Response) FragmentUserScenes.this.remoteItems.payload).mList;
                    remoteCount = remoteItems.size();

                    // in user mode only the first remote items may be announced as new
                    int first;
                    if (FragmentUserScenes.this.params.mode == Params.Mode.USER) {
                        first = 20;
                    } else {
                        first = 0;
                    }
                    // Remote items past index first never announce themselves as new. Example: 35
                    // remote items in USER mode put indices 20 to 34, fifteen uuids, into
                    // hiddenRemoteUuids. In other modes every remote item is hidden this way.
                    if (remoteCount > first) {
                        hiddenRemoteUuids = new HashSet<>(remoteCount - first);
                        for (; first < remoteCount; first++) {
                            hiddenRemoteUuids.add(((TLObjectGeneric) remoteItems.get(first)).getBrief().mUuid);
                        }
                    }
                }

                // The seen sets and the remote uuid set are only prepared for the current user.
                // appendObjects uses the remote uuids to drop local scenes already on the server.
                if (FragmentUserScenes.this.currentUser) {
                    localSeen = FragmentUserScenes.this.localSeenUuids;
                    remoteSeen = FragmentUserScenes.this.remoteSeenUuids;
                    localPending = FragmentUserScenes.this.localPendingUuids;

                    remoteUuids = new HashSet<>(remoteCount);
                    if (remoteCount > 0) {
                        for (TLObjectGeneric obj : (List<TLObjectGeneric>) remoteItems)
                            remoteUuids.add(obj.getBrief().mUuid);
                    }
                }
            }

            itemCount = localCount + remoteCount;

            if (FragmentUserScenes.this.visualItems != null) {
                oldItems = FragmentUserScenes.this.visualItems;
                oldCount = oldItems.size();
            }

            // Each reused item is removed from this index, so whatever remains afterwards was not
            // in the new data.
            oldByBrief = CommonUtils.indexBy(oldItems, new ItemBriefMapper(this));

            resultItems = new ArrayList<>(itemCount);

            if (localCount > 0 || remoteCount > 0) {
                ArrayList all = new ArrayList<>();
                if (localCount > 0) {
                    all.addAll(localItems);
                }

                if (remoteCount > 0) {
                    all.addAll(remoteItems);
                }

                // Only USER mode sorts, because only it merges local and remote lists. The order
                // comes from GenericTimeComparator.
                if (FragmentUserScenes.this.params != null && FragmentUserScenes.this.params.mode == Params.Mode.USER) {
                    Collections.sort(all, new GenericTimeComparator(this));
                }

                appendObjects(all, remoteUuids);
            }

            // anything yet not appended must have been removed
            if (!oldByBrief.isEmpty()) {
                changeFlags |= 2;
                for (SceneItem item : (Collection<SceneItem>) oldByBrief.values()) {
                    item.release();
                }
            }

            // Objects queued in markSeen have their uuids added to the seen sets, and the sets are
            // written once if anything changed.
            if (FragmentUserScenes.this.currentUser && !FragmentUserScenes.this.sampleMode) {
                if (markSeen != null) {
                    for (TLObjectGeneric obj : (ArrayList<TLObjectGeneric>) markSeen) {
                        final TLObjectBrief brief = obj.getBrief();

                        if (brief.hasUuid() && FragmentUserScenes.this.remoteSeenUuids != null
                                && FragmentUserScenes.this.remoteSeenUuids.add(brief.mUuid)) {
                            seenChanged = true;
                        }

                        if (brief.hasLocalUuid() && FragmentUserScenes.this.localSeenUuids != null
                                && FragmentUserScenes.this.localSeenUuids.add(brief.mUuidLocal)) {
                            seenChanged = true;
                        }
                    }
                }

                if (seenChanged)
                    FragmentUserScenes.this.writeSeenSets();
            }

            // The new list replaces the old one. Released items keep no requests running.
            FragmentUserScenes.this.visualItems = resultItems;
        }

        /**
         * Turns each data object into a SceneItem. A local scene whose remote counterpart is
         * listed is skipped. An old item is reused when possible, and seen state, the tracked
         * upload uuid and the pending flag are set. When more than one remote item is new, all of
         * them are marked seen at once.
         */
        private void appendObjects(List items, Set remote) {
            int countNS = 0;

            for (TLObjectGeneric obj : (List<TLObjectGeneric>) items) {
                final TLObjectBrief b = obj.getBrief();
                final boolean hasRemote = b.hasUuid();
                final boolean hasLocal = b.hasLocalUuid();

                // a local scene that is already present among the remote ones is skipped
                boolean seenLocal = false;

                // A local scene counts as already on the server when its own uuid, or the remote
                // uuid the settings store maps its local uuid to, appears among the remote uuids.
                if (hasLocal) {
                    if (!CommonUtils.isEmpty(remote)) {
                        if (hasRemote)
                            seenLocal = remote.contains(b.mUuid);
                        else {
                            final String datProvRemote = FragmentUserScenes.this.getApp().getDataProvider().getSettingsStore().getRemoteSceneUuid(b.mUuidLocal, b.mTarget);
                            seenLocal = TextUtils.isEmpty(datProvRemote) ? false : remote.contains(datProvRemote);
                        }
                    }
                }

                if (!seenLocal) {
                    TLObjectBrief cross = null;

                    // A remote-only object gets a cross brief from the local object whose lookup
                    // key equals its uuid, so an item built for the local copy can be taken over.
                    if (hasRemote && !hasLocal) {
                        if (localByUuid != null) {
                            TLObjectGeneric local = (TLObjectGeneric) localByUuid.get(b.mUuid);
                            if (local != null)
                                cross = local.getBrief();
                        }
                    }

                    // Lookup order for reuse: the exact brief, then the cross brief, then, for
                    // objects with both ids, a brief built from b with mUuid set to null and then
                    // to an empty string, as stored for an item created before the server uuid was
                    // known.
                    SceneItem item = (SceneItem) oldByBrief.remove(b);
                    if (item == null && cross != null)
                        item = (SceneItem) oldByBrief.remove(cross);

                    if (item == null && hasRemote && hasLocal) {
                        final TLObjectBrief zq = new TLObjectBrief(b);
                        zq.mUuid = null;

                        item = (SceneItem) oldByBrief.remove(zq);
                        if (item == null) {
                            zq.mUuid = "";
                            item = (SceneItem) oldByBrief.remove(zq);
                        }
                    }

                    // A match of a different object type is put back into the index and a new item
                    // is created.
                    if (item != null && item.object.getBrief().mType != b.mType) {
                        TLALogger.debug("FragmentUserScenes::BuilderListItemVisual::appendObjs: macthes item of another type: "
                                        + item.object
                                        + " new[" + obj + "]"
                        );
                        oldByBrief.put(item.object.getBrief(), item); // push back

                        item = null;
                    }

                    // Reused items set bit 8 when setObject reports a change and bit 4 when their
                    // position differs from the old list.
                    if (item != null) {
                        if (item.setObject(obj)) {
                            changeFlags |= 8;
                        }
                        final int nv = resultItems.size();
                        if (nv >= oldCount
                                || oldItems.get(nv) != item
                                ) {
                            changeFlags |= 4;
                        }
                    } else {
                        item = new SceneItem();
                        item.setObject(obj);
                        changeFlags |= 1;
                    }

                    // Seen state is recomputed from scratch on every build, starting from NOT_YET.
                    item.seen = Seen.NOT_YET;
                    item.seenLocalUuid = null;
                    item.seenPending = false;

                    boolean toMark = false;

                    // Hidden remote items, and any item outside the current user's non-sample
                    // list, are DONTCARE.
                    if (hiddenRemoteUuids != null
                            && hasRemote
                            && hiddenRemoteUuids.contains(b.mUuid)
                            ) {
                        item.seen = Seen.DONTCARE;
                    } else if (!FragmentUserScenes.this.sampleMode
                            && FragmentUserScenes.this.currentUser
                            ) {
                        // A local uuid in the local seen set, either the object's own or its cross
                        // brief's, makes the item DONTCARE and records that uuid. A cross match is
                        // also queued for marking.
                        if (hasLocal && localSeen != null
                                && localSeen.contains(b.mUuidLocal)
                                ) {
                            item.seen = Seen.DONTCARE;
                            item.seenLocalUuid = b.mUuidLocal;
                        } else if (cross != null && localSeen != null
                                && localSeen.contains(cross.mUuidLocal)
                                ) {
                            item.seen = Seen.DONTCARE;
                            item.seenLocalUuid = cross.mUuidLocal;
                            toMark = true;
                        }

                        // Remote uuids in the remote seen set are DONTCARE. An item already
                        // DONTCARE through its local copy gets its remote uuid queued for marking,
                        // and anything else counts as a new remote item.
                        if (hasRemote) {
                            if (remoteSeen != null
                                    && remoteSeen.contains(b.mUuid)
                                    ) {
                                item.seen = Seen.DONTCARE;
                            } else if (item.seen == Seen.DONTCARE) {
                                toMark = true;
                            } else {
                                countNS++;
                            }
                        }
                    } else {
                        item.seen = Seen.DONTCARE;
                    }

                    // Upload state only makes sense together with a tracked local uuid, so it is
                    // dropped otherwise.
                    if (item.uploadState != null && item.seenLocalUuid == null) {
                        item.uploadState = null;
                    }

                    // A tracked uuid in the pending set means the upload already succeeded.
                    // applyUploadStatus then leaves the holder alone.
                    if (item.seenLocalUuid != null && localPending != null
                            && localPending.contains(item.seenLocalUuid)) {
                        item.seenPending = true;
                    }

                    if (toMark) {
                        if (markSeen == null)
                            markSeen = new ArrayList<>();
                        markSeen.add(obj);
                    }

                    resultItems.add(item);
                }
            }

            // several new remote items at once are all marked as seen
            if (countNS > 1) {
                if (markSeen == null)
                    markSeen = new ArrayList<>();
                // Example: three unseen remote items all become DONTCARE and are queued for
                // marking, so none is revealed on its own. With exactly one, it stays NOT_YET and
                // VisibleItemsBuilder reveals it by itself.
                for (SceneItem item : (ArrayList<SceneItem>) resultItems) {
                    if (item.seen == Seen.NOT_YET && item.object.getBrief().hasUuid()) {
                        item.seen = Seen.DONTCARE;
                        markSeen.add(item.object);
                    }
                }
            }
        }
    }

    /**
     * Per-object state kept across builds: the data object, thumbnail handover, upload state, seen
     * state, and the layout bounds that FlowLayouts fills in.
     */
    static class SceneItem implements FlowLayouts.LayoutItem {

        public TLObjectGeneric object;
        /**
         * Set by setObject when the object differs. The builders read it and reset it after
         * updating the holder.
         */
        public boolean changed;

        /**
         * Local uuid of the upload already recorded as seen for this item. seenPending is true
         * once that upload is known to have succeeded.
         */
        public String seenLocalUuid;
        public boolean seenPending;

        /**
         * null means no thumbnail result yet. VisibleItemsBuilder waits on unseen items in this
         * state.
         */
        public TLRequestCompletion loadCompletion;
        public TLThumbnailSize sizeRequested;
        public TLThumbnailSize sizeShown;
        /**
         * A thumbnail waiting to be handed to a holder. takeThumbnail clears both fields.
         */
        public String imageUri;
        public Bitmap image;

        /**
         * A visual view set up to show this item. Might be null.
         */
        public ViewListScenes.SceneHolder visual;

        /**
         * Last complete upload response, compared by payload in setUploadStatus.
         */
        public Response uploadState;
        /**
         * Set once doScheduleUploadStatus has requested upload data for this item. Cleared by
         * cancelUploadStatus.
         */
        public boolean imageScheduled;

        Action imageTask;
        Action uploadTask;

        /**
         * New items start unseen. ListItemVisualBuilder reassigns this on every rebuild.
         */
        public Seen seen = Seen.NOT_YET;

        /**
         * Target rectangle set by the layout through setBounds. BuilderItemViews moves the holder
         * there.
         */
        public final Rect bounds = new Rect();

        private SceneItem() {
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append("obj:").append(object);
            sb.append(", obj.ch:").append(changed);
            sb.append(", seen:").append(seen);
            sb.append(", seen.p[").append(seenLocalUuid);
            sb.append(", seen.ps:").append(seenPending);
            sb.append(", lq.code:").append(loadCompletion);
            sb.append(", sz.wl:").append(sizeRequested);
            sb.append(", sz:").append(sizeShown);
            sb.append(", t.getim:").append(imageTask != null);
            sb.append(", uri.im.pre[").append(imageUri).append(']');
            sb.append(", im.pre:").append(image != null);
            sb.append('}');
            return sb.toString();
        }

        public void cancelImageLoad() {
            if (imageTask != null) {
                imageTask.run();
                imageTask = null;
            }
        }

        /**
         * Besides running the request, this clears imageScheduled, so the next upload-status pass
         * queries the item again.
         */
        public void cancelUploadStatus() {
            if (uploadTask != null) {
                uploadTask.run();
                uploadTask = null;
            }

            imageScheduled = false;
        }

        /**
         * Used when the item leaves the list or tasks stop. Both requests are run and all image
         * and holder references dropped, while loadCompletion is kept.
         */
        public void release() {
            cancelUploadStatus();
            cancelImageLoad();
            imageUri = null;
            image = null;
            visual = null;
        }

        /**
         * Used when the view is destroyed but the data stays. Requests keep running, and the
         * thumbnail state is reset so a new view loads thumbnails again.
         */
        public void clearVisual() {
            imageUri = null;
            image = null;
            visual = null;
            sizeRequested = null;
            loadCompletion = null;
        }

        /**
         * Always stores the new object. changed is true when it differs from the previous one by
         * CommonUtils.equalsNullSafe.
         */
        public boolean setObject(TLObjectGeneric obj) {
            changed = !CommonUtils.equalsNullSafe(object, obj);
            object = obj;
            return changed;
        }

        /**
         * An incomplete response changes nothing and returns false. A complete one stores the
         * bitmap and its uri and records the size as both shown and requested.
         */
        public boolean setThumbnail(Response res, TLThumbnailSize sizeRequested) {
            Response r = Response.castTo(Bitmap.class, res);
            if (Response.isComplete(r)) {
                imageUri = r.meta.uri;
                image = (Bitmap) r.payload;
                sizeShown = sizeRequested;
            } else {
                return false;
            }

            this.sizeRequested = sizeRequested;
            return true;
        }

        /**
         * Hands the pending bitmap over once. A second call returns null until a new thumbnail
         * arrives.
         */
        public Pair<Bitmap, String> takeThumbnail() {
            final Bitmap bitmap = image;
            final String uri = imageUri;
            image = null;
            imageUri = null;

            return bitmap != null ? Pair.create(bitmap, uri) : null;
        }

        /**
         * Only complete responses are stored. Returns true when the payload differs from the
         * stored one.
         */
        public boolean setUploadStatus(Response res) {
            boolean change = false;

            final Response r = Response.castTo(SceneUploadInfo.class, res);
            if (Response.isComplete(r)) {
                change = Response.samePayload(uploadState, r) ? false : true;
                uploadState = r;
            }

            return change;
        }

        /**
         * FlowLayouts reads these as the item's size. Here they come from the object's getLevel
         * and getRank values.
         */
        @Override
        public int getWidth() {
            return object.getLevel();
        }

        @Override
        public int getHeight() {
            return object.getRank();
        }

        @Override
        public void setBounds(int l, int t, int r, int b) {
            bounds.set(l, t, r, b);
        }
    }

    /**
     * NOT_YET items wait to be revealed one at a time once they have a thumbnail. DONTCARE items
     * are shown without that step.
     */
    public enum Seen {
        NOT_YET,
        ALREADY,
        DONTCARE
    }

    /**
     * Describes which list the fragment shows. equals compares every field except topObject, and
     * the Parcel form leaves topObject out as well. Enum fields are written as ordinal+1, with 0
     * standing for null.
     */
    public static class Params implements Parcelable, LevelFilter {

        public static final Parcelable.Creator CREATOR = new ParamsCreator7();

        /**
         * One-shot scroll target. setParams moves it into the fragment and clears it here.
         */
        public TLObjectGeneric topObject;

        public Mode mode;

        public TLObjectBrief user;

        public TLStreamCommon stream;

        public TLChannel channel;

        public String query;
        public TLSearchArea searchArea;
        /**
         * Set only by ofSearch. Here it is only compared, written to the Parcel and printed.
         */
        public int availableFlags;

        /**
         * The factories set only the fields their mode needs. No factory here creates
         * CHANNEL_TOP_VIDEOS params.
         */
        public static Params ofUser(TLObjectBrief u) {
            Params r = new Params();
            r.mode = Mode.USER;
            r.user = u;
            return r;
        }

        public static Params ofUserVideos(TLObjectBrief u) {
            Params r = new Params();
            r.mode = Mode.USER_VIDEOS;
            r.user = u;
            return r;
        }

        public static Params ofUserTouches(TLObjectBrief u) {
            Params r = new Params();
            r.mode = Mode.USER_TOUCHES;
            r.user = u;
            return r;
        }

        public static Params ofStream(TLStreamCommon s) {
            Params r = new Params();
            r.mode = Mode.STREAM_COMMON;
            r.stream = s;
            return r;
        }

        public static Params ofChannel(TLChannel ch) {
            Params r = new Params();
            r.mode = Mode.CHANNEL;
            r.channel = ch;
            return r;
        }

        public static Params ofSearch(String query, TLSearchArea area, int ff) {
            Params r = new Params();
            r.mode = Mode.SEARCH;
            r.query = query;
            r.searchArea = area;
            r.availableFlags = ff;
            return r;
        }

        public Params() {
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{n:").append(mode);
            sb.append(", user:").append(CommonUtils.describe(user));
            sb.append(", str.comm:").append(stream);
            sb.append(", ch:").append(CommonUtils.describe(channel));
            sb.append(" s.q[").append(query).append("]");
            sb.append(", s.a:").append(searchArea);
            sb.append(", s.avail: ").append(Integer.toHexString(availableFlags));
            sb.append('}');

            return sb.toString();
        }

        /**
         * Two params are equal when mode, user, stream, channel, query, search area and flags all
         * match. Enums are compared by reference.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            final Params other = (Params) o;

            if (mode != other.mode) return false;

            if (!CommonUtils.equalsNullSafe(user, other.user)) return false;
            if (stream != other.stream) return false;
            if (!CommonUtils.equalsNullSafe(channel, other.channel)) return false;

            if (!CommonUtils.equalsNullSafe(query, other.query)) return false;
            if (searchArea != other.searchArea) return false;
            if (availableFlags != other.availableFlags) return false;

            return true;
        }

        @Override
        public boolean accepts(Logger log) {
            return acceptsAtLevel(log, 0);
        }

        /**
         * USER, USER_TOUCHES and USER_VIDEOS need a user brief that passes validation at level 2
         * and has type USER. Stream mode needs a stream, channel modes need a valid channel, and
         * SEARCH is always valid.
         */
        @Override
        public boolean acceptsAtLevel(Logger log, int level) {
            boolean result;

            if (mode == null) {
                result = false;
                if (log != null)
                    log.debug("FragmentUserScenes::Params::isValidWithOptions: no mode: " + this);
            } else {
                switch (mode) {
                    case USER:
                    case USER_TOUCHES:
                    case USER_VIDEOS: {
                        result = CommonUtils.acceptsAtLevel(user, TLALogger.getLogger(), 2);
                        if (!result) {
                            if (log != null)
                                log.debug("FragmentUserScenes::Params::isValidWithOptions: [" + mode + "] invalid user: " + this);
                        } else if (user.mType != TLObjectType.USER) {
                            result = false;
                            if (log != null)
                                log.debug("FragmentUserScenes::Params::isValidWithOptions: [" + mode + "] not a user: " + this);
                        }
                        break;
                    }
                    case STREAM_COMMON: {
                        result = stream != null;
                        if (!result) {
                            if (log != null)
                                log.debug("FragmentUserScenes::Params::isValidWithOptions: [" + mode + "] no common stream: " + this);
                        }
                        break;
                    }
                    case CHANNEL:
                    case CHANNEL_TOP_VIDEOS: {
                        result = CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0);
                        if (!result) {
                            if (log != null)
                                log.debug("FragmentUserScenes::Params::isValidWithOptions: [" + mode + "] invalid channel: " + this);
                        }
                        break;
                    }
                    case SEARCH: {
                        result = true;
                        break;
                    }

                    default:
                        result = false;
                        break;
                }
            }

            return result;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Example: a stored mode
         * value of 5 gives Mode.values()[4], which is SEARCH, and 0 gives null.
         */
        Params(Parcel src) {
            final int nro1 = src.readInt();
            mode = nro1 > 0 ? Mode.values()[nro1 - 1] : null;

            user = (TLObjectBrief) src.readValue(TLObjectBrief.class.getClassLoader());

            final int sro1 = src.readInt();
            stream = sro1 > 0 ? TLStreamCommon.values()[sro1 - 1] : null;

            channel = (TLChannel) src.readValue(TLChannel.class.getClassLoader());

            query = src.readString();

            final int sro1b = src.readInt();
            searchArea = sro1b > 0 ? TLSearchArea.values()[sro1b - 1] : null;

            availableFlags = src.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Ordinals tie the stored values to the declaration order of Mode, TLStreamCommon and
         * TLSearchArea. Reordering those constants changes how earlier Parcels are read.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mode != null ? mode.ordinal() + 1 : 0);

            dest.writeValue(user);

            dest.writeInt(stream != null ? stream.ordinal() + 1 : 0);

            dest.writeValue(channel);

            dest.writeString(query);

            dest.writeInt(searchArea != null ? searchArea.ordinal() + 1 : 0);

            dest.writeInt(availableFlags);
        }

        /**
         * The order of these constants is what writeToParcel stores, as ordinal+1.
         */
        public enum Mode {
            USER,
            USER_TOUCHES,
            STREAM_COMMON,
            CHANNEL,
            SEARCH,
            CHANNEL_TOP_VIDEOS,
            USER_VIDEOS
        }
    }
}
