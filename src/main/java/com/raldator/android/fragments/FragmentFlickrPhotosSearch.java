/*
 * Drives a Flickr photo search screen. A query from Params or from the search field is sent
 * through the app's data provider. The returned photo list is merged into PhotoItem records, and
 * those records are laid out as positioned holders inside ViewListFlickrPhotos. A refresh runs
 * through requestItems, scheduleGettingItems and updateViews. Those calls run ItemsBuilder
 * (response to photoItems), then VisibleItemsBuilder (photoItems to visibleItems), and then
 * ItemViewsBuilder (visibleItems to on-screen holders, optionally animated) when the visible set
 * changed. A lazily created Handler carries deferred fetches and coalesced view builds, and scroll
 * position survives recreation through StateViewList or through a pending photo that the list
 * scrolls to.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.text.method.LinkMovementMethod;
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
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FlowLayouts;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewListFlickrPhotos;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.android.views.ViewSearchView;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosSearch;
import com.raldator.common.protocol.flickr.TLFlickrPhoto;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FragmentFlickrPhotosSearch extends BaseFragment {
    /**
     * Every bundle key is prefixed with the fully qualified class name plus '#', so these entries
     * cannot collide with keys that the base class or other fragments write into the same bundle.
     */
    private static final String KEY_PREFIX = FragmentFlickrPhotosSearch.class.getName() + "#";
    private static final String KEY_PARAMS = KEY_PREFIX + "params";
    private static final String KEY_LIST_STATE = KEY_PREFIX + "view_list";
    private static final String KEY_ITEM_TOP = KEY_PREFIX + "item_top";
    private static final String KEY_QUERY = KEY_PREFIX + "query";
    private static final String KEY_QUERY_EDITING = KEY_PREFIX + "query_editing";
    /**
     * Animated item moves happen only when this flag is true. buildItemViews ANDs it with its own
     * argument, so when it is false every rebuild places views at once.
     */
    private static final boolean DEBUG = TLAApplication.SDK_AT_LEAST_12;
    /**
     * 15 × 60 × 1000 = 900000 ms. When a fetch ends with no request left pending, message code 3
     * is posted again after this delay.
     */
    private static final long DIRTY_ITEMS_INTERVAL = 15 * 60 * 1000L;
    private final ErrorPaneView errorPane;
    private int titleBarHeight;
    /**
     * Null until a Params arrives through onActivate or the saved bundle. While it is null, no
     * fetch starts, buildItemsVisual leaves photoItems alone, and the error pane stays hidden.
     */
    Params params;
    private int itemSize;
    /**
     * Holds the PhotoItem records in the order of the last complete response. ItemsBuilder
     * replaces the list on every rebuild, and VisibleItemsBuilder copies it into visibleItems.
     */
    private ArrayList photoItems;
    /**
     * query is the string sent to the data provider, while queryEditing is the text shown in and
     * restored into the search field. setParams sets both to the new params' query.
     */
    String query;
    String queryEditing;
    LicenseLoader itemLoader;
    /**
     * itemsCompletion is null before any fetch finishes and is cleared at the start of each fetch.
     * A null value keeps the error pane hidden.
     */
    Response itemsResponse;
    TLRequestCompletion itemsCompletion;
    SearchView searchView;
    private boolean pendingIconify;
    /**
     * Non-null while a data-provider request is outstanding. isLoading reads it,
     * scheduleGettingItems refuses to start a second request while it is set, and stopAllTasks
     * runs and clears it.
     */
    Action pendingRequest;
    /**
     * Mirrors photoItems after VisibleItemsBuilder runs. onDestroyView nulls it, so the next pass
     * treats every record as newly visible.
     */
    ArrayList visibleItems;
    /**
     * Cleared in onDestroyView. buildItemViews and calcStateViewList return early while it is
     * false, so no layout pass or scroll capture touches a view that is gone.
     */
    boolean ready;
    /**
     * restoredListState comes from the saved bundle, while pendingListState is captured from the
     * live list. Whenever both exist, restoredListState wins, and the next ItemViewsBuilder pass
     * clears both.
     */
    private StateViewList restoredListState;
    private StateViewList pendingListState;
    /**
     * This is the photo to scroll to on the next ItemViewsBuilder pass. It is consumed on that
     * pass whether or not a matching visible item is found.
     */
    private TLFlickrPhoto pendingPhoto;
    private Handler handler;
    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private final ViewListFlickrPhotos.FlickrListener listListener;
    private final LicenseLoader.LicenseHost loadMoreListener;
    private final ViewEditText.OnUrlClickListener linkClickListener;
    private final BaseFragment.FragmentHintHost hintListener;
    private final HintHelper hintController;
    private final View.OnClickListener retryClickListener;

    /**
     * All listener objects are built once here, so the same instances can be registered and later
     * removed. For example, onDestroyView unregisters the very layout observer that onViewCreated
     * added.
     */
    public FragmentFlickrPhotosSearch() {
        super(false);
        errorPane = new ErrorPaneView();
        globalLayoutListener = new FlickrLayoutObserver(this);
        listListener = new FlickrPhotoListListener(this);
        loadMoreListener = new LicenseHostCallback(this);
        linkClickListener = new FlickrSearchUriClickListener(this);
        hintListener = new FlickrSearchHintPolicy(this);
        hintController = new HintHelper(hintListener);
        retryClickListener = new SearchRaldaTorClickListener(this);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
        contentView = new BaseFragment.FragmentContent(this);
        contentView.setRefreshClickListener(new FlickrRefreshClickListener(this));
    }

    @Override
    @TargetApi(11)
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // titleBarHeight offsets the progress indicator and is the starting y of the item layout,
        // so the first row sits below the title bar.
        titleBarHeight = getResources().getDimensionPixelSize(R.dimen.titlebar_height);
        actionBar.setPrimaryClickListener(new ScrollToTopClickListener(this));
        if (bundle != null) {
            params = (Params) bundle.getParcelable(KEY_PARAMS);
            // Both query strings are restored only together with params. A bundle without params
            // leaves them null, and the Params passed to onActivate later sets them.
            if (params != null) {
                query = bundle.getString(KEY_QUERY);
                queryEditing = bundle.getString(KEY_QUERY_EDITING);
            }
        }
        if (bundle != null) {
            StateViewList listState = (StateViewList) bundle.getParcelable(KEY_LIST_STATE);
            // The saved scroll state is kept only if StateViewList accepts it, which needs a
            // positive count, width and scrollY. A list saved at the very top therefore restores
            // nothing and simply starts at zero.
            if (CommonUtils.acceptsAtLevel(listState, TLALogger.getLogger(), 0)) {
                TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::onCreate: read list view state: ").append(listState).toString());
                restoredListState = listState;
            }
            pendingPhoto = (TLFlickrPhoto) bundle.getSerializable(KEY_ITEM_TOP);
        }
        // The loader is created with the load-more callback. Its license ids go into every search
        // request made by scheduleGettingItems.
        itemLoader = new LicenseLoader(loadMoreListener);
        // This is the fixed cell size handed to FlowLayouts.FixedColumnLayout in
        // computeContentHeight.
        itemSize = getResources().getDimensionPixelSize(R.dimen.imagelist_item_size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        return registerView(inflater.inflate(R.layout.fragment_flickr_photos_search, group, false));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        contentView.attach(view.findViewById(R.id.swiperefresh));
        contentView.setProgressTop(titleBarHeight);
        errorPane.attach(view.findViewById(R.id.pane_error));
        ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new PaneErrorClickListener(this));
        // The same listener instance is removed in onDestroyView. The list listener set on the
        // next line is likewise reset to null there.
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        getListView().setListener(listListener);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // This lays out item views only if ready is already true and the titled content has a
        // nonzero width and height. Otherwise buildItemViews returns without effect.
        buildItemViews(false);
    }

    @Override
    public void onActivate(Class fromClass, Object argument) {
        super.onActivate(fromClass, argument);
        getListView().activate();
        // A Params argument replaces the search, resetting everything only when the query differs.
        // A TLFlickrPhoto argument only marks that photo to scroll to on the next view build, and
        // any other argument leaves state unchanged.
        if (argument instanceof Params) {
            setParams((Params) argument);
        } else if (argument instanceof TLFlickrPhoto) {
            pendingPhoto = (TLFlickrPhoto) argument;
        }
        // Every activation asks for items again. If a request is still pending,
        // scheduleGettingItems just logs and returns, but the views are still refreshed by
        // requestItems.
        itemLoader.retry();
        requestItems(false);
        hintController.requestShow();
    }

    @Override
    protected void onActivated() {
        hintController.requestShow();
    }

    @Override
    public void onDeactivate(Class toClass) {
        // searchView is null whenever the options menu is destroyed, so focus is cleared only on a
        // live search field.
        if (searchView != null) {
            searchView.clearFocus();
        }
        getListView().deactivate();
        // The list and the loader are stopped before the base class deactivates.
        itemLoader.stop();
        super.onDeactivate(toClass);
    }

    @Override
    public void onPause() {
        // Runs any view build still queued as message 6 right away, so the list matches the latest
        // items before state may be saved. This is skipped when the fragment is being removed.
        if (!isRemoving()) {
            flushPendingBuild();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable(KEY_PARAMS, params);
        StateViewList stateViewList;
        // A bundle state not yet applied is saved again unchanged, so repeated recreation before
        // any layout pass does not lose it. Otherwise the state is taken from the live view, or
        // from the copy captured in onDestroyView when there is no view.
        if (restoredListState != null) {
            stateViewList = restoredListState;
        } else {
            if (getView() != null) {
                pendingListState = calcStateViewList();
            }
            stateViewList = pendingListState;
        }
        if (stateViewList != null) {
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::onSaveInstanceState: try to save list view state: ").append(stateViewList).toString());
            bundle.putParcelable(KEY_LIST_STATE, stateViewList);
        }
        bundle.putSerializable(KEY_ITEM_TOP, pendingPhoto);
        bundle.putString(KEY_QUERY, query);
        bundle.putString(KEY_QUERY_EDITING, queryEditing);
    }

    @Override
    public void onStop() {
        if (!isRemoving()) {
            flushPendingBuild();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The state must be captured before ready is cleared and visibleItems is nulled below.
        // calcStateViewList returns null without either.
        pendingListState = calcStateViewList();
        getListView().setListener(null);
        ViewUtils.removeGlobalLayoutListenerCompat(getView(), globalLayoutListener);
        ready = false;
        if (photoItems != null) {
            for (PhotoItem item : (ArrayList<PhotoItem>) photoItems) {
                item.clearView();
            }
        }
        // With visibleItems gone, the next VisibleItemsBuilder pass flags every record as new (bit
        // 1), which forces a full view build on the recreated list.
        visibleItems = null;
        errorPane.detach();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_flickr_photos_search, menu);
        MenuItem item = menu.findItem(R.id.menu_search_flickr);
        if (item != null) {
            ViewSearchView view = (ViewSearchView) android.support.v4.view.MenuItemCompat.getActionView(item);
            if (view != null) {
                searchView = view;
                view.setIconifiedByDefault(false);
                view.setQueryHint(getString(R.string.flickrphotossearch_search_hint));
                // The same text is shown and kept for restoring. Passing false sets the text
                // without submitting it as a query.
                view.setQuery(queryEditing, false);
                view.setQueryToRestore(queryEditing);
                view.setOnQueryTextListener(new FlickrSearchQueryListener(this));
                // Opens the search field once, only while the fragment is activated, and clears
                // the flag so later menu rebuilds do not open it again.
                if (isActivated() && pendingIconify) {
                    pendingIconify = false;
                    view.setIconified(false);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // While a hint is showing, neither search nor refresh is handled here, and the item falls
        // through to the base class.
        if (hintController.getCurrentHint() == null) {
            switch (item.getItemId()) {
                default:
                    handled = false;
                    break;

                // The search item is reported as handled without any action in this method.
                case R.id.menu_search:
                    break;

                case R.id.menu_refresh:
                    // The provider's held search result is released before requestItems asks the
                    // provider again.
                    getApp().getDataProvider().releaseFlickrSearch();
                    requestItems(false);
                    break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Dropping the reference lets onDeactivate skip the view that belonged to the destroyed
        // menu.
        searchView = null;
        super.onDestroyOptionsMenu();
    }

    @Override
    protected void stopAllTasks() {
        // Hints stop first, then the loader's request is cancelled. The pending action is then run
        // and cleared, so isLoading reports false afterwards.
        hintController.stop();
        itemLoader.cancelRequest();
        if (pendingRequest != null) {
            pendingRequest.run();
            pendingRequest = null;
        }
        if (photoItems != null) {
            for (PhotoItem item : (ArrayList<PhotoItem>) photoItems) {
                item.release();
            }
        }
        // The field is checked directly rather than through getHandler, so stopping never creates
        // a Handler. This drops both the deferred fetch (code 3) and any queued build (code 6).
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.stopAllTasks();
    }

    /**
     * findChildView can return null. isItemAnimationRunning, clearLoadMoreState and
     * calcStateViewList check for that, while the other callers assume the view exists.
     */
    final ViewListFlickrPhotos getListView() {
        return (ViewListFlickrPhotos) findChildView(R.id.list);
    }

    /**
     * Returns null for a null holder, a holder without a photo, or an empty photoItems list. The
     * first pass looks for the identical photo object; the second pass takes the first record
     * whose photo mId equals the holder's.
     */
    PhotoItem findPhotoItem(ViewListFlickrPhotos.FlickrPhotoHolder holder) {
        PhotoItem found = null;
        if (holder == null) {
            return null;
        }
        TLFlickrPhoto photo = holder.getPhoto();
        if (photo == null) {
            return null;
        }
        if (CommonUtils.isEmpty(photoItems)) {
            return null;
        }
        // Prefer the very same photo instance, then fall back to matching ids
        Iterator iterator = photoItems.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            PhotoItem item = (PhotoItem) iterator.next();
            if (item.photo == photo) {
                found = item;
                break;
            }
        } while (true);
        if (found != null) {
            return found;
        }
        iterator = photoItems.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            PhotoItem item = (PhotoItem) iterator.next();
            if (CommonUtils.equalsNullSafe(photo.mId, item.photo.mId)) {
                found = item;
                break;
            }
        } while (true);
        return found;
    }

    private void setParams(Params params) {
        // Params.acceptsAtLevel always returns true, so this check only stops values that
        // CommonUtils.acceptsAtLevel itself rejects.
        if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentFlickrPhotosSearch::setParams: invalid value");
            return;
        }
        // Params.equals compares only query, so new Params with the same query but different
        // content are ignored here.
        if (CommonUtils.equalsNullSafe(this.params, params)) {
            TLALogger.debug("FragmentFlickrPhotosSearch::setParams: no change");
            return;
        } else {
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::setParams: new: ").append(CommonUtils.describe(params)).append(" was ").append(CommonUtils.describe(this.params)).toString());
            // For example, switching from "cats" to "dogs" stops all tasks and drops the response,
            // completion, records, saved scroll states and pending photo. It then recycles the
            // list views and rebuilds. No fetch starts here; onActivate calls requestItems right
            // after setParams.
            this.params = params;
            query = this.queryEditing = this.params.query;
            stopAllTasks();
            itemsResponse = null;
            itemsCompletion = null;
            photoItems = null;
            visibleItems = null;
            pendingListState = null;
            restoredListState = null;
            pendingPhoto = null;
            getListView().recycleItems();
            updatePaneError();
            buildItemViews(false);
            return;
        }
    }

    void scheduleGettingItems(boolean delayed, boolean more) {
        TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::scheduleGettingItems: t=").append(pendingRequest != null).append(" params: ").append(params).append(" delayed=").append(delayed).append(" more=").append(more).toString());
        // Only one request is allowed at a time. A call made while one is outstanding changes
        // nothing, not even the queued messages.
        if (pendingRequest != null) {
            TLALogger.debug("FragmentFlickrPhotosSearch::scheduleGettingItems: already in progress");
            return;
        }
        // Any queued code 3 message is removed first, whether deferred or the 15-minute recheck,
        // so at most one stays queued.
        getHandler().removeMessages(3);
        if (delayed) {
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::scheduleGettingItems: t=").append(pendingRequest != null).append(" params: ").append(params).append(" delayed=").append(delayed).append(" more=").append(more).append(" - scheduled").toString());
            Handler delayedHandler = getHandler();
            // The deferred path posts code 3 at once rather than after a delay. Its arg1 carries
            // the more flag as 1 or 0, and this is the only place that flag is used.
            delayedHandler.sendMessage(delayedHandler.obtainMessage(3, more ? 1 : 0, 0));
            return;
        }
        // Clearing the completion hides the error pane until this fetch ends, including when the
        // method returns below for lack of params.
        itemsCompletion = null;
        if (params == null) {
            TLALogger.debug("FragmentFlickrPhotosSearch::scheduleGettingItems: no params");
            return;
        }
        FlickrItemsResponseHandler responseHandler = new FlickrItemsResponseHandler(this);
        // The provider returns an outstanding request, if any, together with a response that is
        // already available. setItems keeps that response only if it is complete.
        LoadResult loadResult = getApp().getDataProvider().getFlickrPhotosSearch(query, itemLoader.getLicenseIds(), false, responseHandler);
        pendingRequest = loadResult.request;
        setItems(loadResult.response);
        // With no request pending, the fetch is over now. The code is SUCCESS if itemsResponse is
        // complete, which may be an earlier response when this one was incomplete, and
        // ERROR_INTERNAL otherwise.
        if (pendingRequest == null) {
            TLRequestCompletion completion;
            if (Response.isComplete(itemsResponse)) {
                completion = TLRequestCompletion.SUCCESS;
            } else {
                completion = TLRequestCompletion.ERROR_INTERNAL;
            }
            itemsCompletion = completion;
        }
        Handler handler = getHandler();
        handler.removeMessages(3);
        // The 15-minute recheck is armed only when no request is outstanding.
        if (pendingRequest == null) {
            handler.sendEmptyMessageDelayed(3, DIRTY_ITEMS_INTERVAL);
        }
        updateViews(true);
    }

    /**
     * With rebuildItems true, the response is merged into photoItems before refreshUi, so the
     * visible set, progress and error pane all see the new records.
     */
    void updateViews(boolean rebuildItems) {
        if (rebuildItems) {
            buildItemsVisual();
        }
        clearLoadMoreState();
        refreshUi();
    }

    final void refreshUi() {
        // The visible set is rebuilt first because the progress and error pane decisions below
        // read visibleItems.
        buildItemsVisible();
        updateProgress();
        getAppActivity().supportInvalidateOptionsMenu();
        updatePaneError();
        hintController.requestShow();
    }

    private void updateProgress() {
        // Example: with 20 visible items and a request pending, only the swipe-refresh spinner
        // runs. With no visible items and a request pending, the full loading message shows. With
        // no request pending, both are hidden.
        boolean loading = isLoading();
        boolean refreshing = false;
        int progressMessage;
        if (!CommonUtils.isEmpty(visibleItems) || !loading) {
            progressMessage = 0;
            if (loading) {
                refreshing = true;
                progressMessage = 0;
            }
        } else {
            progressMessage = R.string.progress_loading_data;
        }
        if (progressMessage > 0) {
            setProgressMessage(getString(progressMessage), true);
        } else {
            hideProgress();
            hintController.requestShow();
        }
        contentView.setRefreshing(refreshing);
    }

    private void updatePaneError() {
        boolean showRetry = true;
        CharSequence text;
        int textRes;
        boolean hasLinks;
        boolean searchOnClick;
        boolean errorStyle;
        boolean show;
        // The pane stays hidden when there are no params, items are visible, a request is pending,
        // item views are animating, or no fetch has finished yet. It appears only for a finished
        // fetch that left the list empty.
        if (params == null) {
            text = null;
            textRes = 0;
            hasLinks = false;
            searchOnClick = false;
            errorStyle = true;
            show = false;
        } else if (!CommonUtils.isEmpty(visibleItems)) {
            text = null;
            textRes = 0;
            hasLinks = false;
            searchOnClick = false;
            errorStyle = true;
            show = false;
        } else if (isLoading()) {
            text = null;
            textRes = 0;
            hasLinks = false;
            searchOnClick = false;
            errorStyle = true;
            show = false;
        } else if (isItemAnimationRunning()) {
            text = null;
            textRes = 0;
            hasLinks = false;
            searchOnClick = false;
            errorStyle = true;
            show = false;
        } else if (itemsCompletion == null) {
            text = null;
            textRes = 0;
            hasLinks = false;
            searchOnClick = false;
            errorStyle = true;
            show = false;
        } else {
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::updatePaneError: toshow: c=").append(itemsCompletion).toString());
            TLRequestCompletion completion;
            // Any code other than SUCCESS and ERROR_API is shown as an error in error style with a
            // retry button. The text comes from the code mapping below.
            if (itemsCompletion != TLRequestCompletion.SUCCESS && itemsCompletion != TLRequestCompletion.ERROR_API) {
                completion = itemsCompletion;
                text = null;
                hasLinks = false;
                searchOnClick = false;
                showRetry = true;
                errorStyle = true;
            } else if (CommonUtils.isEmpty(query) && itemsCompletion == TLRequestCompletion.SUCCESS) {
                text = ViewEditText.URLSpanExt.replaceUrlSpans(ViewUtils.fromHtmlSafe(getString(R.string.flickrphotossearch_empty_no_query)), linkClickListener);
                hasLinks = true;
                searchOnClick = false;
                showRetry = false;
                errorStyle = false;
                completion = null;
            } else {
                text = ViewUtils.fromHtmlSafe(getString(R.string.flickrphotossearch_empty_search_tl));
                hasLinks = false;
                searchOnClick = true;
                showRetry = false;
                errorStyle = false;
                completion = null;
            }
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::updatePaneError: toshow: code=").append(completion).append(" c=").append(itemsCompletion).toString());
            // Example mapping: ERROR_NETWORK gives the network message and ERROR_PARSE gives
            // service unavailable. ERROR_INTERNAL gets 0 here and falls back to error_internal
            // below. In the two empty-result branches completion is null, but their own text wins
            // over textRes.
            if (completion == TLRequestCompletion.ERROR_NETWORK) {
                textRes = R.string.error_network;
            } else if (completion != TLRequestCompletion.ERROR_API && completion != TLRequestCompletion.ERROR_PARSE) {
                textRes = 0;
            } else {
                textRes = R.string.error_service_unavailable;
            }
            show = true;
        }
        if (!show) {
            errorPane.getErrorPane().setVisibility(View.GONE);
            return;
        }
        if (textRes <= 0) {
            textRes = R.string.error_internal;
        }
        TextView textView = errorPane.getErrorTextView();
        if (hasLinks) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setMovementMethod(null);
        }
        if (text != null) {
            textView.setText(text);
        } else {
            textView.setText(textRes);
        }
        errorPane.setErrorStyle(errorStyle);
        // The text is clickable only in the empty-search case. The retry button is shown only in
        // the error case.
        ViewUtils.setClickListenerCompat(textView, searchOnClick ? retryClickListener : null);
        errorPane.getRetryButton().setVisibility(showRetry ? View.VISIBLE : View.GONE);
        errorPane.getErrorPane().setVisibility(View.VISIBLE);
    }

    final boolean isLoading() {
        return pendingRequest != null;
    }

    /**
     * Returns true only when a complete response has a different payload from the stored one. An
     * incomplete or null response leaves itemsResponse untouched and returns false.
     */
    boolean setItems(Response response) {
        Response searchResponse = Response.castTo(TLFlickrApiRequestPhotosSearch.Response.class, response);
        if (!Response.isComplete(searchResponse)) {
            TLALogger.debug("FragmentFlickrPhotosSearch::setItems: no data");
            return false;
        }
        TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::setItems: new.cnt=").append(((TLFlickrApiRequestPhotosSearch.Response) searchResponse.payload).mList.size()).toString());
        boolean changed;
        // Response.samePayload decides whether the payload changed. The new response object is
        // stored either way.
        if (!Response.samePayload(itemsResponse, searchResponse)) {
            changed = true;
        } else {
            changed = false;
        }
        itemsResponse = searchResponse;
        if (!changed) {
            TLALogger.debug("FragmentFlickrPhotosSearch::setItems: no change");
            return false;
        } else {
            return true;
        }
    }

    /**
     * While params is null, photoItems stays as it is. Otherwise ItemsBuilder rebuilds the list
     * from itemsResponse.
     */
    private void buildItemsVisual() {
        if (params == null) {
            TLALogger.debug("FragmentFlickrPhotosSearch::buildItemsVisual: no params");
            return;
        } else {
            ItemsBuilder itemsBuilder = new ItemsBuilder();
            itemsBuilder.build();
            int changeFlags = itemsBuilder.changeFlags;
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::buildItemsVisual: cnt=").append(photoItems.size()).append(" change=").append(Integer.toHexString(changeFlags)).toString());
            if (changeFlags == 0) {
                TLALogger.debug("FragmentFlickrPhotosSearch::buildItemsVisual: no change detected");
                return;
            }
        }
    }

    /**
     * visibleItems is always replaced by the builder. The item views are rebuilt, with animation
     * allowed, only when the builder reports a change.
     */
    private void buildItemsVisible() {
        TLALogger.debug("FragmentFlickrPhotosSearch::buildItemsVisible: ");
        VisibleItemsBuilder visibleItemsBuilder = new VisibleItemsBuilder();
        visibleItemsBuilder.build();
        TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::buildItemsVisible: cnt=").append(visibleItems.size()).append(" ch=").append(Integer.toHexString(visibleItemsBuilder.changeFlags)).toString());
        if (visibleItemsBuilder.changeFlags == 0) {
            TLALogger.debug("FragmentFlickrPhotosSearch::buildItemsVisible: no change detected");
            return;
        } else {
            buildItemViews(true);
            return;
        }
    }

    /**
     * Message code 6 is posted only if none is queued, so several requests in a row produce one
     * build.
     */
    final void scheduleItemViewsBuild() {
        Handler buildHandler = getHandler();
        if (!buildHandler.hasMessages(6)) {
            buildHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Builds synchronously only when a build is queued. buildItemViews then removes that message
     * itself.
     */
    private void flushPendingBuild() {
        if (getHandler().hasMessages(6)) {
            buildItemViews(false);
        }
    }

    void buildItemViews(boolean animate) {
        TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::buildItemViews: a=").append(animate).append(" ready=").append(ready).toString());
        if (!ready) {
            return;
        }
        View view = getTitledContent();
        // A zero width or height means the content is not laid out yet. The queued code 6 message
        // is left in place, because it is removed only after these checks pass.
        if (Math.min(view.getWidth(), view.getHeight()) <= 0) {
            return;
        }
        getHandler().removeMessages(6);
        ItemViewsBuilder itemViewsBuilder = new ItemViewsBuilder();
        itemViewsBuilder.animate = DEBUG && animate;
        itemViewsBuilder.build();
        clearLoadMoreState();
        hintController.requestShow();
    }

    final boolean isItemAnimationRunning() {
        ViewListFlickrPhotos listView = getListView();
        return listView != null && listView.getItemAnimationRunningCount() > 0;
    }

    /**
     * Created on first use and kept until the fragment is gone. stopAllTasks empties it but does
     * not discard it.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new FlickrSearchHandler(this);
        }
        return handler;
    }

    /**
     * Returns null when not ready, when nothing is visible, when the list view is missing, or when
     * any captured value is not positive. For example, a list of 30 items scrolled to y = 0 yields
     * null, so no top position is ever saved.
     */
    private StateViewList calcStateViewList() {
        if (!ready) {
            TLALogger.debug("FragmentFlickrPhotosSearch::calcStateViewList: not ready yet");
            return null;
        }
        StateViewList stateViewList = new StateViewList();
        if (CommonUtils.isEmpty(visibleItems)) {
            TLALogger.debug("FragmentFlickrPhotosSearch::calcStateViewList: no items visible");
            return null;
        }
        stateViewList.count = visibleItems.size();
        ViewListFlickrPhotos listView = getListView();
        if (listView == null) {
            TLALogger.debug("FragmentFlickrPhotosSearch::calcStateViewList: no list view");
            return null;
        }
        stateViewList.width = listView.getWidth();
        stateViewList.scrollY = listView.getScrollY();
        if (!CommonUtils.acceptsAtLevel(stateViewList, TLALogger.getLogger(), 0)) {
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::calcStateViewList: not a valid state: ").append(stateViewList).toString());
            return null;
        }
        return stateViewList;
    }

    /**
     * The more flag is always false on this path.
     */
    void requestItems(boolean delayed) {
        scheduleGettingItems(delayed, false);
        updateViews(true);
    }

    /**
     * Resets the load-more footer to NONE after each rebuild. A null list view is skipped.
     */
    private void clearLoadMoreState() {
        ViewListFlickrPhotos listView = getListView();
        if (listView != null) {
            listView.setLoadMoreState(ViewLoadMore.State.NONE);
        }
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order (count, width,
     * scrollY). Otherwise restored values would land in the wrong fields.
     */
    static class StateViewList implements Parcelable, LevelFilter {
        public static final Parcelable.Creator CREATOR = new StateViewListCreator();
        public int count;
        public int width;
        public int scrollY;

        public StateViewList() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(count);
            parcel.writeInt(width);
            parcel.writeInt(scrollY);
        }

        StateViewList(Parcel parcel) {
            count = parcel.readInt();
            width = parcel.readInt();
            scrollY = parcel.readInt();
        }

        @Override
        public boolean accepts(Logger logger) {
            return acceptsAtLevel(logger, 0);
        }

        @Override
        public boolean acceptsAtLevel(Logger logger, int level) {
            // All three values must be positive. For example, {c:40, w:1080, s.y:0} is rejected,
            // and {c:40, w:1080, s.y:2300} is accepted.
            return count > 0 && width > 0 && scrollY > 0;
        }

        @Override
        public String toString() {
            return "{c:" + count + ", w=" + width + ", s.y:" + scrollY + "}";
        }
    }

    /**
     * Lays out one pass from visibleItems onto the list's holders. It sizes the content, drops
     * holders whose photo left the set, creates or updates holders, moves them to their computed
     * bounds, and restores scroll position. It is created per call, so every field starts at 0 or
     * null.
     */
    class ItemViewsBuilder {
        boolean animate;
        public List items;
        public int itemCount;
        public HashMap photoItemsById;
        public ArrayList newViews;
        // bit 1: item view added, bit 2: stale view removed, bit 0x10: something added to the top
        public int changeFlags;
        public ViewListFlickrPhotos listView;
        public Point listSize;
        public Point outerPadding;
        public Point innerPadding;
        public Point contentSize;
        public int hideDuration;
        public int moveDuration;
        public int moveDelay;
        public ArrayList animationOrder;

        private ItemViewsBuilder() {
        }

        public void build() {
            if (visibleItems != null) {
                items = visibleItems;
                itemCount = visibleItems.size();
            }
            // Records are indexed through PhotoIdMapperForSearch and looked up by the holder
            // photo's mId, so a holder is matched by id and not by object.
            photoItemsById = CommonUtils.indexBy(items, new PhotoIdMapperForSearch(this));
            newViews = new ArrayList<>();
            listView = getListView();
            listSize = new Point(listView.getWidth(), listView.getHeight());
            int viewCount = listView.getItemCount();
            // Each existing holder is either paired with its record through item.view or collected
            // in newViews. Despite that list's name, the collected holders are the stale ones
            // removed below.
            for (int index = 0; index < viewCount; index++) {
                ViewListFlickrPhotos.FlickrPhotoHolder holder = listView.getPhotoItem(index);
                TLFlickrPhoto photo = holder.getPhoto();
                if (photo != null) {
                    PhotoItem item = (PhotoItem) photoItemsById.get(photo.mId);
                    if (item == null) {
                        newViews.add(holder);
                        changeFlags |= 2;
                    } else {
                        item.view = holder;
                    }
                }
            }
            Resources resources = getResources();
            outerPadding = new Point(resources.getDimensionPixelSize(R.dimen.imagelist_outer_pad_horz),
                    resources.getDimensionPixelSize(R.dimen.imagelist_outer_pad_vert));
            innerPadding = new Point(resources.getDimensionPixelSize(R.dimen.imagelist_inner_pad_horz),
                    resources.getDimensionPixelSize(R.dimen.imagelist_inner_pad_vert));
            if (animate) {
                hideDuration = resources.getInteger(R.integer.screen_user_scenes_hide_duration);
                moveDuration = resources.getInteger(R.integer.screen_user_scenes_move_duration);
                moveDelay = resources.getInteger(R.integer.screen_user_scenes_move_delay);
            }
            // The usable width is the list width minus the horizontal outer padding on both sides.
            // For example, 1080 − 2 × 16 = 1048.
            contentSize = new Point(listSize.x - outerPadding.x * 2, 0);
            computeContentHeight();
            // The list's total height and the load-more area both sit at the bottom edge of the
            // computed content, which is never shorter than the list itself.
            listView.setAllItemsHeight(contentSize.y, animate);
            listView.setLoadMoreRect(0, contentSize.y, listSize.x);
            for (ViewListFlickrPhotos.FlickrPhotoHolder holder : (ArrayList<ViewListFlickrPhotos.FlickrPhotoHolder>) newViews) {
                // When not animating, hideDuration stays 0.
                holder.remove(animate, hideDuration);
            }
            if (itemCount > 0) {
                for (int index = 0; index < itemCount; index++) {
                    PhotoItem item = (PhotoItem) items.get(index);
                    int width = item.bounds.width();
                    int height = item.bounds.height();
                    // A record without a holder gets one at the bounds that the layout in
                    // computeContentHeight just stored. Right and bottom are left plus width and
                    // top plus height.
                    if (item.view == null) {
                        changeFlags |= 1;
                        int left = item.bounds.left;
                        int top = item.bounds.top;
                        item.view = listView.addPhoto(item.photo, left, top, width + left, height + top);
                        item.changed = false;
                    }
                    // A reused holder gets the new photo only when setPhoto marked the record as
                    // changed. The flag is then cleared.
                    if (item.changed) {
                        item.view.setPhoto(item.photo);
                        item.changed = false;
                    }
                }
                boolean animating = false;
                if (!animate) {
                    for (PhotoItem item : (List<PhotoItem>) items) {
                        item.view.setBounds(item.bounds, false, 0L, 0L);
                    }
                } else {
                    planAnimation();
                    Rect rect = new Rect(0, 0, listSize.x, listSize.y);
                    rect.offset(0, listView.getScrollY());
                    if ((changeFlags & 0x10) != 0) {
                        rect.top = 0;
                    }
                    int delay = 0;
                    for (PhotoItem item : (ArrayList<PhotoItem>) animationOrder) {
                        // Delays are staggered only for moves that setBounds reports as started.
                        // With a moveDelay of 30, the first three such items start at 0, 30 and 60
                        // ms, and items that return false add nothing.
                        if (item.view.setBounds(item.bounds, true, moveDuration, delay)) {
                            delay += moveDelay;
                            animating = true;
                        }
                    }
                }
                // Holder references are dropped after each pass. The next pass pairs holders with
                // records again by photo id.
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    ((PhotoItem) iterator.next()).view = null;
                }
                // When bit 0x10 is set, the list jumps to the top and every saved scroll target is
                // discarded, including the pending photo.
                if ((changeFlags & 0x10) != 0) {
                    TLALogger.debug("FragmentFlickrPhotosSearch::BuilderItemViews::build: something added to the top, will not restore state");
                    listView.scrollTo(0, 0);
                    restoredListState = null;
                    pendingListState = null;
                    pendingPhoto = null;
                }
                // The pending photo is used up here. If it is found, the list scrolls so the
                // photo's top sits innerPadding.y below the top edge: a top of 520 with an inner
                // pad of 8 gives scrollY 512. Any top at or above outerPadding.y scrolls to 0.
                if (pendingPhoto != null) {
                    TLFlickrPhoto photo = pendingPhoto;
                    pendingPhoto = null;
                    if (!CommonUtils.isEmpty(visibleItems)) {
                        PhotoItem found = null;
                        for (Iterator iterator = visibleItems.iterator(); iterator.hasNext(); ) {
                            PhotoItem item = (PhotoItem) iterator.next();
                            if (CommonUtils.equalsNullSafe(photo.mId, item.photo.mId)) {
                                found = item;
                                break;
                            }
                        }
                        if (found != null) {
                            int top = found.bounds.top;
                            int scrollY;
                            if (top <= outerPadding.y) {
                                scrollY = 0;
                            } else {
                                scrollY = top - innerPadding.y;
                            }
                            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::BuilderItemViews::build: restore as per nubbin scrollY=").append(scrollY).toString());
                            listView.scrollTo(0, scrollY);
                            // Once the list has scrolled to a photo, both saved states are dropped
                            // so they cannot override that position.
                            restoredListState = null;
                            pendingListState = null;
                        }
                    }
                }
                StateViewList state = null;
                // A state is applied only when no move animation started. The bundle state is
                // preferred over the captured one.
                if (animating) {
                    TLALogger.debug("FragmentFlickrPhotosSearch::BuilderItemViews::build: will animate, will not restore state");
                } else if (restoredListState != null) {
                    state = restoredListState;
                } else if (pendingListState != null) {
                    state = pendingListState;
                }
                // Both states are cleared no matter what happens next, so each is tried on one
                // pass at most.
                restoredListState = null;
                pendingListState = null;
                if (state == null) {
                    TLALogger.debug("FragmentFlickrPhotosSearch::BuilderItemViews::build: no state to restore");
                } else if (state.count != items.size()) {
                    TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::BuilderItemViews::build: item counts don't match: st.c=").append(state.count).append(", real.c=").append(items.size()).toString());
                } else if (state.width != listSize.x) {
                    TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::BuilderItemViews::build: widths don't match: st.w=").append(state.width).append(", real.w=").append(listSize.x).toString());
                } else {
                    TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::BuilderItemViews::build: restore scrollY=").append(state.scrollY).toString());
                    listView.scrollTo(0, state.scrollY);
                }
            }
        }

        /**
         * With no items, the content fills the list. Otherwise the items are laid out from y =
         * outerPadding.y + titleBarHeight, and the returned height gets bottom padding added. For
         * example, a list 1920 high with a 168 title bar and 16 padding starts the layout at y
         * 184, and the result is at least 1920.
         */
        private void computeContentHeight() {
            int top = titleBarHeight;
            if (itemCount <= 0) {
                contentSize.y = listSize.y;
                return;
            }
            int height = (new FlowLayouts.FixedColumnLayout(contentSize.x, innerPadding.x, innerPadding.y, outerPadding.x,
                    listSize.y - titleBarHeight, itemSize)).layout(items, 0, itemCount, outerPadding.y + top);
            height += outerPadding.y;
            contentSize.y = Math.max(height, listSize.y);
        }

        // Orders the moves so that an item moves only after the items lying in its target area have moved
        private void planAnimation() {
            // Every record's view must already exist here, because build creates missing holders
            // before calling this method.
            long start = System.currentTimeMillis();
            ArrayList pending = new ArrayList<>(itemCount);
            for (int index = 0; index < itemCount; index++) {
                pending.add(new AnimationItem((PhotoItem) items.get(index), index));
            }
            // Each ordered pair is checked, so the cost grows with the square of the item count.
            // When A's target bounds overlap B's current view bounds, A records that it blocks B
            // and B records A in blockedBy. B therefore gets a later layer than A.
            for (int index = 0; index < itemCount; index++) {
                AnimationItem current = (AnimationItem) pending.get(index);
                for (int other = 0; other < itemCount; other++) {
                    if (other != index) {
                        AnimationItem otherItem = (AnimationItem) pending.get(other);
                        if (Rect.intersects(current.item.bounds, otherItem.item.view.getBounds())) {
                            current.blocks.add(otherItem);
                            otherItem.blockedBy.add(current);
                        }
                    }
                }
            }
            ArrayList ordered = new ArrayList<>(itemCount);
            int position = 0;
            // Records with no relation at all get layer 0. The index is not advanced after a
            // removal, because the next record has shifted into that slot.
            while (position < pending.size()) {
                AnimationItem animationItem = (AnimationItem) pending.get(position);
                if (animationItem.blockedBy.isEmpty() && animationItem.blocks.isEmpty()) {
                    animationItem.layer = 0;
                    ordered.add(animationItem);
                    pending.remove(position);
                    continue;
                }
                position++;
            }
            int layer = 1;
            // Each round takes every record with an empty blockedBy, gives it the current layer,
            // and releases the records it blocks. Example: if A blocks B only, A gets layer 1 and
            // B gets layer 2.
            while (!pending.isEmpty()) {
                int size = pending.size();
                ArrayList unblocked = new ArrayList<>(size);
                for (int index = 0; index < size; index++) {
                    AnimationItem animationItem = (AnimationItem) pending.get(index);
                    if (animationItem.blockedBy.isEmpty()) {
                        unblocked.add(animationItem);
                    }
                }
                // If no record is free, the remaining ones block each other in a cycle, such as A
                // blocking B and B blocking A. The loop stops here instead of spinning.
                if (unblocked.isEmpty()) {
                    break;
                }
                for (AnimationItem animationItem : (ArrayList<AnimationItem>) unblocked) {
                    animationItem.layer = layer;
                    ordered.add(animationItem);
                    pending.remove(animationItem);
                    for (AnimationItem blocked : (ArrayList<AnimationItem>) animationItem.blocks) {
                        blocked.blockedBy.remove(animationItem);
                    }
                }
                layer++;
            }
            // Records left in a cycle all share the next unused layer and are appended last.
            int restCount = pending.size();
            for (Iterator iterator = pending.iterator(); iterator.hasNext(); ) {
                ((AnimationItem) iterator.next()).layer = layer;
            }
            ordered.addAll(pending);
            // The final move order is whatever PhotoItemComparator gives over the AnimationItems.
            Collections.sort(ordered, new PhotoItemComparator(this));
            animationOrder = new ArrayList<>(itemCount);
            for (AnimationItem animationItem : (ArrayList<AnimationItem>) ordered) {
                animationOrder.add(animationItem.item);
            }
            TLALogger.debug((new StringBuilder()).append("FragmentFlickrPhotosSearch::BuilderItemViews::prepareAnimationPlan: d=").append(System.currentTimeMillis() - start).append("ms, all.cnt=").append(itemCount).append(", rest.cnt=").append(restCount).toString());
        }
    }

    /**
     * Planning node for one record. It holds its position in items, the records it must precede
     * (blocks), those it waits for (blockedBy), and the layer it was given.
     */
    static class AnimationItem {
        public int layer;
        public final ArrayList blockedBy = new ArrayList<>();
        public final ArrayList blocks = new ArrayList<>();
        public final PhotoItem item;
        public final int index;

        public AnimationItem(PhotoItem item, int index) {
            this.item = item;
            this.index = index;
        }
    }

    /**
     * Rebuilds visibleItems from photoItems and reports the differences in changeFlags: 1 for a
     * newly visible record, 2 for one no longer present, 4 for one whose position moved, and 8 for
     * one whose photo changed.
     */
    private class VisibleItemsBuilder {
        public List visiblePhotos;
        public int visibleCount;
        public ArrayList remaining;
        public ArrayList result;
        public int resultCount;
        public List items;
        public int itemCount;
        public int changeFlags;

        public void build() {
            if (photoItems != null) {
                items = photoItems;
                itemCount = items.size();
            }
            resultCount = itemCount;
            if (visibleItems != null) {
                visiblePhotos = visibleItems;
                visibleCount = visiblePhotos.size();
            }
            remaining = new ArrayList<>();
            if (visibleCount > 0) {
                remaining.addAll(visiblePhotos);
            }
            result = new ArrayList<>(resultCount);
            if (itemCount > 0) {
                for (PhotoItem item : (List<PhotoItem>) items) {
                    // PhotoItem does not override equals, so this removal matches the same record
                    // object and not an equal photo.
                    if (remaining.remove(item)) {
                        if (item.changed) {
                            changeFlags |= 8;
                        }
                        int size = result.size();
                        // A record counts as moved when its new index has no old counterpart or
                        // holds a different record. For example, old [A,B] and new [B,A] set bit 4
                        // twice.
                        if (size >= visibleCount || visiblePhotos.get(size) != item) {
                            changeFlags |= 4;
                        }
                    } else {
                        changeFlags |= 1;
                    }
                    // Every record is added, so visibleItems ends up with the same records in the
                    // same order as photoItems.
                    result.add(item);
                }
            }
            // Records that dropped out lose their holder reference. Bit 2 makes buildItemsVisible
            // rebuild the views.
            if (!remaining.isEmpty()) {
                changeFlags |= 2;
                for (Iterator iterator = remaining.iterator(); iterator.hasNext(); ) {
                    ((PhotoItem) iterator.next()).view = null;
                }
            }
            result.trimToSize();
            resultCount = result.size();
            visibleItems = result;
        }
    }

    /**
     * Merges the current complete response into photoItems. Records are reused by photo id, and
     * new and removed records are flagged with the same bits as VisibleItemsBuilder. An incomplete
     * itemsResponse gives an empty list, which releases every existing record.
     */
    class ItemsBuilder {
        public List existingItems;
        public int existingCount;
        public HashMap existingById;
        public ArrayList newItems;
        public int newCount;
        public List responseList;
        public int responseCount;
        public int changeFlags;

        private ItemsBuilder() {
        }

        public void build() {
            if (Response.isComplete(itemsResponse)) {
                responseList = ((TLFlickrApiRequestPhotosSearch.Response) itemsResponse.payload).mList;
                responseCount = responseList.size();
            }
            newCount = responseCount;
            if (photoItems != null) {
                existingItems = photoItems;
                existingCount = existingItems.size();
            }
            // Existing records are looked up by photo mId. Each one matched is removed from this
            // map, so only the records absent from the response remain in it.
            existingById = CommonUtils.indexBy(existingItems, new PhotoIdMapperForCache(this));
            newItems = new ArrayList<>(newCount);
            if (responseCount > 0) {
                mergePhotos(responseList);
            }
            // Leftover records were not in the response. They are released and flagged with bit 2.
            if (!existingById.isEmpty()) {
                changeFlags |= 2;
                for (PhotoItem item : (Collection<PhotoItem>) existingById.values()) {
                    item.release();
                }
            }
            photoItems = newItems;
        }

        /**
         * Example: old [A,B,C] and response [B,C,D]. B and C are reused but their positions
         * shifted (bit 4), D is new (bit 1), and A is released (bit 2), which gives flags 0x7. If
         * an id repeats in a response, only its first occurrence reuses the old record.
         */
        private void mergePhotos(List list) {
            for (TLFlickrPhoto photo : (List<TLFlickrPhoto>) list) {
                PhotoItem item = (PhotoItem) existingById.remove(photo.mId);
                if (item != null) {
                    if (item.setPhoto(photo)) {
                        changeFlags |= 8;
                    }
                    int size = newItems.size();
                    if (size >= existingCount || existingItems.get(size) != item) {
                        changeFlags |= 4;
                    }
                } else {
                    item = new PhotoItem();
                    item.setPhoto(photo);
                    changeFlags |= 1;
                }
                newItems.add(item);
            }
        }
    }

    /**
     * Stores the photo, a changed flag, a holder reference for the current pass, and the bounds
     * that the column layout writes through setBounds. getWidth and getHeight report 0.
     */
    static class PhotoItem implements FlowLayouts.LayoutItem {
        public TLFlickrPhoto photo;
        public boolean changed;
        public ViewListFlickrPhotos.FlickrPhotoHolder view;
        public final Rect bounds = new Rect();

        private PhotoItem() {
        }

        @Override
        public String toString() {
            return "{photo:" + photo + ", photo.ch:" + changed + "}";
        }

        public void release() {
            view = null;
        }

        public void clearView() {
            view = null;
        }

        /**
         * Marks the record as changed only when the new photo is not equal to the old one. Returns
         * that flag, which ItemsBuilder uses for bit 8.
         */
        public boolean setPhoto(TLFlickrPhoto photo) {
            changed = !CommonUtils.equalsNullSafe(this.photo, photo);
            this.photo = photo;
            return changed;
        }

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            bounds.set(left, top, right, bottom);
        }
    }

    /**
     * Equality and validity depend only on query, and acceptsAtLevel accepts every instance. Both
     * query and content are written to the parcel, in that order.
     */
    public static class Params implements Parcelable, LevelFilter {
        public static final Parcelable.Creator CREATOR = new ParamsCreator2();
        public String query;
        public ParamsContentExternal content;

        public static Params of(String query) {
            Params params = new Params();
            params.query = query;
            return params;
        }

        public Params() {
        }

        @Override
        public String toString() {
            return "{q[" + query + "]}";
        }

        /**
         * content is not compared, so two Params with the same query are equal whatever their
         * content, and two null queries are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (!(obj instanceof Params)) {
                    return false;
                }
                Params params = (Params) obj;
                if (!CommonUtils.equalsNullSafe(query, params.query)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean accepts(Logger logger) {
            return acceptsAtLevel(logger, 0);
        }

        @Override
        public boolean acceptsAtLevel(Logger logger, int level) {
            return true;
        }

        /**
         * Reads fields in the order writeToParcel writes them. content uses its own class loader
         * so the nested Parcelable can be recreated.
         */
        Params(Parcel parcel) {
            query = parcel.readString();
            content = (ParamsContentExternal) parcel.readParcelable(ParamsContentExternal.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(query);
            parcel.writeParcelable(content, 0);
        }
    }
}
