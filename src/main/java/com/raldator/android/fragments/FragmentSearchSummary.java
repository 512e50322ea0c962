/*
 * Shows search results for one query as tiles grouped under per-area headers, fetching each
 * TLSearchArea separately and merging the answers into one scrollable list. A new query arrives
 * through onActivate, and reloadItems asks the data provider for every area, keeping the in-flight
 * Action, the latest response and a completion code in that area's AreaData. Once no area is
 * pending, updateResults either hands off to FragmentUserScenes, when exactly one area has hits,
 * or runs three passes in order. ItemsBuilder turns responses into the shared items list,
 * VisibleItemsTracker copies it into visibleItems while recording what changed, and
 * ItemViewBuilder binds ItemEntry objects to ViewListScenes holders, lays out headers and tiles,
 * animates and restores scrolling. View building runs only while ready is set and the content has
 * a size; a Handler message with what = 1 marks a deferred rebuild that flushPendingViews can
 * perform directly.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.app.SearchManager;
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
import android.support.v7.widget.SearchView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FlowLayouts;
import com.raldator.android.views.SceneLayoutType;
import com.raldator.android.views.ViewListScenes;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FragmentSearchSummary extends BaseFragment {
    /**
     * Bundle keys carry the fully qualified class name plus '#', so KEY_PARAMS reads as that name
     * followed by "#params" and cannot clash with keys written by the base class into the same
     * Bundle.
     */
    private static final String KEY_PREFIX = FragmentSearchSummary.class.getName() + '#';
    private static final String KEY_PARAMS = KEY_PREFIX + "params";
    private static final String KEY_VIEW_LIST = KEY_PREFIX + "view_list";
    private static final String KEY_OBJ_TOP = KEY_PREFIX + "obj_top";
    private static final String KEY_REPORT_SEARCH_ANALYTICS = KEY_PREFIX + "report_search_analytics";

    /**
     * Read once at class load; when false, buildItemViews never animates, whatever the caller
     * passes.
     */
    private static final boolean ANIMATIONS_ENABLED = TLAApplication.SDK_AT_LEAST_12;

    Params params;

    /**
     * Holds one AreaData per TLSearchArea constant, filled in the constructor and never replaced,
     * so get() by any area returns an entry; the loops still null-check each value.
     */
    private final EnumMap areaData = new EnumMap(TLSearchArea.class);
    /**
     * Pixel height of the title bar, used to push the progress indicator and the first header
     * below it.
     */
    private int titleBarHeight;

    /**
     * Gates buildItemViews and calcStateViewList; onDestroyView clears it so neither touches
     * released views.
     */
    boolean ready;

    /**
     * Ordered entries for all areas, OWN entries first and then GLOBAL, as built by ItemsBuilder;
     * null before the first build and after a query change.
     */
    private ArrayList items;
    /**
     * Copy of items in the same order, made by VisibleItemsTracker and used as the input of
     * ItemViewBuilder; nulling it makes the next tracker pass treat every entry as new.
     */
    ArrayList visibleItems;

    /**
     * Cap on how many results each area contributes; also the item limit given to the row layout.
     */
    private int itemCountMax;

    private Handler itemViewHandler;

    private TLObjectGeneric scrollTargetObject;

    private StateViewList savedListState;
    private StateViewList pendingListState;

    final HashSet nonEmptyAreas = new HashSet();

    private boolean reportPending;
    /**
     * Largest per-area item count seen in the last ItemsBuilder run, passed to the masonry layout.
     */
    private int peakItemCount;
    Bitmap screenshot;
    /**
     * Set to TILE_ON_ROW in onCreate; layoutHeaders forces the same mode and treats any other
     * value as a switch that needs recycled views.
     */
    LayoutMode layoutMode;

    private final ErrorPaneView errorPane = new ErrorPaneView();

    /**
     * Each listener is created once per fragment instance; the layout listener is added to the
     * root view's observer in onViewCreated and removed from it in onDestroyView.
     */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new SearchSummaryLayoutListener(this);
    private final FragmentHintHost hintListener = new SearchSummaryHintListener(this);
    final HintHelper hintHelper = new HintHelper(hintListener);
    private final ViewListScenes.SceneListener scenesListener = new SearchSummaryListener(this);

    /**
     * Pairs a scene layout type with whether area headers are shown.
     */
    public enum LayoutMode {
        TILE_PLAIN(SceneLayoutType.TILE, true),
        TILE_ON_ROW(SceneLayoutType.TILE_ON_ROW, true),
        TILE_ON_ROW_NO_HEADER(SceneLayoutType.TILE_ON_ROW, false);
        public final boolean mHeaderVisibility;
        public final SceneLayoutType mLayoutType;

        private LayoutMode(SceneLayoutType layoutType, boolean headerVisibility) {
            mLayoutType = layoutType;
            mHeaderVisibility = headerVisibility;
        }
    }

    /**
     * Fills areaData with an entry for every search area up front, so later code can look up any
     * area without creating entries on demand.
     */
    public FragmentSearchSummary() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);

        contentView = new FragmentContent(this);
        contentView.setRefreshClickListener(new RefreshClickListener(this));

        TLSearchArea[] areas = TLSearchArea.values();
        for (TLSearchArea area : areas) {
            areaData.put(area, new FragmentSearchSummary.AreaData(area));
        }
    }

    // BaseFragment

    @Override
    @TargetApi(11)
    public void onCreate(Bundle newState) {
        // Resource values are read before any saved state is applied, because layout and progress
        // placement depend on them.
        super.onCreate(newState);

        Resources resources = getResources();
        titleBarHeight = resources.getDimensionPixelSize(R.dimen.titlebar_height);
        itemCountMax = resources.getInteger(R.integer.searchsummary_item_count_max);

        layoutMode = LayoutMode.TILE_ON_ROW;

        setSticky(true);
        setHasOptionsMenu(true);

        // Restoring the query lets a recreated fragment show its title and reload the same search.
        if (null != newState) {
            this.params = (Params) newState.getParcelable(KEY_PARAMS);
        }

        if (null != newState) {
            StateViewList list = (StateViewList) newState.getParcelable(KEY_VIEW_LIST);
            // StateViewList's own filter accepts only positive count, width and scrollY, so a list
            // saved at the very top is not kept for restoring.
            if (CommonUtils.acceptsAtLevel(list, TLALogger.getLogger(), 0)) {
                TLALogger.debug("FragmentSearchSummary::onCreate: read list view state: " + list);
                savedListState = list;
            }
            // The scroll target comes back from a Serializable entry; a null value simply means
            // there is nothing to scroll to.
            scrollTargetObject = (TLObjectGeneric) newState.getSerializable(KEY_OBJ_TOP);
        }

        if (null != newState) {
            // Keeping the flag across recreation means a search whose results had not arrived yet
            // still gets reported once.
            reportPending = newState.getBoolean(KEY_REPORT_SEARCH_ANALYTICS);
        }

        // The cast assumes the host activity is a TLActivityBase.
        screenshot = ((TLActivityBase) getAppActivity()).getImageAvatarDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_scenes, container, false);
        return registerView(view);
    }

    @Override
    public void onViewCreated(View mainView, Bundle state) {
        super.onViewCreated(mainView, state);

        // The progress indicator is offset by the title bar height so it is not drawn beneath the
        // bar.
        contentView.attach(mainView.findViewById(R.id.swiperefresh));
        contentView.setProgressTop(titleBarHeight);

        errorPane.attach(mainView.findViewById(R.id.pane_error));

        ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new PaneErrorClickListener2(this));

        ViewTreeObserver observer = mainView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(layoutListener);

        // The scene listener is set here and cleared in onDestroyView, tying list callbacks to the
        // lifetime of the views.
        getItemList().setListener(scenesListener);
        updateQueryTitle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binds items that are already loaded without animation; this does nothing until ready is
        // set and the content has a non-zero size.
        buildItemViews(false);
    }

    @Override
    public void onActivate(Class callerClass, Object args) {
        super.onActivate(callerClass, args);

        // The list is activated before the query is applied and results are reloaded.
        getItemList().activate();

        // A Params argument replaces the query, which setParams ignores when it is equal; an
        // object argument keeps the query and only marks a result to scroll to after the next view
        // build.
        if (args instanceof Params) {
            setParams((Params) args);
        } else if (args instanceof TLObjectGeneric) {
            this.scrollTargetObject = (TLObjectGeneric) args;
        }

        // Runs even when setParams found no change, so reactivating re-requests results;
        // scheduleGettingItemsRemote skips new requests while any area is still pending.
        reloadItems();
        hintHelper.requestShow();
    }

    @Override
    protected void onActivated() {
        hintHelper.requestShow();
    }

    @Override
    public void onDeactivate(Class clazz) {
        // The list is deactivated before the base class handles deactivation.
        getItemList().deactivate();
        super.onDeactivate(clazz);
    }

    @Override
    public void onStop() {
        // A queued rebuild is done now, so the list matches the data before the fragment stops;
        // hidden fragments skip it.
        if (!isHidden()) {
            flushPendingViews();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putParcelable(KEY_PARAMS, params);

        state.putBoolean(KEY_REPORT_SEARCH_ANALYTICS, reportPending);

        // Precedence for the saved scroll state: a restored state not yet applied wins, then a
        // state computed from live views, then the one captured in onDestroyView. When views
        // exist, the fresh value replaces the older pending one, even if it is null.
        StateViewList stateViewList = savedListState;
        // if no state already saved then try to save the current one or a pending one
        if (null == stateViewList) {
            // if views are/were available then calculate state anew
            if (null != getView()) {
                pendingListState = calcStateViewList();
            }
            stateViewList = pendingListState;
        }
        if (null != stateViewList) {
            TLALogger.debug("FragmentSearchSummary::onSaveInstanceState: try to save list view state: " + stateViewList);
            state.putParcelable(KEY_VIEW_LIST, stateViewList);
        }

        // Written even when null, which clears any target saved in an earlier Bundle.
        state.putSerializable(KEY_OBJ_TOP, scrollTargetObject);
    }

    @Override
    public void onPause() {
        if (!isHidden()) {
            flushPendingViews();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Must run first: calcStateViewList needs ready and visibleItems, and the lines below
        // clear both.
        pendingListState = calcStateViewList();

        getItemList().setListener(null);

        View rootView = getView();
        ViewUtils.removeGlobalLayoutListenerCompat(rootView, layoutListener);

        // Entries keep their data but lose their view references, so items survive view
        // recreation; nulling visibleItems makes the next tracker pass flag every entry as new so
        // fresh views are created.
        ready = false;
        if (null != items) {
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                ((ItemEntry) iterator.next()).releaseView();
            }
        }
        visibleItems = null;

        errorPane.detach();
        super.onDestroyView();
    }

    @Override
    @TargetApi(11)
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.menu_fragment_search_summary, menu);

        // The SearchView action view is wired only on API 11 and later; older platforms fall back
        // to onSearchRequested in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= 11) {
            MenuItem item = menu.findItem(R.id.menu_search);
            if (null != item) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                if (null != searchView) {
                    // "search" is the system service name that Context.SEARCH_SERVICE stands for.
                    SearchManager manager = (SearchManager) getAppContext().getSystemService("search");
                    searchView.setSearchableInfo(manager.getSearchableInfo(getAppActivity().getComponentName()));
                    searchView.setOnQueryTextListener(new SearchQueryListener(this));
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Starts as handled so that, while a hint is on screen, any menu item is consumed without
        // acting on it.
        boolean handled = true;

        // while a hint is shown the menu item is consumed
        if (null == hintHelper.getCurrentHint()) {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.menu_refresh:
                    // Cached search results are released first, so the reload that follows fetches
                    // fresh data.
                    getApp().getDataProvider().releaseSearchScenes();
                    reloadItems();
                    break;

                case R.id.menu_search:
                    // call default search in pre 11 SDKs only
                    if (Build.VERSION.SDK_INT < 11) {
                        getAppActivity().onSearchRequested();
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    // Overridden methods

    @Override
    protected void stopAllTasks() {
        // Cancels every area's in-flight request, drops all view references and removes queued
        // rebuild messages; responses and completion codes stay, so the list can be rebuilt from
        // them later.
        hintHelper.stop();

        Collection<FragmentSearchSummary.AreaData> dataValues = areaData.values();
        Iterator iterator = dataValues.iterator();
        while (iterator.hasNext()) {
            FragmentSearchSummary.AreaData data = (FragmentSearchSummary.AreaData) iterator.next();
            if (null != data) {
                data.cancel();
            }
        }

        if (null != items) {
            iterator = items.iterator();
            while (iterator.hasNext()) {
                ((ItemEntry) iterator.next()).resetView();
            }
        }

        // The handler is created lazily, so it may not exist yet.
        if (null != itemViewHandler) {
            itemViewHandler.removeCallbacksAndMessages(null);
        }

        super.stopAllTasks();
    }

    // Utility methods (inner used)

    final ViewListScenes getItemList() {
        return (ViewListScenes) findChildView(R.id.list);
    }

    /**
     * Finds the entry for a list holder in two passes over items: first by identity of the
     * holder's object, then by matching either the server UUID or the local UUID of its brief.
     * Returns null for a null holder, a holder without an object, or an empty item list.
     */
    ItemEntry findItemEntry(ViewListScenes.SceneHolder view) {
        ItemEntry result = null;

        if (null != view) {
            TLObjectGeneric obj = view.getObj();
            // try exact object match
            if (null != obj) {
                if (!CommonUtils.isEmpty(items)) {
                    Iterator iterator = items.iterator();
                    while (iterator.hasNext()) {
                        ItemEntry item = (ItemEntry) iterator.next();
                        if (item.obj == obj) {
                            result = item;
                            break;
                        }
                    }

                    // try UUID match
                    if (null == result) {
                        // Only the identifiers present on the searched brief take part in the
                        // match; each comparison is null-safe on the candidate's side.
                        TLObjectBrief brief = obj.getBrief();
                        boolean hasUuid = brief.hasUuid();
                        boolean hasLocalUuid = brief.hasLocalUuid();

                        Iterator iterator2 = items.iterator();
                        while (iterator2.hasNext()) {
                            ItemEntry itemEntry = (ItemEntry) iterator2.next();
                            TLObjectGeneric generic = itemEntry.obj;
                            TLObjectBrief brief2 = generic.getBrief();
                            if ((hasUuid && CommonUtils.equalsNullSafe(brief.mUuid, brief2.mUuid)) ||
                                    (hasLocalUuid && CommonUtils.equalsNullSafe(brief.mUuidLocal, brief2.mUuidLocal))) {
                                result = itemEntry;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Params' own filter always accepts, so the first branch depends only on how the shared check
     * treats the value. An equal query leaves everything in place; a new one resets all area
     * state, items and scroll memory, then rebuilds views against the empty lists.
     */
    private void setParams(Params newParams) {
        if (!CommonUtils.acceptsAtLevel(newParams, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentSearchSummary::setParams: invalid value");
        } else if (CommonUtils.equalsNullSafe(this.params, newParams)) {
            // same query, don't reload
            TLALogger.debug("FragmentSearchSummary::setParams: no change");
        } else {
            TLALogger.debug("FragmentSearchSummary::setParams: new: " + CommonUtils.describe(newParams) + " was " + CommonUtils.describe(this.params));
            this.params = newParams;
            // Set so that the analytics event for this query is sent once every area has finished.
            this.reportPending = true;

            // Stopping first cancels in-flight requests, so callbacks for the old query cannot
            // refill the areas cleared below.
            stopAllTasks();

            Collection<FragmentSearchSummary.AreaData> dataValues = areaData.values();
            Iterator iterator = dataValues.iterator();
            while (iterator.hasNext()) {
                FragmentSearchSummary.AreaData data = (FragmentSearchSummary.AreaData) iterator.next();
                if (null != data) {
                    data.reset();
                }
            }
            items = null;
            visibleItems = null;

            pendingListState = null;
            savedListState = null;
            scrollTargetObject = null;

            // Removes leftover views in the list before new results arrive.
            getItemList().removeOrphanViews();
            updateQueryTitle();
            updatePaneError();
            buildItemViews(false);
        }
    }

    /**
     * Starts a request for every area unless one is already pending, and always finishes through
     * updateResults, so the UI reflects the current state either way.
     */
    private void scheduleGettingItemsRemote() {
        TLALogger.debug("FragmentSearchSummary::scheduleGettingItemsRemote: " + " params: " + params);

        if (isLoading()) {
            TLALogger.debug("FragmentSearchSummary::scheduleGettingItemsRemote: already in progress");
        } else {
            // Clearing every completion marks all areas as unresolved, which keeps updatePaneError
            // from showing a stale result while the new requests run.
            Iterator iterator = areaData.values().iterator();
            while (iterator.hasNext()) {
                FragmentSearchSummary.AreaData data = (FragmentSearchSummary.AreaData) iterator.next();
                if (null != data) {
                    data.completion = null;
                }
            }

            if (null == params) {
                TLALogger.debug("FragmentSearchSummary::scheduleGettingItemsRemote: no params");
            } else {
                iterator = areaData.values().iterator();
                while (iterator.hasNext()) {
                    FragmentSearchSummary.AreaData s_area = (FragmentSearchSummary.AreaData) iterator.next();
                    if (null != s_area) {
                        SearchItemsCompletion comp = new SearchItemsCompletion(this, s_area);
                        // The query is trimmed and a null query becomes an empty string. The
                        // provider returns both an Action for an in-flight request and any
                        // response it already has.
                        LoadResult result = getApp().getDataProvider().getSearchScenes(CommonUtils.emptyIfNull(params.query).trim(), s_area.area, comp, false);
                        s_area.action = result.request;
                        s_area.setItems(result.response);
                        // fix on local completion
                        if (null == s_area.action) {
                            s_area.completion = Response.isComplete(s_area.response) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
                        }
                    }
                }
            }
        }

        updateResults();
    }

    /**
     * Does nothing unless the fragment is activated and has a query. Result building waits until
     * no area is pending, but loading state, menu, error pane and hint are refreshed on every
     * call.
     */
    final void updateResults() {
        if ((isActivated()) &&
                (null != params)) {
            if (!isLoading()) {
                // Reported once per query, with hit counts taken from each area's estimated total,
                // or 0 when that area has no response.
                if (reportPending) {
                    reportPending = false;

                    EngineReportAnalytics engineReportAnalytics = getApp().getEngineReportAnalytics();
                    if (null != engineReportAnalytics) {
                        EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                        record.event = EngineReportAnalytics.Event.SEARCH;
                        record.params.put("query", CommonUtils.emptyIfNull(params.query));

                        FragmentSearchSummary.AreaData ownData = (FragmentSearchSummary.AreaData) areaData.get(TLSearchArea.OWN);
                        int myHits = ((null != ownData) && (null != ownData.response)) ? ((TLApiRequestGetSceneStreamBase.Response) ownData.response.payload).mEstimatedTotalCnt : 0;
                        FragmentSearchSummary.AreaData globalData = (FragmentSearchSummary.AreaData) areaData.get(TLSearchArea.GLOBAL);
                        int globalHits = ((null != globalData) && (null != globalData.response)) ? ((TLApiRequestGetSceneStreamBase.Response) globalData.response.payload).mEstimatedTotalCnt : 0;

                        record.params.put("myHits", myHits);
                        record.params.put("globalHits", globalHits);

                        engineReportAnalytics.reportRecord(record);
                    }
                }

                // set2 starts as the areas that had hits before; areas that still have hits are
                // removed from it, leaving those that turned empty. For example, with {OWN,
                // GLOBAL} before and only GLOBAL now, set2 ends as {OWN} and OWN's header view is
                // removed.
                HashSet set2 = new HashSet(nonEmptyAreas);
                nonEmptyAreas.clear();
                Iterator iterator = areaData.values().iterator();
                while (iterator.hasNext()) {
                    FragmentSearchSummary.AreaData data = (FragmentSearchSummary.AreaData) iterator.next();
                    if ((null != data) && (null != data.response) && !((TLApiRequestGetSceneStreamBase.Response) data.response.payload).mList.isEmpty()) {
                        nonEmptyAreas.add(data.area);
                        set2.remove(data.area);
                    }
                }

                iterator = set2.iterator();
                while (iterator.hasNext()) {
                    TLSearchArea mArea = (TLSearchArea) iterator.next();
                    int viewId = areaViewId(mArea);
                    getItemList().removeViewById(viewId);
                }

                // With hits in exactly one area, the search continues in FragmentUserScenes for
                // that area; when the navigator accepts, this method returns before refreshing
                // loading state, error pane or hint.
                if (nonEmptyAreas.size() == 1) {
                    FragmentUserScenes.Params params = FragmentUserScenes.Params.ofSearch(this.params.query, (TLSearchArea) nonEmptyAreas.iterator().next(), 0);
                    FragmentNavigator fs = getAppActivity().getNavigator();
                    if (fs.go(FragmentUserScenes.class, 34, params, FragmentNavigator.TransitionAnimation.NONE)) {
                        return;
                    }
                }

                // Order matters: the items pass rebuilds items, and the visible pass diffs it
                // against visibleItems and rebuilds views only on change.
                buildItemsVisual();
                buildItemsVisible();
            }

            updateLoadingState();

            getAppActivity().supportInvalidateOptionsMenu();
            updatePaneError();

            hintHelper.requestShow();
        }
    }

    /**
     * Loading with nothing on screen shows the full progress message; loading with items on screen
     * shows only the swipe-refresh indicator; not loading hides progress and lets a hint appear.
     */
    final void updateLoadingState() {
        int messageId = 0;
        boolean loading = isLoading();
        boolean refreshing = false;
        if ((CommonUtils.isEmpty(visibleItems)) && loading) {
            messageId = R.string.progress_loading_data;
        } else if (loading) {
            refreshing = true;
        }

        if (messageId > 0) {
            setProgressMessage(getString(messageId), true);
        } else {
            hideProgress();
            hintHelper.requestShow();
        }

        contentView.setRefreshing(refreshing);
    }

    private void updateQueryTitle() {
        // The title is null without a query and an empty string when the query itself is null.
        String title = null == params ? null : CommonUtils.emptyIfNull(params.query);
        actionBar.setTitle(title);
    }

    /**
     * The pane stays hidden while there is no query, while items are shown, while any area is
     * loading or while tiles animate. Otherwise the area completion codes are combined and mapped
     * to a message, a style and retry visibility.
     */
    private void updatePaneError() {
        int messageId = 0;
        boolean retryVisible = true;
        boolean errorStyle = false;
        boolean showPane = false;
        // no query
        if (null == params) {
        }
        // showing items
        else if (!CommonUtils.isEmpty(visibleItems)) {
        }
        // working: presume it's going to be ok
        else if (isLoading()) {
        }
        // animating: presume it's going to be ok
        else if (isItemAnimating()) {
        } else {
            // aggregate the completion codes: pick the one with the highest priority
            TLRequestCompletion completion = null;
            boolean pending;
            Iterator iterator = areaData.values().iterator();
            // Any area without a completion counts as pending and hides the pane. Otherwise the
            // lowest mPriority wins, and on a tie the area met first in EnumMap order, which is
            // declaration order, is kept.
            while (true) {
                if (!iterator.hasNext()) {
                    pending = false;
                    break;
                }
                FragmentSearchSummary.AreaData data = (FragmentSearchSummary.AreaData) iterator.next();
                if (null == data) {
                    continue;
                }

                if (null == data.completion) {
                    pending = true;
                    break;
                }

                if (null == completion) {
                    completion = data.completion;
                } else if (data.completion.mPriority < completion.mPriority) {
                    completion = data.completion;
                }
            }
            if (pending) {
            } else if (null == completion) {
            } else {
                // no items
                if (completion == TLRequestCompletion.SUCCESS) {
                    retryVisible = false;
                    errorStyle = false;
                    messageId = R.string.stream_empty_search_generic;
                } else {
                    retryVisible = true;
                    errorStyle = true;
                }

                TLALogger.debug("FragmentSearchSummary::updatePaneError: toshow: code=" + completion);
                // Network errors and API or parse errors get specific texts; other failure codes,
                // such as ERROR_INTERNAL, leave messageId at 0 and fall back to the internal error
                // text below.
                if (completion == TLRequestCompletion.ERROR_NETWORK) {
                    messageId = R.string.error_network;
                } else if ((completion == TLRequestCompletion.ERROR_API) ||
                        (completion == TLRequestCompletion.ERROR_PARSE)) {
                    messageId = R.string.error_service_unavailable;
                }
                showPane = true;
            }
        }

        if (!showPane) {
            errorPane.getErrorPane().setVisibility(View.GONE);
        } else {
            int r_message = messageId > 0 ? messageId : R.string.error_internal;
            errorPane.getErrorTextView().setText(r_message);

            errorPane.setErrorStyle(errorStyle);
            errorPane.getRetryButton().setVisibility(retryVisible ? View.VISIBLE : View.GONE);
            errorPane.getErrorPane().setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when any area still holds an Action, meaning its request is in flight.
     */
    final boolean isLoading() {
        boolean loading = false;

        Iterator iterator = areaData.values().iterator();
        while (iterator.hasNext()) {
            FragmentSearchSummary.AreaData data = (FragmentSearchSummary.AreaData) iterator.next();
            if ((null != data) && (data.isPending())) {
                loading = true;
                break;
            }
        }

        return loading;
    }

    /**
     * Replaces items with a fresh build from the area responses; the change flags are only logged
     * here because view rebuilding is decided by the visible pass.
     */
    private void buildItemsVisual() {
        if (null == params) {
            TLALogger.debug("FragmentSearchSummary::buildItemsVisual: no params");
        } else {
            ItemsBuilder builder = new ItemsBuilder();
            builder.build();

            int changeFlags = builder.changeFlags;
            TLALogger.debug("FragmentSearchSummary::buildItemsVisual: " +
                    "cnt=" + items.size() +
                    " change=" + Integer.toHexString(changeFlags));

            if (changeFlags == 0) {
                TLALogger.debug("FragmentSearchSummary::buildItemsVisual: no change detected");
            }
        }
    }

    /**
     * Replaces visibleItems and rebuilds views with animation only when the tracker saw a change.
     * Flag bits: 0x1 new entry, 0x2 dropped entry, 0x4 moved entry, 0x8 changed object.
     */
    final void buildItemsVisible() {
        TLALogger.debug("FragmentSearchSummary::buildItemsVisible: ");

        VisibleItemsTracker tracker = new VisibleItemsTracker();
        tracker.collect();
        TLALogger.debug("FragmentSearchSummary::buildItemsVisible: " + "cnt=" + visibleItems.size() + " ch=" + Integer.toHexString(tracker.changeFlags));
        if (tracker.changeFlags == 0) {
            TLALogger.debug("FragmentSearchSummary::buildItemsVisible: no change detected");
        } else {
            buildItemViews(true);
        }
    }

    /**
     * At most one rebuild message is queued at a time, so repeated requests between frames
     * coalesce into one.
     */
    final void requestItemViews() {
        Handler handler = getItemViewHandler();
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * A queued message 1 means a rebuild is still outstanding, so it is done synchronously here.
     */
    private void flushPendingViews() {
        if (getItemViewHandler().hasMessages(1)) {
            buildItemViews(false);
        }
    }

    /**
     * Silently does nothing unless ready is set and the titled content has a positive width and
     * height; only then is a queued message removed, because this call satisfies it.
     */
    void buildItemViews(boolean animate) {
        TLALogger.debug("FragmentSearchSummary::buildItemViews: " +
                "a=" + animate +
                " ready=" + ready);

        if (ready) {
            View v = getTitledContent();
            if (Math.min(v.getWidth(), v.getHeight()) > 0) {
                Handler handler = getItemViewHandler();
                handler.removeMessages(1);

                ItemViewBuilder builder = new ItemViewBuilder();
                builder.animate = ANIMATIONS_ENABLED && animate;
                builder.build();
                hintHelper.requestShow();
            }
        }
    }

    final boolean isItemAnimating() {
        ViewListScenes list = getItemList();
        // A missing list counts as not animating.
        return (null != list && list.getItemAnimationRunningCount() > 0);
    }

    private Handler getItemViewHandler() {
        if (null == itemViewHandler) {
            itemViewHandler = new SearchHandler(this);
        }

        return itemViewHandler;
    }

    /**
     * Returns a snapshot of item count, list width and scroll offset, or null when not ready, when
     * nothing is visible, when there is no list, or when any value is 0. A list scrolled to the
     * top therefore yields null.
     */
    private StateViewList calcStateViewList() {
        StateViewList list = null;

        if (!ready) {
            TLALogger.debug("FragmentSearchSummary::calcStateViewList: not ready yet");
        } else {
            StateViewList viewList = new StateViewList();
            if (CommonUtils.isEmpty(visibleItems)) {
                TLALogger.debug("FragmentSearchSummary::calcStateViewList: no items visible");
            } else {
                viewList.count = visibleItems.size();
                ViewListScenes viewListScenes = getItemList();
                if (null == viewListScenes) {
                    TLALogger.debug("FragmentSearchSummary::calcStateViewList: no list view");
                } else {
                    viewList.width = viewListScenes.getWidth();
                    viewList.scrollY = viewListScenes.getScrollY();
                    if (!CommonUtils.acceptsAtLevel(viewList, TLALogger.getLogger(), 0)) {
                        TLALogger.debug("FragmentSearchSummary::calcStateViewList: not a valid state: " + viewList);
                    } else {
                        list = viewList;
                    }
                }
            }
        }

        return list;
    }

    final void reloadItems() {
        scheduleGettingItemsRemote();
    }

    /**
     * Maps an area to the id of its header view; a null area or one not handled below gives 0.
     */
    private static int areaViewId(TLSearchArea area) {
        int viewId = 0;

        if (null != area) {
            switch (area) {
                case OWN:
                    viewId = R.id.item_search_area_own;
                    break;

                case GLOBAL:
                    viewId = R.id.item_search_area_global;
                    break;
            }
        }

        return viewId;
    }

    // Inner classes

    public static class Params implements Parcelable, LevelFilter {
        public String query;

        public static Params fromQuery(String query) {
            Params result = new Params();

            result.query = query;

            return result;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{s");

            sb.append(".q[").append(query).append("]");

            sb.append("}");
            return sb.toString();
        }

        public boolean equals(Object o2) {
            boolean equal;

            if (this == o2) equal = true;
            else if (!(o2 instanceof Params)) {
                equal = false;
            } else {
                Params params = (Params) o2;
                equal = CommonUtils.equalsNullSafe(query, params.query);
            }

            return equal;
        }

        @Override
        public boolean accepts(Logger logger) {
            return this.acceptsAtLevel(logger, 0);
        }

        /**
         * Always accepts, so any Params instance counts as valid.
         */
        @Override
        public boolean acceptsAtLevel(Logger logger, int i) {
            return true;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Only the query is written; the Parcel constructor reads it back in the same single step.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(query);
        }

        public static final Parcelable.Creator CREATOR = new ParamsCreator3();

        public Params() {
        }

        Params(Parcel parcel) {
            query = parcel.readString();
        }
    }

    /**
     * Scroll snapshot used to restore the list after recreation; ItemViewBuilder applies it only
     * when both the item count and the width still match.
     */
    static class StateViewList implements Parcelable, LevelFilter {
        public int count;
        public int width;
        public int scrollY;

        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor: count, width, scrollY.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(count);
            parcel.writeInt(width);
            parcel.writeInt(scrollY);
        }

        public static final Parcelable.Creator CREATOR = new StateViewListCreator2();

        public StateViewList() {
        }

        StateViewList(Parcel parcel) {
            this.count = parcel.readInt();
            this.width = parcel.readInt();
            this.scrollY = parcel.readInt();
        }

        @Override
        public boolean accepts(Logger logger) {
            return acceptsAtLevel(logger, 0);
        }

        /**
         * All three values must be positive; for example count 12, width 1080 and scrollY 0 is
         * rejected.
         */
        @Override
        public boolean acceptsAtLevel(Logger logger, int i) {
            boolean z = false;

            if ((count > 0) && (width > 0) && (scrollY > 0)) {
                z = true;
            }

            return z;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Renders count 3, width 720 and scrollY 40 as {c:3, w=720, s.y:40}.
            sb.append("{c:").append(count).append(", w").append('=').append(width).append(", s" + ".y").append(':').append(scrollY);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Request state for one search area: action is non-null while a request is in flight,
     * completion stays null until the outcome is known, and response holds the last complete
     * response.
     */
    static class AreaData {
        public Response response;
        public TLRequestCompletion completion;
        public Action action;
        public final TLSearchArea area;

        public AreaData(TLSearchArea area) {
            this.area = area;
        }

        /**
         * Cancels first, then forgets the response and completion, returning the area to its
         * initial state.
         */
        public void reset() {
            cancel();

            response = null;
            completion = null;
        }

        /**
         * Running the stored action is how a request is dropped here; clearing it makes isPending
         * false and keeps the action from running twice.
         */
        public void cancel() {
            if (null != action) {
                action.run();
                action = null;
            }
        }

        public boolean isPending() {
            return null != action;
        }

        /**
         * An incomplete response is ignored and the previous one kept. A complete one always
         * replaces the stored one, and the result is true only when its payload differs.
         */
        final boolean setItems(Response newResponse) {
            boolean result = false;

            Response typed = Response.castTo(TLApiRequestGetSceneStreamBase.Response.class, newResponse);

            if (!Response.isComplete(typed)) {
                TLALogger.debug("FragmentSearchSummary::AreaData::setItems: " +
                        "[" + area + "] no data");
            } else {
                boolean changed = !Response.samePayload(response, typed);
                response = typed;

                if (!changed) {
                    TLALogger.debug("FragmentSearchSummary::AreaData::setItems: " +
                            "[" + area + "] no change");
                } else {
                    result = true;
                }
            }

            return result;
        }
    }

    /**
     * One tile: its area, its object, a flag for a replaced object, a holder bound only during an
     * ItemViewBuilder pass, per-area counts for the header, and bounds set by the layout.
     */
    static class ItemEntry implements FlowLayouts.LayoutItem {
        public TLSearchArea area;
        public TLObjectGeneric obj;
        public boolean changed;

        public ViewListScenes.SceneHolder view;
        public int areaItemCount;
        public int extraItemCount;

        public final Rect bounds = new Rect();

        private ItemEntry() {
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append("area").append(':').append(area).append(',').append(' ');
            sb.append("obj").append(':').append(obj).append(',').append(' ');
            sb.append("obj.ch").append(':').append(changed).append(' ');
            sb.append(',').append(' ');
            sb.append("area.item.cnt").append(':').append(' ').append(areaItemCount).append(',');

            sb.append(' ');
            sb.append("extra.item.cnt").append(':').append(extraItemCount);

            sb.append('}');
            return sb.toString();
        }

        /**
         * resetView and releaseView both just drop the holder reference; the list keeps owning the
         * view itself.
         */
        public void resetView() {
            view = null;
        }

        public void releaseView() {
            view = null;
        }

        /**
         * The object is assigned even when equal, so the entry always refers to the newest
         * instance, while changed records whether it differs.
         */
        public boolean updateObject(TLObjectGeneric newObj) {
            changed = !CommonUtils.equalsNullSafe(obj, newObj);
            // always assign
            obj = newObj;
            return changed;
        }

        /**
         * The layout reads the object's level as the item width and its rank as the item height.
         */
        @Override
        public int getWidth() {
            return obj.getLevel();
        }

        @Override
        public int getHeight() {
            return obj.getRank();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            bounds.set(left, top, right, bottom);
        }
    }

    /**
     * Node in the animation ordering graph. blocked holds the nodes whose current view overlaps
     * this node's target bounds, and blockers holds the nodes whose target bounds overlap this
     * node's current view.
     */
    static class AnimationNode {
        public int layer;
        public final ArrayList blockers = new ArrayList();
        public final ArrayList blocked = new ArrayList();
        public final ItemEntry item;
        public final int index;

        public AnimationNode(ItemEntry item, int index) {
            this.item = item;
            this.index = index;
        }
    }

    /**
     * Rebuilds items from the area responses, reusing old entries looked up by the pair key taken
     * from their area and brief, and records in changeFlags what differs from the previous list.
     */
    class ItemsBuilder {
        public List sourceItems;
        public int sourceCount;
        public HashMap byPair;
        public ArrayList built;
        public int totalEstimate;
        public int changeFlags;

        private ItemsBuilder() {
        }

        public void build() {
            // Reset per build, so the masonry layout sees only the current largest area.
            peakItemCount = 0;
            // With no previous items, sourceItems stays null and sourceCount stays 0, so every
            // entry counts as new.
            if (items != null) {
                sourceItems = items;
                sourceCount = sourceItems.size();
            }

            byPair = CommonUtils.indexBy(sourceItems, new PairMapper(this));

            TLSearchArea[] areas;
            int i;
            TLSearchArea area;
            FragmentSearchSummary.AreaData data;
            // Exactly two areas in fixed order, OWN then GLOBAL, with a break at index 1 so ++i
            // never reaches 2. The sum only sizes the list: for example 30 own results, 5 global
            // and a cap of 12 give a capacity of 17.
            areas = new TLSearchArea[]{TLSearchArea.OWN, TLSearchArea.GLOBAL};
            for (i = 0, area = areas[i]; true; area = areas[++i]) {
                data = (FragmentSearchSummary.AreaData) areaData.get(area);
                if ((null != data) && (null != data.response)) {
                    totalEstimate += Math.min(((TLApiRequestGetSceneStreamBase.Response) data.response.payload).mList.size(), itemCountMax);
                }
                if (i == 1) break;
            }

            built = new ArrayList(totalEstimate);

            TLSearchArea[] areas2;
            int index2;
            TLSearchArea area2;
            FragmentSearchSummary.AreaData data2;
            areas2 = new TLSearchArea[]{TLSearchArea.OWN, TLSearchArea.GLOBAL};
            // Areas are appended whole and in the same OWN, GLOBAL order, which lets layoutHeaders
            // treat items as consecutive runs per area.
            for (index2 = 0, area2 = areas2[index2]; true; area2 = areas2[++index2]) {
                data2 = (FragmentSearchSummary.AreaData) areaData.get(area2);
                if ((null != data2) && (null != data2.response)) {
                    appendAreaItems(((TLApiRequestGetSceneStreamBase.Response) data2.response.payload).mList, data2.area,
                            ((TLApiRequestGetSceneStreamBase.Response) data2.response.payload).mEstimatedTotalCnt,
                            itemCountMax);
                }
                if (index2 == 1) break;
            }

            // Entries left in the index were not reused by any current result, so they are gone;
            // their view references are dropped and bit 0x2 is set.
            if (!byPair.isEmpty()) {
                changeFlags |= 0x2;
                Iterator iterator = byPair.values().iterator();
                while (iterator.hasNext()) {
                    ItemEntry gEntry = (ItemEntry) iterator.next();
                    gEntry.resetView();
                }
            }

            items = built;
        }

        /**
         * Appends up to max entries for one area. count is how many are shown, and rest is how
         * many more exist, locally or remotely, for the header's "more" label. For example, 20
         * results with 57 estimated hits and a cap of 12 give count 12 and rest 45; with an
         * estimate of 0 the rest is 20 - 12 = 8.
         */
        private void appendAreaItems(List list, TLSearchArea area, int totalHits, int max) {
            // get interval length of the items to add
            int count = Math.min(list.size(), max);
            // the amount of unused but available (located remotely) items; drives the ':More' row
            int rest = Math.max(list.size(), totalHits) - count;
            // save item count as top possible length
            if (peakItemCount < count) {
                peakItemCount = count;
            }

            for (int i = 0; i < count; i++) {
                TLObjectGeneric obj = (TLObjectGeneric) list.get(i);
                // attempt to reuse existing entry
                TLSearchArea area2 = area;
                TLObjectBrief brief = obj.getBrief();
                // Removing the entry from the index lets each old entry be reused at most once; a
                // repeated object later in the list gets a new entry.
                ItemEntry entry = (ItemEntry) this.byPair.remove(new Pair(area2, brief));

                if (null != entry) {
                    if (entry.updateObject(obj)) {
                        this.changeFlags |= 0x8;
                    }
                    // A reused entry at a different index than in the old list, or past its end,
                    // counts as moved (0x4).
                    int i1 = built.size();
                    if (i1 >= this.sourceCount ||
                            this.sourceItems.get(i1) != entry) {
                        this.changeFlags |= 0x4;
                    }
                } else {
                    entry = new ItemEntry();
                    entry.area = area;
                    entry.updateObject(obj);
                    this.changeFlags |= 0x1;
                }
                // Every entry of an area carries the same count and rest; layoutHeaders reads them
                // from the first entry of each run.
                entry.areaItemCount = count;
                entry.extraItemCount = rest;

                this.built.add(entry);
            }
        }
    }

    /**
     * Makes every current item visible and diffs against the previous visibleItems, using identity
     * because ItemEntry keeps Object.equals. It uses the same flag bits as ItemsBuilder.
     */
    private class VisibleItemsTracker {
        public List previousVisible;
        public int previousCount;
        public ArrayList remaining;
        public ArrayList newVisible;
        public int newCount;
        public List currentItems;
        public int currentCount;
        public int changeFlags;

        public void collect() {
            if (items != null) {
                currentItems = items;
                currentCount = currentItems.size();
            }
            newCount = currentCount;
            if (visibleItems != null) {
                previousVisible = visibleItems;
                previousCount = previousVisible.size();
            }
            remaining = new ArrayList();
            if (previousCount > 0) {
                remaining.addAll(previousVisible);
            }
            newVisible = new ArrayList(newCount);
            if (currentCount > 0) {
                Iterator iterator = currentItems.iterator();

                while (iterator.hasNext()) {
                    ItemEntry uEntry = (ItemEntry) iterator.next();

                    // remove() both checks membership and shrinks remaining, so whatever is left
                    // afterwards was visible before but is no longer present.
                    if (remaining.remove(uEntry)) {
                        if (uEntry.changed) {
                            changeFlags |= 0x8;
                        }
                        int i2 = newVisible.size();
                        // An entry whose index differs from its old visible index counts as moved.
                        if (i2 >= previousCount || previousVisible.get(i2) != uEntry) {
                            changeFlags |= 0x4;
                        }
                    } else {
                        changeFlags |= 0x1;
                    }

                    newVisible.add(uEntry);
                }
            }
            if (!remaining.isEmpty()) {
                changeFlags |= 0x2;

                Iterator iterator = remaining.iterator();
                while (iterator.hasNext()) {
                    ItemEntry gEntry = (ItemEntry) iterator.next();
                    // Dropped entries lose their holder so they no longer refer to a view of the
                    // list.
                    gEntry.view = null;
                }
            }

            newVisible.trimToSize();
            newCount = newVisible.size();
            visibleItems = newVisible;
        }
    }

    /**
     * Binds visibleItems to the holders already in the list, removes holders that match nothing,
     * lays out headers and tiles, creates missing views, moves views with or without animation and
     * finally restores a scroll position.
     */
    class ItemViewBuilder {
        boolean animate;
        public List items;
        public int itemCount;
        public HashMap byBrief;
        public HashMap byLocalUuid;
        public HashMap byUuid;
        public ArrayList newItems;
        public int changeFlags;
        public ViewListScenes scenes;
        public Point viewSize;
        public Point outerPad;
        public Point innerPad;
        public Point contentSize;
        public int hideDuration;
        public int moveDuration;
        public int moveDelay;
        public ArrayList animationPlan;

        private ItemViewBuilder() {
        }

        public void build() {
            if (visibleItems != null) {
                items = visibleItems;
                itemCount = visibleItems.size();
            }
            // Three lookup tables over the visible entries: by brief, by local UUID and by server
            // UUID.
            byBrief = CommonUtils.indexBy(items, new BriefMapper(this));
            byLocalUuid = CommonUtils.indexBy(items, new LocalUuidMapper(this));
            byUuid = CommonUtils.indexBy(items, new UuidMapper(this));
            newItems = new ArrayList();

            scenes = getItemList();
            viewSize = new Point(scenes.getWidth(), scenes.getHeight());
            // Each holder with an object is matched first by exact brief. Only when its brief has
            // a local UUID does it fall back to the server UUID if present, else the local one;
            // such a match marks the entry changed so the new object is bound.
            int cnt = scenes.getItemCount();
            for (int i = 0; i < cnt; i++) {
                ViewListScenes.SceneHolder holder = scenes.getSceneItem(i);
                TLObjectGeneric obj = holder.getObj();
                if (null != obj) {
                    ItemEntry entry = null;
                    // try to match exact objects
                    TLObjectBrief brief = obj.getBrief();
                    entry = (ItemEntry) byBrief.get(brief);

                    // of no exactly matched object then found by UUID and mark as changed
                    if (null == entry) {
                        if (brief.hasLocalUuid()) {
                            if (brief.hasUuid()) {
                                entry = (ItemEntry) byUuid.get(brief.mUuid);
                            } else {
                                entry = (ItemEntry) byLocalUuid.get(brief.mUuidLocal);
                            }
                            if (null != entry) {
                                entry.changed = true;
                            }
                        }
                    }

                    // Unmatched holders are queued for removal and set bit 0x2.
                    if (null == entry) {
                        newItems.add(holder);
                        changeFlags |= 0x2;
                    } else {
                        entry.view = holder;
                    }
                }
            }

            Resources res = getResources();
            outerPad = new Point(res.getDimensionPixelSize(R.dimen.screen_user_scenes_content_outer_pad_horz), res.getDimensionPixelSize(R.dimen.screen_user_scenes_content_outer_pad_vert));
            innerPad = new Point(res.getDimensionPixelSize(R.dimen.screen_user_scenes_content_inner_pad_horz), res.getDimensionPixelSize(R.dimen.screen_user_scenes_content_inner_pad_vert));

            if (animate) {
                hideDuration = res.getInteger(R.integer.screen_user_scenes_hide_duration);
                moveDuration = res.getInteger(R.integer.screen_user_scenes_move_duration);
                moveDelay = res.getInteger(R.integer.screen_user_scenes_move_delay);
            }

            // Content width is the view width minus the outer pad on both sides, for example 1080
            // - 2 * 24 = 1032; layoutHeaders fills in the height.
            contentSize = new Point(viewSize.x - outerPad.x * 2, 0);
            layoutHeaders();

            // List height and the load-more area both follow the content bottom computed by
            // layoutHeaders.
            scenes.setAllItemsHeight(contentSize.y, animate);
            scenes.setLoadMoreRect(0, contentSize.y, viewSize.x);

            Iterator iterator = newItems.iterator();
            while (iterator.hasNext()) {
                ViewListScenes.SceneHolder holder = (ViewListScenes.SceneHolder) iterator.next();

                // hideDuration stays 0 when not animating, since it is only read from resources
                // for animated builds.
                holder.remove(animate, hideDuration);
            }

            if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                    ItemEntry iEntry = (ItemEntry) items.get(i);

                    int widthValue = iEntry.bounds.width();
                    int heightValue = iEntry.bounds.height();
                    // need new view
                    if (null == iEntry.view) {
                        changeFlags |= 0x1;

                        int left = iEntry.bounds.left;
                        int top = iEntry.bounds.top;
                        iEntry.view = scenes.addScene(iEntry.obj, left, top, left + widthValue, top + heightValue);
                        iEntry.changed = false;
                    }
                    // set the already existing or created view
                    if (iEntry.changed) {
                        iEntry.view.setObj(iEntry.obj);
                        iEntry.changed = false;
                    }
                }

                boolean animating = false;
                // apply layout immediately
                if (!animate) {
                    Iterator iterator1 = items.iterator();

                    while (iterator1.hasNext()) {
                        ItemEntry uEntry = (ItemEntry) iterator1.next();
                        uEntry.view.setBounds(uEntry.bounds, false, 0L, 0L);
                    }
                }
                // prepare animation plan for items
                else {
                    prepareAnimationPlan();
                    Rect rect = new Rect(0, 0, viewSize.x, viewSize.y);
                    rect.offset(0, scenes.getScrollY());
                    if ((changeFlags & 0x10) != 0) {
                        rect.top = 0;
                    }

                    // Moves are staggered: each view that actually starts moving pushes the next
                    // one back by moveDelay. With a delay of 30, moving views start at 0, 30, 60,
                    // while views already in place do not add delay.
                    int delay = 0;
                    Iterator iterator2 = animationPlan.iterator();
                    while (iterator2.hasNext()) {
                        ItemEntry rEntry = (ItemEntry) iterator2.next();

                        if (rEntry.view.setBounds(rEntry.bounds, true, moveDuration, delay)) {
                            animating = true;
                            delay += moveDelay;
                        }
                    }
                }

                // Holder references are valid only during this pass; the next build matches them
                // again from the list.
                Iterator iterator3 = items.iterator();
                while (iterator3.hasNext()) {
                    ItemEntry uEntry = (ItemEntry) iterator3.next();
                    uEntry.view = null;
                }

                if ((changeFlags & 0x10) != 0) {
                    TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " + "something added to the top, will not restore state");
                    scenes.scrollTo(0, 0);
                    savedListState = null;
                    pendingListState = null;
                    scrollTargetObject = null;
                }

                // match the scroll target object by its brief
                if (null != scrollTargetObject) {
                    TLObjectBrief targetBrief = scrollTargetObject.getBrief();
                    scrollTargetObject = null;
                    ItemEntry entry = null;

                    if (!CommonUtils.isEmpty(visibleItems)) {
                        Collection items = visibleItems;
                        Iterator visibleIterator = items.iterator();
                        while (visibleIterator.hasNext()) {
                            ItemEntry eEntry = (ItemEntry) visibleIterator.next();
                            TLObjectBrief eBrief = eEntry.obj.getBrief();

                            if (CommonUtils.matchesItem(targetBrief, eBrief, 8)) {
                                entry = eEntry;
                                break;
                            }
                        }
                    }

                    if (null != entry) {
                        int calculatedTop = entry.bounds.top <= outerPad.y ? 0 : (entry.bounds.top - innerPad.y);
                        TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " + "restore as per obj" +
                                " scrollY=" + calculatedTop);
                        scenes.scrollTo(0, calculatedTop);
                        savedListState = null;
                        pendingListState = null;
                    }
                }

                // A saved state is skipped while tiles animate. A restored state wins over a
                // pending one; both are cleared either way, and the result is applied only when
                // item count and width still match, for example 17 items at width 1080. With no
                // items this whole block is skipped and both states are kept.
                StateViewList listState = null;
                if (animating) {
                    TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " + "will animate, will not restore state");
                } else if (null != savedListState) {
                    listState = savedListState;
                } else if (null != pendingListState) {
                    listState = pendingListState;
                }
                // clear if not dropped explicitly
                savedListState = null;
                pendingListState = null;

                if (null == listState) {
                    TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " +
                            "no state to restore");
                } else if (listState.count != items.size()) {
                    TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " +
                            "item counts don't match:" + " st.c=" + listState.count + ", real.c=" + items.size());
                } else if (listState.width != viewSize.x) {
                    TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " +
                            "widths don't match:" + " st.w=" + listState.width + ", real.w=" + viewSize.x);
                } else {
                    TLALogger.debug("FragmentSearchSummary::BuilderItemViews::build: " +
                            "restore scrollY=" + listState.scrollY);
                    scenes.scrollTo(0, listState.scrollY);
                }
            }
        }

        /**
         * With no items the content is one screen tall. Otherwise the mode is forced to rows, with
         * views recycled and animation dropped when it changes, and each area run gets a header
         * followed by its tiles.
         */
        private void layoutHeaders() {
            if (itemCount <= 0) {
                contentSize.y = viewSize.y;
            } else {
                Resources dm = getResources();
                int headerHeight = dm.getDimensionPixelSize(R.dimen.screen_user_scenes_header_searcharea_height);

                LayoutMode mode = LayoutMode.TILE_ON_ROW;
                if (layoutMode != mode) {
                    layoutMode = mode;
                    scenes.recycleItems();
                    animate = false;
                }

                FlowLayouts.LayoutBase layout = null;
                if (layoutMode.mLayoutType == SceneLayoutType.TILE) {
                    // Masonry height: the view height minus the title bar and two headers, but at
                    // least two headers; with 1800, 168 and 120 this gives 1392.
                    int commonHeight = Math.max(viewSize.y - titleBarHeight - headerHeight * 2, headerHeight * 2);
                    // create masonry layout helper
                    layout = new FlowLayouts.MasonryLayout(contentSize.x, innerPad.x, innerPad.y, outerPad.x, commonHeight, peakItemCount);
                } else {
                    // the range of possible bunch height is known
                    int commonHeight = Math.max(Math.min(viewSize.y - titleBarHeight - headerHeight, headerHeight * 4), headerHeight * 2);
                    // create summary area layout helper
                    layout = new FlowLayouts.JustifiedRowLayout(contentSize.x, innerPad.x, innerPad.y, outerPad.x, commonHeight, itemCountMax);
                }

                int totalHeight = outerPad.y + titleBarHeight;

                // Items form consecutive runs per area, and each entry exists only when its area's
                // count is at least 1, so i always advances by a positive amount. The layout's
                // return value becomes the running height for the next header.
                for (int i = 0; i < itemCount; ) {
                    ItemEntry item = (ItemEntry) items.get(i);
                    int top = totalHeight + innerPad.y;
                    // lay header
                    int viewId = areaViewId(item.area);
                    scenes.setHeaderViewRect(viewId, 0, top, viewSize.x, headerHeight);
                    // lay content bunch
                    top += headerHeight;
                    View headerView = scenes.getViewById(viewId);
                    if (null != headerView) {
                        TextView more = (TextView) headerView.findViewById(R.id.header_searcharea_more);
                        // The "more" label is hidden when no extra hits exist; otherwise it shows
                        // the plural text for that count.
                        if (item.extraItemCount <= 0) {
                            more.setVisibility(View.GONE);
                        } else {
                            more.setVisibility(View.VISIBLE);
                            more.setText(getResources().getQuantityString(R.plurals.search_area_more_n, item.extraItemCount, item.extraItemCount));
                        }
                    }

                    totalHeight = layout.layout(items, i, i + item.areaItemCount, top);

                    // next bunch index
                    i += item.areaItemCount;
                }

                // The outer pad is added below the last run, and the content is never shorter than
                // the view.
                int bottom = totalHeight + outerPad.y;
                contentSize.y = Math.max(bottom, viewSize.y);
            }
        }

        /**
         * Orders animated moves by overlap: every item's target bounds are tested against every
         * other item's current view, which needs a view for each item, as the creation loop above
         * ensures. Items that overlap nothing form layer 0; then nodes with no blockers are taken
         * layer by layer. If A's target overlaps B's current view, A goes in layer 1 and B in
         * layer 2; if A and B swap places, neither is ever unlocked and both share the last layer.
         */
        private void prepareAnimationPlan() {
            long start = System.currentTimeMillis();
            ArrayList nodes = new ArrayList(itemCount);
            for (int i = 0; i < itemCount; i++) {
                nodes.add(new AnimationNode((ItemEntry) items.get(i), i));
            }
            // find dependencies by geometry
            for (int i = 0; i < itemCount; i++) {
                AnimationNode first = (AnimationNode) nodes.get(i);
                for (int j = 0; j < itemCount; j++) {
                    if (j != i) {
                        AnimationNode second = (AnimationNode) nodes.get(j);
                        if (Rect.intersects(first.item.bounds, second.item.view.getBounds())) {
                            first.blocked.add(second);
                            second.blockers.add(first);
                        }
                    }
                }
            }
            // arrange plan by layers: bottom one to be animated first, then its blockers and so on
            // first fill up the bottom layer and remove those nodes from source list
            ArrayList planNodes = new ArrayList(itemCount);
            for (int i = 0; i < nodes.size(); ) {
                AnimationNode node = (AnimationNode) nodes.get(i);
                if (node.blockers.isEmpty() && node.blocked.isEmpty()) {
                    node.layer = 0;
                    planNodes.add(node);
                    nodes.remove(i);
                } else {
                    i++;
                }
            }
            int n = 1;

            while (!nodes.isEmpty()) {
                int size = nodes.size();
                // get the nodes that aren't blocked by any yet
                ArrayList unlocked = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    AnimationNode node = (AnimationNode) nodes.get(i);
                    if (node.blockers.isEmpty()) {
                        unlocked.add(node);
                    }
                }
                // there're no unlocked nodes left, so break the loop
                if (unlocked.isEmpty()) {
                    break;
                }
                // remove unlocked nodes from the source list and
                // remove corresponding references from blockers array of other nodes
                Iterator iterator = unlocked.iterator();
                while (iterator.hasNext()) {
                    AnimationNode lNode = (AnimationNode) iterator.next();

                    lNode.layer = n;
                    planNodes.add(lNode);
                    nodes.remove(lNode);
                    // remove the dependency
                    Iterator blockedIterator = lNode.blocked.iterator();
                    while (blockedIterator.hasNext()) {
                        AnimationNode bNode = (AnimationNode) blockedIterator.next();
                        // Removing a placed node from the blockers lists of the nodes it blocks is
                        // what can unlock them in the next round.
                        bNode.blockers.remove(lNode);
                    }
                }

                n++;
            }

            int size = nodes.size();
            // the remaining nodes block each other, put them on one last layer
            Iterator restIterator = nodes.iterator();
            while (restIterator.hasNext()) {
                ((AnimationNode) restIterator.next()).layer = n;
            }
            planNodes.addAll(nodes);

            // The final order comes from ItemComparator; the layer numbers set above are the input
            // it has to work with.
            Collections.sort(planNodes, new ItemComparator(this));
            // produce animation plan
            animationPlan = new ArrayList(itemCount);
            Iterator planIterator = planNodes.iterator();
            while (planIterator.hasNext()) {
                FragmentSearchSummary.AnimationNode node = (FragmentSearchSummary.AnimationNode) planIterator.next();
                animationPlan.add(node.item);
            }

            long d = System.currentTimeMillis() - start;
            TLALogger.debug("FragmentSearchSummary::BuilderItemViews::prepareAnimationPlan: " +
                    "d=" + d + "ms, all.cnt=" + itemCount + ", rest.cnt=" + size);
        }
    }
}
