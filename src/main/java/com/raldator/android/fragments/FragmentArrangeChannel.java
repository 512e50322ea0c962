/*
 * Lets the user reorder and delete the items of one channel on a grid, then sends the changes to
 * the server as a sequence of remove and move requests. Fetched pages go from setItemsRemote into
 * BuilderListItemVisual, which builds remoteItems in server order; BuilderItemsVisible merges that
 * into visibleItems and removedItems, the user's arrangement; BuilderItemViews lays out the grid
 * and moves the scene views. Item fetches and view builds are queued through one lazily created
 * Handler, and drag state lives in package-visible fields that layoutGrid reads. On apply,
 * doScheduleApplying diffs server order against the user's order, replays its plan as a self-test,
 * and hands it to ChannelApplier, whose completion returns to onApplyingCompleted. Params,
 * permissions, scroll position and the arrangement by uuid survive recreation through the
 * saved-state Bundle.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.ViewListScenes;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FragmentArrangeChannel extends BaseFragment {
    /**
     * Every saved-state key starts with the class name and '#', which keeps these entries apart
     * from other keys put into the same Bundle.
     */
    private static final String KEY_PREFIX = FragmentArrangeChannel.class.getName() + '#';
    private static final String KEY_PARAMS = KEY_PREFIX + "params";
    private static final String KEY_VIEW_LIST = KEY_PREFIX + "view_list";
    private static final String KEY_CHOICE = KEY_PREFIX + "choice";
    private static final String KEY_PERMS = KEY_PREFIX + "perms";

    /**
     * Also gates item-view animation: buildItemViews passes its animate flag through only when
     * this is true.
     */
    private static final boolean DEBUG = TLAApplication.DEBUG;

    private final ErrorPaneView errorPane = new ErrorPaneView();
    /**
     * Gate for view work: buildItemViews and calcStateViewList do nothing while it is false, and
     * onDestroyView resets it.
     */
    boolean ready;

    private Params params;
    /**
     * Arrangement restored from a saved Bundle, as uuids; BuilderItemsVisible applies it to the
     * first data received and then sets it to null, so it is used once.
     */
    private ChoiceState savedChoice;
    /**
     * List scroll state captured from the live view in onDestroyView or onSaveInstanceState; used
     * as the fallback restore target.
     */
    private StateViewList savedViewState;
    /**
     * Scroll state read from a saved Bundle and not yet applied; it wins over savedViewState both
     * when saving again and when restoring, and BuilderItemViews clears both after its next build
     * with items.
     */
    private StateViewList pendingViewState;

    /**
     * Null until known. setPermissionsData never leaves it null, and requestChannelItems only
     * fetches while it is null, so permissions are requested once per params.
     */
    private TLChannelPermissions permissions;
    /**
     * Outcome of the last finished item fetch; null means none finished, which keeps the error
     * pane hidden and prevents the RETRY footer.
     */
    TLRequestCompletion remoteCompletion;

    /**
     * Items in server order, one ListItemState per received object; BuilderListItemVisual rebuilds
     * the list and keeps the existing state of each object received again.
     */
    private ArrayList remoteItems;
    /**
     * Items in the order the user has arranged them, as shown in the grid; BuilderItemsVisible
     * derives it from remoteItems.
     */
    ArrayList visibleItems;
    /**
     * Items the user has deleted; they stay in remoteItems but are kept out of visibleItems, and
     * doScheduleApplying turns them into one remove step.
     */
    ArrayList removedItems;

    /**
     * Each running task is an Action whose run() cancels it; holders run it and then null the
     * field, so a non-null field means the request is still in flight. This one is the item fetch.
     */
    Action remoteRequestTask;
    /**
     * Last complete fetch response, cast to the scene-stream response type; an incomplete response
     * never replaces it.
     */
    Response remoteResult;
    Action loadingTask;
    /**
     * The ChannelApplier pushing the user's changes; nulled when it completes or is cancelled.
     */
    private Action applyingTask;

    private Handler handler;

    public FragmentArrangeChannel() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    /**
     * Serializable snapshot of the arrangement by object uuid: the LinkedHashSet keeps the visible
     * order, the HashSet holds deletions, whose order is not used.
     */
    private static class ChoiceState implements Serializable {
        public static final long serialVersionUID = 1L;
        public final LinkedHashSet mVisible = new LinkedHashSet();
        public final HashSet mDeleted = new HashSet();
    }

    /**
     * Cancels the hint, the apply run, the permissions and item requests, drops item view
     * references and every queued handler message, and only then lets the base class stop its own
     * tasks.
     */
    @Override
    protected void stopAllTasks() {
        hintController.stop();
        cancelApplyTask();

        // Receiving permissions
        if (loadingTask != null) {
            // Running the Action cancels the request; nulling it afterwards makes isBusy report
            // idle.
            loadingTask.run();
            loadingTask = null;
        }

        // Receiving channel items
        if (remoteRequestTask != null) {
            remoteRequestTask.run();
            remoteRequestTask = null;
        }

        // reset only drops each item's view reference; the items themselves are kept so a later
        // fetch can reuse their states.
        if (remoteItems != null)
            for (ListItemState item : (ArrayList<ListItemState>) remoteItems)
                item.reset();

        // Passing null removes every callback and message, including a queued fetch (what 1) and a
        // queued view build (what 6).
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        super.stopAllTasks();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        actionBar.setPrimaryClickListener(new ArrangeChannelScrollTopListener(this));

        setHasOptionsMenu(true);

        // Params are read first because permissions and the saved choice are restored only when
        // params exist; both belong to that channel.
        if (savedState != null)
            params = savedState.getParcelable(KEY_PARAMS);

        if (savedState != null && params != null)
            permissions = (TLChannelPermissions) savedState.getSerializable(KEY_PERMS);

        if (savedState != null) {
            final StateViewList stateList = savedState.getParcelable(KEY_VIEW_LIST);

            // StateViewList accepts itself only when item count, width and scrollY are all above
            // zero, so a list saved at the very top (scrollY 0) is not restored.
            if (CommonUtils.acceptsAtLevel(stateList, TLALogger.getLogger(), 0)) {
                TLALogger.debug("FragmentArrangeChannel::onCreate: read list view state: " + stateList);
                pendingViewState = stateList;
            }
        }

        if (savedState != null && params != null)
            savedChoice = (ChoiceState) savedState.getSerializable(KEY_CHOICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return registerView(inflater.inflate(R.layout.fragment_arrange_channel, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The retry button goes through ArrangeChannelErrorClickListener; the pane stays hidden
        // until updatePaneError decides to show it.
        errorPane.attach(view.findViewById(R.id.pane_error));
        ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new ArrangeChannelErrorClickListener(this));

        // The same listener object is removed again in onDestroyView through
        // removeGlobalLayoutListenerCompat.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        getListView().setListener(listListener);

        updateTitle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Has no effect until ready is set and the root view has a non-zero size.
        buildItemViews(false);
    }

    @Override
    public void onActivate(Class startingClass, Object preparedData) {
        super.onActivate(startingClass, preparedData);

        getListView().activate();
        getListView().setOnDragListener(dragListener);

        // New params arriving here reset all item state through setParams; equal or invalid params
        // leave the current state untouched.
        if (preparedData instanceof Params)
            setParams((Params) preparedData);

        // requestChannelItems only fetches permissions; scheduleRemoteLoad(false) starts the
        // first-page item fetch right away.
        requestChannelItems();
        scheduleRemoteLoad(false);
        hintController.requestShow();
    }

    @Override
    protected void onActivated() {
        hintController.requestShow();
    }

    @Override
    public void onDeactivate(Class startingClass) {
        // The drag listener is removed first so no drag events reach the list while the drag state
        // is torn down.
        getListView().setOnDragListener(null);

        // The || short-circuits: when clearDragged clears a drag, removeDragView is not called
        // here; either change alters the layout, so views are rebuilt.
        if (clearDragged(null) || removeDragView(null))
            buildItemViews(true);

        getListView().deactivate();
        super.onDeactivate(startingClass);
    }

    @Override
    public void onStop() {
        // Only when the fragment stays around: a queued view build (message 6) is performed
        // immediately instead of waiting.
        if (!isRemoving())
            cancelPending();

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Params and permissions are saved unconditionally; onCreate reads permissions back only
        // if params came back non-null.
        outState.putParcelable(KEY_PARAMS, params);
        outState.putSerializable(KEY_PERMS, permissions);

        // A restore that hasn't been applied yet is saved again as is, because the list has not
        // been scrolled to it.
        StateViewList stateList = pendingViewState;

        if (stateList == null) {
            // Without a view, the state captured in onDestroyView is reused.
            if (getView() != null)
                savedViewState = calcStateViewList();

            stateList = savedViewState;
        }

        if (stateList != null) {
            TLALogger.debug("FragmentArrangeChannel::onSaveInstanceState: try to save list view state: " + stateList);
            outState.putParcelable(KEY_VIEW_LIST, stateList);
        }

        // The choice is stored by object uuid because ListItemState objects don't survive
        // recreation; BuilderItemsVisible maps the uuids back onto fetched items.
        if (params != null) {
            ChoiceState choice = new ChoiceState();

            if (!CommonUtils.isEmpty(visibleItems))
                for (ListItemState item : (ArrayList<ListItemState>) visibleItems)
                    choice.mVisible.add(item.object.getBrief().mUuid);

            if (!CommonUtils.isEmpty(removedItems))
                for (ListItemState item : (ArrayList<ListItemState>) removedItems)
                    choice.mDeleted.add(item.object.getBrief().mUuid);

            outState.putSerializable(KEY_CHOICE, choice);
        }
    }

    @Override
    public void onPause() {
        if (!isRemoving())
            cancelPending();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Captured before listeners and views are detached, while ready is still true;
        // calcStateViewList returns null otherwise.
        savedViewState = calcStateViewList();

        getListView().setListener(null);
        ViewUtils.removeGlobalLayoutListenerCompat(getView(), layoutListener);
        ready = false;

        if (remoteItems != null)
            for (ListItemState item : (ArrayList<ListItemState>) remoteItems)
                item.detachView();

        // remoteItems survives the view; with these two null, the next BuilderItemsVisible pass
        // starts the visible order from the server order unless a saved choice is pending.
        visibleItems = null;
        removedItems = null;

        errorPane.detach();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_arrangechannel, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the apply case reports handled; only the default case falls back to the
        // base class.
        boolean handled = true;

        // While a hint is shown or a task is running the item is consumed without action
        if (hintController.getCurrentHint() == null && !isBusy())
            switch (item.getItemId()) {
                case R.id.menu_apply:
                    TLALogger.debug("FragmentArrangeChannel::onOptionsItemSelected:: apply");
                    // Either goes back at once when nothing changed, or starts a ChannelApplier,
                    // or stays on screen when planning fails.
                    doScheduleApplying();
                    break;

                default:
                    handled = false;
                    break;
            }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        // Back during an apply cancels the ChannelApplier without its completion callback and
        // schedules a deferred refetch of the items; otherwise the screen leaves.
        if (applyingTask != null) {
            // User initiated Go->Back when applying - cancel task
            TLALogger.debug("FragmentArrangeChannel::handleUserGoBack: will cancel applying");
            cancelApplyTask();
            reloadAfterApply(true);
        } else
            goBackWithTransition();

        // Always consumes the back action.
        return true;
    }

    /**
     * Picks the object handed to the previous screen: the first item of the topmost grid row whose
     * top is at or below the current scroll position.
     */
    private void goBackWithTransition() {
        TLObjectGeneric obj = null;

        // Go back showing the object at the top of the visible grid
        if (isActivated()) {
            if (!CommonUtils.isEmpty(visibleItems))
                if (gridState.active) {
                    int visualIndex = 0, visualY = getListView().getScrollY();

                    if (visualY >= gridState.firstRowY) {
                        // Example: firstRowY 16, verticalStride 200 and scrollY 250 give
                        // (250-16)/200 = 1; row 1's top at 216 is above 250, so row 2 is used and
                        // visualIndex is 2 * columns.
                        int visualRow = (visualY - gridState.firstRowY) / gridState.verticalStride;

                        if (gridState.firstRowY + gridState.verticalStride * visualRow < visualY)
                            visualRow++;

                        // Clamped to the last row; the size check below still guards against a
                        // grid laid out for a different item count.
                        if (visualRow >= gridState.rows)
                            visualRow = gridState.rows - 1;

                        visualIndex = visualRow * gridState.columns;
                    }

                    if (visualIndex < visibleItems.size())
                        obj = ((ListItemState) visibleItems.get(visualIndex)).object;
                }
        }

        // A null object is passed when the fragment is inactive, the grid is inactive, or no row
        // could be resolved.
        getAppActivity().getNavigator().goBack(null, obj, FragmentNavigator.TransitionAnimation.FADE_IN_FADE_OUT);
    }

    private final ViewListScenes.SceneListener listListener = new SceneListListener(this);
    private final View.OnDragListener dragListener = new SceneDragListener(this);

    final View.OnDragListener itemDragListener = new TitleDragListener(this);
    final View.OnLongClickListener longClickListener = new ItemLongClickListener(this);
    /**
     * The drag points share one lifecycle: clearDragged resets all four to (0,0) together with
     * dragIndex and draggedItem.
     */
    final Point dragOriginPoint = new Point();
    final Point dragLastPoint = new Point();
    final Point dragTargetPoint = new Point();
    final Point dragCurrentPoint = new Point();
    /**
     * Grid slot where the dragged item would drop; -1 when no drag. layoutGrid leaves this slot
     * empty.
     */
    int dragIndex = -1;

    /**
     * hoverItem and draggedView describe a floating drag view, matched by isDragViewFor;
     * draggedItem is the item whose grid slot is being moved.
     */
    ListItemState hoverItem;
    ListItemState draggedItem;

    View draggedView;

    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ArrangeChannelLayoutObserver(this);

    /**
     * Grid metrics from the last layoutGrid run; goBackWithTransition and indexAt read them, and
     * active is false when there were no items.
     */
    final GridLayout gridState = new GridLayout();

    private final FragmentHintHost applyCallback = new ArrangeChannelHintOwner(this);
    final HintHelper hintController = new HintHelper(applyCallback);

    /**
     * findChildView can give null without a view, which is why several callers check the result.
     */
    final ViewListScenes getListView() {
        return (ViewListScenes) findChildView(R.id.list);
    }

    /**
     * Matches by identity first, then by uuid, where either the app uuid or the local uuid may
     * identify the object. Returns null for a null object or when remoteItems is empty.
     */
    ListItemState findItemByObject(TLObjectGeneric obj) {
        ListItemState item = null;

        if (obj == null)
            return null;

        if (!CommonUtils.isEmpty(remoteItems)) {
            for (ListItemState test : (ArrayList<ListItemState>) remoteItems) {
                if (test.object == obj) {
                    item = test;
                    break;
                }
            }

            if (item == null) {
                // Not the same instance - match by uuids
                final TLObjectBrief objBrief = obj.getBrief();
                final boolean hasAppUuid = objBrief.hasUuid(), hasServerUuid = objBrief.hasLocalUuid();

                for (ListItemState test : (ArrayList<ListItemState>) remoteItems) {
                    final TLObjectBrief itemBrief = test.object.getBrief();

                    // && binds tighter than ||, so an item matches on equal app uuids when obj has
                    // one, or on equal local uuids when obj has one.
                    if (hasAppUuid && CommonUtils.equalsNullSafe(objBrief.mUuid, itemBrief.mUuid) || hasServerUuid && CommonUtils.equalsNullSafe(objBrief.mUuidLocal, itemBrief.mUuidLocal)) {
                        item = test;
                        break;
                    }
                }
            }
        }

        return item;
    }

    /**
     * A null brief or a missing list view gives null.
     */
    ViewListScenes.SceneHolder findSceneView(TLObjectBrief objBrief) {
        ViewListScenes.SceneHolder view = null;

        if (objBrief != null) {
            ViewListScenes listView = getListView();

            if (listView != null)
                view = listView.findScene(objBrief);
        }

        return view;
    }

    /**
     * Ignores params whose channel is not accepted and params equal to the current ones; a real
     * change wipes every item list, result and saved state of the old channel before rebuilding.
     */
    private void setParams(Params newParams) {
        if (!CommonUtils.acceptsAtLevel(newParams, TLALogger.getLogger(), 0))
            TLALogger.debug("FragmentArrangeChannel::setParams: invalid value");
        else if (CommonUtils.equalsNullSafe(params, newParams))
            TLALogger.debug("FragmentArrangeChannel::setParams: no change");
        else {
            TLALogger.debug("FragmentArrangeChannel::setParams: new: " + CommonUtils.describe(newParams) + " was " + CommonUtils.describe(params));

            params = newParams;

            // stopAllTasks must run before the lists are nulled, because it resets the views of
            // the old remoteItems.
            stopAllTasks();
            // Permissions bundled with params are taken as they are; if they are null,
            // requestChannelItems fetches them later.
            permissions = params.permissions;
            remoteResult = null;
            remoteCompletion = null;
            remoteItems = null;
            visibleItems = null;
            removedItems = null;
            savedViewState = null;
            pendingViewState = null;

            updateTitle();
            updatePaneError();

            buildItemViews(false);
        }
    }

    /**
     * later posts message 1 (arg1 1 for a next-page fetch) and returns; otherwise the fetch starts
     * now. A fetch already in flight makes the call a no-op, the later case included.
     */
    void scheduleGettingItemsRemote(boolean later, boolean more) {
        TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote: t=" + (remoteRequestTask != null) + " params: " + params + " delayed=" + later + " more=" + more);

        if (remoteRequestTask != null)
            TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote: already in progress");
        else {
            // Any queued fetch message is dropped so at most one is pending.
            getHandler().removeMessages(1);

            if (later) {
                TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote: t=" + (remoteRequestTask != null) + " params: " + params + " delayed=" + later + " more=" + more + " - scheduled");
                final Handler handler = getHandler();
                final Message m = handler.obtainMessage(1, more ? 1 : 0, 0);
                handler.sendMessage(m);
            } else {
                remoteCompletion = null;

                if (params == null)
                    TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote: no params");
                else {
                    final ArrangeChannelItemsCallback engineCallback = new ArrangeChannelItemsCallback(this);
                    // The provider returns both a request Action, null when nothing is
                    // outstanding, and whatever response it can give now.
                    final LoadResult loadResult = getApp().getDataProvider().getChannelObjs(params.channel, engineCallback, more);

                    remoteRequestTask = loadResult.request;

                    // The immediate response is stored even while the request runs, so items
                    // already available show before the request finishes.
                    final boolean showData = setItemsRemote(loadResult.response);

                    if (remoteRequestTask == null) {
                        // With no request outstanding the fetch is finished here: a complete
                        // stored result counts as SUCCESS, anything else as ERROR_INTERNAL.
                        remoteCompletion = Response.isComplete(remoteResult) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
                    }

                    final Handler handler = getHandler();
                    handler.removeMessages(1);

                    // Served immediately: load the next page now or refresh later
                    if (remoteRequestTask == null) {
                        TLALogger.debug("FragmentArrangeChannel::scheduleGettingItemsRemote: immediate now: rc=" + remoteCompletion + (Response.isComplete(remoteResult) ? (" cnt=" + ((TLApiRequestGetSceneStreamBase.Response) remoteResult.payload).mList.size() + " hm=" + ((TLApiRequestGetSceneStreamBase.Response) remoteResult.payload).mHasMore) : " no data"));

                        // After a next-page fetch, a failed one, or a last page, the next fetch is
                        // a refresh in 15 minutes (900000 ms); if the first page says more pages
                        // exist, the next page is requested at once through message 1 with arg1 1.
                        if (more || !Response.isComplete(remoteResult) || !((TLApiRequestGetSceneStreamBase.Response) remoteResult.payload).mHasMore) {
                            final long autoRefreshMs = 15 * 60 * 1000;
                            handler.sendEmptyMessageDelayed(1, autoRefreshMs);
                        } else {
                            handler.sendMessage(handler.obtainMessage(1, 1, 0));
                        }
                    }

                    // Either way buildItemsVisual runs exactly once: here when data changed,
                    // otherwise through refreshAfterSchedule(true).
                    if (showData)
                        buildItemsVisual();

                    refreshAfterSchedule(!showData);
                }
            }
        }
    }

    void refreshAfterSchedule(boolean rebuild) {
        refreshItems(rebuild);
    }

    /**
     * rebuild refreshes remoteItems first, because the visible merge in refreshChrome works from
     * it.
     */
    private void refreshItems(boolean rebuild) {
        if (rebuild)
            buildItemsVisual();

        updateLoadMoreState();
        refreshChrome();
    }

    private void refreshChrome() {
        // The merge runs first because progress and the error pane read visibleItems.
        buildItemsVisible();
        updateProgress();
        updatePaneError();
        hintController.requestShow();
    }

    final void refreshStatus() {
        // Does nothing while inactive; also invalidates the options menu so it reflects the busy
        // state.
        if (isActivated()) {
            updateProgress();
            updatePaneError();
            getAppActivity().supportInvalidateOptionsMenu();
            hintController.requestShow();
        }
    }

    /**
     * Only apply and permissions requests count; an item fetch alone does not block the menu.
     */
    final boolean isBusy() {
        return applyingTask != null || loadingTask != null;
    }

    final void updateProgress() {
        boolean busy = false;
        int messageId = 0;

        if (applyingTask != null) {
            busy = true;
            messageId = R.string.progress_applying_changes;
        } else if (loadingTask != null || (CommonUtils.isEmpty(visibleItems) && isRemoteLoading())) {
            busy = true;
            messageId = R.string.progress_loading_data;
        }

        if (busy)
            setProgressMessage(getString(messageId), true);
        else {
            hideProgress();
            hintController.requestShow();
        }
    }

    private void updateTitle() {
        String title = null;

        if (params != null) {
            // Null permissions count as move-capable; the remove-only title is used only when
            // permissions are known and deny moving.
            title = getString((params.permissions == null || params.permissions.canMoveObjects()) ? R.string.arrangechannel_title_fmt : R.string.arrangechannel_title_remove_fmt, params.channel.mBrief.mTitle);
        }

        if (title != null)
            actionBar.setTitle(title);
        else
            actionBar.setTitleRes(0);
    }

    private void updatePaneError() {
        boolean showPane = false, canRetry = false, errorStyle = true;
        int messageId = 0;

        // Conditions are checked in order and the first match hides the pane; it shows only after
        // a finished fetch that left nothing visible while nothing else is running or animating.
        if (params == null) {
            // No params
        } else if (!CommonUtils.isEmpty(visibleItems)) {
            // Has data
        } else if (isBusy()) {
            // Has running tasks
        } else if (isRemoteLoading()) {
            // Still loading
        } else if (isItemAnimating()) {
            // Still animating
        } else if (remoteCompletion == null) {
            // Nothing completed yet
        } else {
            TLRequestCompletion completion = null;
            TLALogger.debug("FragmentArrangeChannel::updatePaneError: toshow: rc=" + remoteCompletion);

            // A failed fetch offers retry; a successful empty one shows the empty-stream text in
            // non-error style without retry.
            if (remoteCompletion != TLRequestCompletion.SUCCESS) {
                completion = remoteCompletion;
                canRetry = true;
            } else {
                messageId = R.string.stream_empty;
                errorStyle = false;
            }

            TLALogger.debug("FragmentArrangeChannel::updatePaneError: toshow: code=" + completion + " rc=" + remoteCompletion);

            if (completion == TLRequestCompletion.ERROR_NETWORK) {
                messageId = R.string.error_network;
            } else if (completion == TLRequestCompletion.ERROR_API || completion == TLRequestCompletion.ERROR_PARSE) {
                messageId = R.string.error_service_unavailable;
            }

            showPane = true;
        }

        if (!showPane)
            errorPane.getErrorPane().setVisibility(View.GONE);
        else {
            // Completions with no specific text, such as ERROR_INTERNAL, fall back to the internal
            // error message.
            if (messageId <= 0)
                messageId = R.string.error_internal;

            errorPane.getErrorTextView().setText(messageId);
            errorPane.setErrorStyle(errorStyle);
            errorPane.getRetryButton().setVisibility(canRetry ? View.VISIBLE : View.GONE);
            errorPane.getErrorPane().setVisibility(View.VISIBLE);
        }
    }

    final boolean isRemoteLoading() {
        return remoteRequestTask != null;
    }

    /**
     * Returns true only when the response is complete and its payload differs from the stored one;
     * an incomplete response leaves remoteResult unchanged.
     */
    boolean setItemsRemote(Response result) {
        boolean changed = false;
        Response converted = Response.castTo(TLApiRequestGetSceneStreamBase.Response.class, result);

        if (!Response.isComplete(converted))
            TLALogger.debug("FragmentArrangeChannel::setItemsRemote: no data");
        else {
            final boolean sameResult = Response.samePayload(remoteResult, converted);
            remoteResult = converted;

            if (sameResult)
                TLALogger.debug("FragmentArrangeChannel::setItemsRemote: no change");
            else
                changed = true;
        }

        return changed;
    }

    /**
     * Refreshes remoteItems only; merging into the visible order happens in buildItemsVisible.
     */
    final void buildItemsVisual() {
        TLALogger.debug("FragmentArrangeChannel::buildItemsVisual:");

        if (params == null)
            TLALogger.debug("FragmentArrangeChannel::buildItemsVisual: no params");
        else {
            final BuilderListItemVisual builder = new BuilderListItemVisual();
            builder.build();
            final int changeFlags = builder.changeFlags;

            // remoteItems is non-null here because build always assigns a fresh list.
            TLALogger.debug("FragmentArrangeChannel::buildItemsVisual: cnt=" + remoteItems.size() + " change=" + Integer.toHexString(changeFlags));

            if (changeFlags == 0)
                TLALogger.debug("FragmentArrangeChannel::buildItemsVisual: no change detected");
        }
    }

    /**
     * Any added, removed, moved or changed item leads to an animated view rebuild.
     */
    final void buildItemsVisible() {
        TLALogger.debug("FragmentArrangeChannel::buildItemsVisible: ");

        final BuilderItemsVisible builder = new BuilderItemsVisible();
        builder.build();

        TLALogger.debug("FragmentArrangeChannel::buildItemsVisible: cnt=" + visibleItems.size() + " ch=" + Integer.toHexString(builder.changeFlags));

        if (builder.changeFlags == 0)
            TLALogger.debug("FragmentArrangeChannel::buildItemsVisible: no change detected");
        else
            buildItemViews(true);
    }

    /**
     * Coalesces builds: while message 6 is queued, further requests are dropped together with
     * their animate flag.
     */
    void scheduleBuildItemViews(boolean animate) {
        final Handler handler = getHandler();

        if (!handler.hasMessages(6))
            handler.sendMessage(handler.obtainMessage(6, animate ? 1 : 0, 0));
    }

    /**
     * Performs a queued view build right away, without animation.
     */
    private void cancelPending() {
        // Build pending item views right away
        if (getHandler().hasMessages(6))
            buildItemViews(false);
    }

    /**
     * Needs ready and a non-zero root size, so calls before layout have no effect; a build here
     * supersedes any queued one.
     */
    void buildItemViews(boolean animate) {
        TLALogger.debug("FragmentArrangeChannel::buildItemViews: a=" + animate + " ready=" + ready);

        if (ready) {
            final View view = getView();

            if (Math.min(view.getWidth(), view.getHeight()) > 0) {
                getHandler().removeMessages(6);

                final BuilderItemViews builder = new BuilderItemViews();
                // Animation happens only in debug builds; otherwise views snap to their bounds.
                builder.animate = DEBUG && animate;
                builder.build();

                updateLoadMoreState();
                hintController.requestShow();
            }
        }
    }

    final boolean isItemAnimating() {
        final ViewListScenes listView = getListView();
        return listView != null && listView.getItemAnimationRunningCount() > 0;
    }

    /**
     * Created lazily, so stopAllTasks can skip it when nothing was ever queued.
     */
    final Handler getHandler() {
        if (handler == null)
            handler = new ArrangeChannelHandler(this);

        return handler;
    }

    /**
     * Returns null unless ready, with visible items, a list view and a positive scroll, so a list
     * at the top saves no state.
     */
    private StateViewList calcStateViewList() {
        StateViewList state = null;

        if (!ready)
            TLALogger.debug("FragmentArrangeChannel::calcStateViewList: not ready yet");
        else {
            final StateViewList candidate = new StateViewList();

            if (CommonUtils.isEmpty(visibleItems))
                TLALogger.debug("FragmentArrangeChannel::calcStateViewList: no items visible");
            else {
                candidate.itemCount = visibleItems.size();
                final ViewListScenes listView = getListView();

                if (listView == null)
                    TLALogger.debug("FragmentArrangeChannel::calcStateViewList: no list view");
                else {
                    candidate.viewWidth = listView.getWidth();
                    candidate.scrollY = listView.getScrollY();

                    if (!CommonUtils.acceptsAtLevel(candidate, TLALogger.getLogger(), 0))
                        TLALogger.debug("FragmentArrangeChannel::calcStateViewList: not a valid state: " + candidate);
                    else
                        state = candidate;
                }
            }
        }

        return state;
    }

    void scheduleRemoteLoad(boolean later) {
        // Drops any queued message 5, then starts a first-page fetch, or defers it through message
        // 1 when later is true.
        getHandler().removeMessages(5);
        scheduleGettingItemsRemote(later, false);
    }

    /**
     * LOADING while a fetch runs; RETRY when the last fetch failed but the stored response had
     * items and said more pages exist; otherwise NONE, and always NONE with no visible items.
     */
    private void updateLoadMoreState() {
        final ViewListScenes listView = getListView();

        if (listView != null) {
            ViewLoadMore.State state = ViewLoadMore.State.NONE;

            if (!CommonUtils.isEmpty(visibleItems)) {
                if (remoteRequestTask != null)
                    state = ViewLoadMore.State.LOADING;
                else if (remoteCompletion != null && remoteCompletion != TLRequestCompletion.SUCCESS && Response.isComplete(remoteResult)) {
                    final TLApiRequestGetSceneStreamBase.Response response = (TLApiRequestGetSceneStreamBase.Response) remoteResult.payload;

                    if (!response.mList.isEmpty() && response.mHasMore)
                        state = ViewLoadMore.State.RETRY;
                }
            }

            listView.setLoadMoreState(state);
        }
    }

    /**
     * A null item clears any drag; a specific item clears only if it is the dragged one. Returns
     * whether anything was cleared.
     */
    boolean clearDragged(ListItemState item) {
        boolean cleared = false;

        if (draggedItem != null && (item == null || item == draggedItem)) {
            draggedItem = null;
            dragIndex = -1;
            dragOriginPoint.set(0, 0);
            dragLastPoint.set(0, 0);
            dragTargetPoint.set(0, 0);
            dragCurrentPoint.set(0, 0);
            cleared = true;
        }

        return cleared;
    }

    boolean removeDragView(ListItemState item) {
        // Starts true and is set false when no matching drag view exists.
        boolean removed = true;

        // Clears hoverItem and detaches the drag listener from the floating view before passing it
        // to progress.showView.
        if (isDragViewFor(item)) {
            hoverItem = null;
            final View view = draggedView;
            draggedView = null;
            view.setOnDragListener(null);
            progress.showView(view, true);
        } else
            removed = false;

        return removed;
    }

    /**
     * A null item matches any drag view; otherwise the view must belong to hoverItem.
     */
    boolean isDragViewFor(ListItemState item) {
        return draggedView != null && (item == null || hoverItem == item);
    }

    private void cancelApplyTask() {
        if (applyingTask != null) {
            // For a ChannelApplier, run() finishes without notifying, so onApplyingCompleted is
            // not called.
            applyingTask.run();
            applyingTask = null;
        }
    }

    /**
     * Checks state, plans a remove step plus move steps that turn the server order into the
     * visible order, replays the plan as a self-test, and starts a ChannelApplier. It goes back
     * only without params or when nothing changed; a failed plan or self-test keeps the screen.
     */
    final void doScheduleApplying() {
        boolean goBack;

        if (!isActivated()) {
            TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: not in activated state");
            goBack = false;
        } else if (applyingTask != null) {
            TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: in progress");
            goBack = false;
        } else if (params == null) {
            TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: no params");
            goBack = true;
        } else if (CommonUtils.isEmpty(remoteItems)) {
            TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: no items");
            goBack = false;
        } else {
            final ArrayList operations = new ArrayList();
            HashSet removedUuids;

            // All deletions go into one remove step placed before any move; its uuids are also
            // skipped when planning moves.
            if (CommonUtils.isEmpty(removedItems)) {
                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - nothing to remove");
                removedUuids = null;
            } else {
                final ChannelApplier.ApplyStep removeStep = new ChannelApplier.ApplyStep();
                removeStep.items.ensureCapacity(removedItems.size());
                removedUuids = new HashSet(removedItems.size());
                final StringBuilder removedList = new StringBuilder();

                for (ListItemState item : (ArrayList<ListItemState>) removedItems) {
                    final TLObjectBrief brief = item.object.getBrief();
                    removeStep.items.add(item.object);
                    removedUuids.add(brief.mUuid);

                    if (removedList.length() > 0)
                        removedList.append(',');

                    removedList.append(brief.mUuid);
                }

                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - will remove[" + removedList + "]");
                operations.add(removeStep);
            }

            boolean planned;

            // Labelled block: break plan leaves it with planned false when a needed run can't be
            // found.
            plan:
            {
                if (CommonUtils.isEmpty(visibleItems)) {
                    TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - nothing to move");
                    planned = true;
                } else {
                    // Split the current order into runs that are contiguous in the target order
                    final ArrayList nodes = new ArrayList(visibleItems.size());
                    // Maps each visible uuid to its target position; entries are removed as server
                    // items match, so leftovers are visible items the server order lacks.
                    final HashMap targetIndexes = new HashMap(visibleItems.size());
                    final StringBuilder target = new StringBuilder();
                    final StringBuilder source = new StringBuilder();
                    final StringBuilder sourceOrder = new StringBuilder();
                    int index = 0;

                    for (ListItemState item : (ArrayList<ListItemState>) visibleItems) {
                        final TLObjectBrief brief = item.object.getBrief();
                        targetIndexes.put(brief.mUuid, index++);

                        if (target.length() > 0)
                            target.append(',');

                        target.append(brief.mUuid);
                    }

                    MoveNode node = new MoveNode();

                    // Walking the server order, consecutive items with consecutive target
                    // positions form one MoveNode run [start, end). Example: server A,B,C,D and
                    // visible C,D,A,B give target positions 2,3,0,1, so the runs are A,B at 2-3
                    // and C,D at 0-1.
                    for (ListItemState item : (ArrayList<ListItemState>) remoteItems) {
                        final TLObjectBrief brief = item.object.getBrief();

                        if (removedUuids != null && removedUuids.contains(brief.mUuid))
                            continue;

                        final Integer targetIndex = (Integer) targetIndexes.remove(brief.mUuid);

                        // A kept server item that is not in the visible order is logged and left
                        // out of the plan.
                        if (targetIndex == null) {
                            TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - missed in both: " + item);
                            continue;
                        }

                        final int position = targetIndex;

                        if (source.length() > 0)
                            source.append(',');

                        source.append(brief.mUuid);

                        // A fresh MoveNode has start and end 0, so an item with target 0 extends
                        // it instead of opening a new run.
                        if (node.end != position) {
                            if (!node.isEmpty())
                                nodes.add(node);

                            node = new MoveNode();
                            node.start = position;
                        }

                        node.items.add(item);
                        node.end = position + 1;
                    }

                    if (!node.isEmpty())
                        nodes.add(node);

                    // Visible items missing from the server order make the plan impossible.
                    if (!CommonUtils.isEmpty(targetIndexes)) {
                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - some visible items missed in visual: " + targetIndexes.keySet());
                        planned = false;
                    } else {
                        for (MoveNode run : (ArrayList<MoveNode>) nodes) {
                            if (sourceOrder.length() > 0)
                                sourceOrder.append(',');

                            sourceOrder.append(run.describe());
                        }

                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - source[" + source + "]");
                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - target[" + target + "]");
                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - source order[" + sourceOrder + "]");

                        // A single run means the server order already matches the visible order.
                        if (nodes.size() != 1) {
                            final MoveNode first = (MoveNode) nodes.get(0);
                            MoveNode head;

                            // The run starting at target position 0 goes first
                            if (first.start != 0) {
                                // The run starting at target 0 is moved before the first run; in
                                // the example C,D move before A, which is the only operation
                                // needed.
                                final int size = nodes.size();
                                int k;

                                for (k = 1; k < size && ((MoveNode) nodes.get(k)).start != 0; k++) {
                                }

                                if (k >= size) {
                                    TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - terrible - not found node.org=0");
                                    planned = false;
                                    break plan;
                                }

                                head = (MoveNode) nodes.remove(k);
                                operations.add(head.toOpBefore(first));
                                nodes.add(0, head);
                            } else
                                head = first;

                            // Append the run that continues the head, moving it when it isn't next
                            boolean merged = true;

                            // Grows head by taking the run that starts where head ends; if that
                            // run isn't next in the list, a step moves it after head's last item.
                            // In the example A,B already starts at 2 and follows, so it merges
                            // without a step.
                            while (nodes.size() > 1) {
                                MoveNode next = (MoveNode) nodes.get(1);

                                if (head.end == next.start)
                                    nodes.remove(1);
                                else {
                                    final int size = nodes.size();
                                    int k;

                                    for (k = 2; k < size && ((MoveNode) nodes.get(k)).start != head.end; k++) {
                                    }

                                    // No run starts at head.end, so the plan is abandoned.
                                    if (k >= size) {
                                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - terrible - not found node.org=" + head.end);
                                        merged = false;
                                        break;
                                    }

                                    next = (MoveNode) nodes.remove(k);
                                    operations.add(next.toOpAfter(head));
                                }

                                // The merged head stands for the already arranged prefix, so later
                                // moves anchor on its last item.
                                head.items.addAll(next.items);
                                head.end = next.end;
                            }

                            if (!merged)
                                planned = false;
                            else {
                                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: planned - cnt=" + operations.size());
                                planned = true;
                            }
                        } else {
                            TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: plan - no change in order");
                            planned = true;
                        }
                    }
                }
            }

            // Only a non-empty plan is tested and applied; a valid plan with no operations means
            // nothing changed and the screen goes back.
            if (!planned)
                goBack = false;
            else if (!CommonUtils.isEmpty(operations)) {
                // Self-test: replay the planned operations on the current order
                final ArrayList order = new ArrayList(remoteItems.size());

                // The replay starts from the uuids in server order.
                for (ListItemState item : (ArrayList<ListItemState>) remoteItems)
                    order.add(item.object.getBrief().mUuid);

                boolean valid = true;

                for (ChannelApplier.ApplyStep step : (ArrayList<ChannelApplier.ApplyStep>) operations) {
                    // A remove step drops its uuids; List.remove(Object) removes the first match.
                    if (step.isRemoveOnly()) {
                        for (TLObjectGeneric object : (ArrayList<TLObjectGeneric>) step.items)
                            order.remove(object.getBrief().mUuid);

                        continue;
                    }

                    final ArrayList moved = new ArrayList(step.items.size());

                    for (TLObjectGeneric object : (ArrayList<TLObjectGeneric>) step.items) {
                        final TLObjectBrief brief = object.getBrief();
                        // Each moved uuid is paired with its current index; uuids not present are
                        // skipped.
                        final int indexOf = order.indexOf(brief.mUuid);

                        if (indexOf >= 0)
                            moved.add(Pair.create(brief.mUuid, Integer.valueOf(indexOf)));
                    }

                    if (!moved.isEmpty()) {
                        Collections.sort(moved, new PairSecondComparator(this));
                        boolean found = true;

                        // Pairs are removed from the last one back; each recorded index must still
                        // hold its uuid, otherwise the self-test fails.
                        for (int k = moved.size() - 1; k >= 0; k--) {
                            final Pair pair = (Pair) moved.get(k);
                            final int position = (Integer) pair.second;

                            if (position >= order.size() || !CommonUtils.equalsNullSafe(order.get(position), pair.first)) {
                                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test - item[" + pair.first + "] not found at " + position + " in: " + order);
                                found = false;
                                break;
                            }

                            order.remove(position);
                        }

                        if (!found) {
                            valid = false;
                            break;
                        }

                        // After-anchor: items are inserted one by one right behind the anchor.
                        // Before-anchor: items are inserted at the anchor's index, pushing it
                        // right, so they end up in front of it in the same order.
                        if (step.afterItem != null) {
                            final TLObjectBrief brief = step.afterItem.getBrief();
                            int indexOf = order.indexOf(brief.mUuid);

                            if (indexOf < 0) {
                                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test - after[" + brief.mUuid + "] not found: " + order);
                                valid = false;
                                break;
                            }

                            for (Pair pair : (ArrayList<Pair>) moved) {
                                indexOf++;
                                order.add(indexOf, pair.first);
                            }
                        } else {
                            final TLObjectBrief brief = step.beforeItem.getBrief();
                            int indexOf = order.indexOf(brief.mUuid);

                            if (indexOf < 0) {
                                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test - before[" + brief.mUuid + "] not found: " + order);
                                valid = false;
                                break;
                            }

                            for (Pair pair : (ArrayList<Pair>) moved) {
                                order.add(indexOf, pair.first);
                                indexOf++;
                            }
                        }
                    }
                }

                if (valid) {
                    TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test - validating final data");
                    final int size = order.size();

                    // The replayed order must equal visibleItems exactly, in size and position by
                    // position.
                    if (size != (visibleItems != null ? visibleItems.size() : 0)) {
                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test - sizes mismatch: data=" + size + " vis=" + (visibleItems != null ? visibleItems.size() : 0));
                        valid = false;
                    } else if (size > 0) {
                        for (int k = 0; k < size; k++) {
                            final TLObjectBrief brief = ((ListItemState) visibleItems.get(k)).object.getBrief();

                            if (!CommonUtils.equalsNullSafe(order.get(k), brief.mUuid)) {
                                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test - pos[" + k + "] mismatch: data[" + order.get(k) + "] vis[" + brief.mUuid + "]");
                                valid = false;
                                break;
                            }
                        }
                    }
                }

                if (!valid) {
                    TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: self-test failed");
                    goBack = false;
                } else {
                    // start returns null when the first request couldn't be issued; an error
                    // dialog is shown and the screen stays.
                    applyingTask = new ChannelApplier(this, params.channel, operations).start();

                    if (applyingTask == null) {
                        TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: start failed");

                        final AlertDialog.Builder builder = new AlertDialog.Builder(getAppActivity());
                        builder.setTitle(R.string.apply);
                        builder.setMessage(R.string.error_internal);
                        builder.setPositiveButton(android.R.string.ok, null);
                        showDialog(builder.create());
                    }

                    // Never goes back here; on success onApplyingCompleted does that.
                    goBack = false;
                }
            } else {
                TLALogger.debug("FragmentArrangeChannel::doScheduleApplying: no change detected");
                goBack = true;
            }
        }

        if (goBack)
            goBackWithTransition();

        // Runs on every outcome so progress and the menu reflect applyingTask.
        refreshStatus();
    }

    /**
     * Merges the server order with the user's arrangement: kept items keep the user's order, new
     * server items go in where they appear, and items gone from the server leave both the grid and
     * the deleted list. The results replace visibleItems and the fragment's removedItems.
     */
    private class BuilderItemsVisible {
        public int remoteCount;
        public int visibleCount;
        /**
         * removedItems here is local, the items leaving the grid in this pass; it shadows the
         * fragment field, which is therefore reached through FragmentArrangeChannel.this.
         */
        public ArrayList orderedItems, removedItems, deletedItems;
        public int orderedCount;

        public LinkedHashMap remoteMap, visibleMap;

        /**
         * Bits: 1 added, 2 removed, 4 moved, 8 changed object.
         */
        public int changeFlags;

        public void build() {
            remoteCount = remoteItems != null ? remoteItems.size() : 0;
            remoteMap = new LinkedHashMap(remoteCount);

            if (remoteCount > 0)
                for (ListItemState item : (ArrayList<ListItemState>) remoteItems)
                    remoteMap.put(item.object.getBrief().mUuid, item);

            orderedCount = remoteCount;

            // A restored choice is applied once data has been received
            final boolean filterWithChoice = savedChoice != null && (remoteResult != null || remoteCompletion != null);

            if (filterWithChoice) {
                // Only uuids present in the fetched data survive; restored uuids missing from it
                // are dropped.
                visibleMap = new LinkedHashMap(savedChoice.mVisible.size());

                for (String uuid : (LinkedHashSet<String>) savedChoice.mVisible) {
                    final ListItemState item = (ListItemState) remoteMap.get(uuid);

                    if (item != null)
                        visibleMap.put(uuid, item);
                }

                visibleCount = visibleMap.size();

                deletedItems = new ArrayList(savedChoice.mDeleted.size());

                for (String uuid : (HashSet<String>) savedChoice.mDeleted) {
                    final ListItemState item = (ListItemState) remoteMap.get(uuid);

                    if (item != null)
                        deletedItems.add(item);
                }

                savedChoice = null;
            } else {
                visibleCount = visibleItems != null ? visibleItems.size() : 0;
                visibleMap = new LinkedHashMap(visibleCount);

                if (visibleCount > 0)
                    for (ListItemState item : (ArrayList<ListItemState>) visibleItems)
                        visibleMap.put(item.object.getBrief().mUuid, item);

                // Without a restored choice, the fragment's own deleted list is reused and edited
                // in place.
                deletedItems = FragmentArrangeChannel.this.removedItems != null ? FragmentArrangeChannel.this.removedItems : new ArrayList();
            }

            removedItems = new ArrayList(visibleCount + deletedItems.size());
            orderedItems = new ArrayList(orderedCount);

            // Deleted items leave the remote list; drop those no longer present remotely
            for (int i = deletedItems.size() - 1; i >= 0; i--) {
                // Walking backwards keeps indexes valid while removing. A deleted item still on
                // the server is taken out of remoteMap so it never reaches the grid, and is
                // swapped for the current instance if the server list holds a different one; one
                // no longer on the server is dropped from the deletions.
                final ListItemState item = (ListItemState) deletedItems.get(i);
                final ListItemState found = (ListItemState) remoteMap.remove(item.object.getBrief().mUuid);

                if (found == null) {
                    deletedItems.remove(i);
                    removedItems.add(item);
                } else if (item != found)
                    deletedItems.set(i, found);
            }

            // Merge visible order with remote order
            while (!remoteMap.isEmpty() && !visibleMap.isEmpty()) {
                // Both maps are consumed from their heads. Example: server A,B,C and visible B,A.
                // Heads B and A differ and A is visible, so B leaves the visible map, is found on
                // the server and placed first (bit 4); then both heads are A; C is left over and
                // appended. Result B,A,C.
                final Iterator visibleIt = visibleMap.values().iterator();
                final ListItemState visibleItem = (ListItemState) visibleIt.next();
                final Iterator remoteIt = remoteMap.values().iterator();
                final ListItemState remoteItem = (ListItemState) remoteIt.next();

                // Visible states come from remoteItems, so identity means the same object in both
                // orders.
                if (visibleItem == remoteItem) {
                    orderedItems.add(remoteItem);

                    if (remoteItem.objectChanged)
                        changeFlags |= 8;

                    visibleIt.remove();
                    remoteIt.remove();
                    continue;
                }

                // A server item the user hasn't placed is new and goes in at this point.
                if (!visibleMap.containsKey(remoteItem.object.getBrief().mUuid)) {
                    orderedItems.add(remoteItem);
                    remoteIt.remove();
                    changeFlags |= 1; // added
                    continue;
                }

                visibleIt.remove();
                final ListItemState remoted = (ListItemState) remoteMap.remove(visibleItem.object.getBrief().mUuid);

                // The visible item has left the server list; it leaves the grid and any drag on it
                // is cancelled.
                if (remoted == null) {
                    removedItems.add(visibleItem);

                    if (visibleItem == draggedItem) {
                        clearDragged(null);
                        removeDragView(null);
                        continue;
                    }

                    if (isDragViewFor(visibleItem))
                        removeDragView(null);

                    continue;
                }

                orderedItems.add(remoted);
                changeFlags |= 4;
            }

            // Leftover visible items were not found on the server; leftover server items are new
            // and go to the end.
            if (remoteMap.isEmpty()) {
                for (ListItemState item : (Collection<ListItemState>) visibleMap.values()) {
                    removedItems.add(item);

                    if (item == draggedItem) {
                        clearDragged(null);
                        removeDragView(null);
                        continue;
                    }

                    if (isDragViewFor(item))
                        removeDragView(null);
                }
            } else {
                orderedItems.addAll(remoteMap.values());
                changeFlags |= 1; // added
            }

            // Items leaving the grid lose their view reference.
            if (!removedItems.isEmpty()) {
                changeFlags |= 2;
                for (ListItemState item : (ArrayList<ListItemState>) removedItems)
                    item.view = null;
            }

            orderedItems.trimToSize();
            orderedCount = orderedItems.size();

            // visibleItems and the fragment's removedItems are both swapped in here.
            visibleItems = orderedItems;
            FragmentArrangeChannel.this.removedItems = deletedItems;
        }
    }

    /**
     * Turns the latest complete response into remoteItems, reusing the ListItemState of each
     * object received again so views and flags carry over; states of objects no longer received
     * are reset and any drag on them is cancelled.
     */
    class BuilderListItemVisual {
        public List oldItems;
        public int oldCount;
        public HashMap oldMap;

        public List responseItems;
        public int responseCount;

        public ArrayList newItems;
        public int newCount;

        public int changeFlags;

        private BuilderListItemVisual() {
        }

        public void build() {
            // Without a complete result responseCount stays 0, so remoteItems becomes empty and
            // every old item counts as removed.
            if (Response.isComplete(remoteResult)) {
                responseItems = ((TLApiRequestGetSceneStreamBase.Response) remoteResult.payload).mList;
                responseCount = responseItems.size();
            }

            newCount = responseCount;

            if (remoteItems != null) {
                oldItems = remoteItems;
                oldCount = oldItems.size();
            }

            // oldMap indexes the previous items through ArrangeChannelAltBriefMapper; addItems
            // looks entries up by each received object's brief and removes them, so whatever stays
            // was not received.
            oldMap = CommonUtils.indexBy(oldItems, new ArrangeChannelAltBriefMapper(this));
            newItems = new ArrayList(newCount);

            if (responseCount > 0)
                addItems(responseItems);

            // Items no longer received
            if (!oldMap.isEmpty()) {
                changeFlags |= 2; // removed

                for (ListItemState item : (Collection<ListItemState>) oldMap.values()) {
                    item.reset();

                    if (draggedItem == item) {
                        TLALogger.debug("FragmentArrangeChannel::BuilderListItemVisual::build: remove old dragged item: idx=" + oldItems.indexOf(item) + " item.obj: " + item.object);
                        clearDragged(null);
                        removeDragView(null);
                        continue;
                    }

                    if (isDragViewFor(item)) {
                        TLALogger.debug("FragmentArrangeChannel::BuilderListItemVisual::build: remove old removing item: idx=" + oldItems.indexOf(item) + " item.obj: " + item.object);
                        removeDragView(null);
                    }
                }
            }

            remoteItems = newItems;
        }

        private void addItems(List received) {
            // The current principal's brief, used to mark new items the user owns.
            final TLObjectBrief defaultPrincipal = getApp().getConnector().getBriefIfActive(false);

            for (TLObjectGeneric remote : (List<TLObjectGeneric>) received) {
                ListItemState item = (ListItemState) oldMap.remove(remote.getBrief());

                if (item != null) {
                    // setObject reports whether the received object differs from the stored one.
                    if (item.setObject(remote))
                        changeFlags |= 8; // changed

                    final int newItemIndex = newItems.size();

                    // An item counts as moved when its new index lies past the old list or the old
                    // list held another item at that index.
                    if (newItemIndex >= oldCount || oldItems.get(newItemIndex) != item)
                        changeFlags |= 4; // moved existing
                } else {
                    item = new ListItemState();
                    item.setObject(remote);

                    final TLUser owner = remote.getOwner();
                    // own is decided once, when the state is created, and kept for objects
                    // received again.
                    item.own = owner != null && CommonUtils.matchesItem(owner.mBrief, defaultPrincipal, 8);

                    changeFlags |= 1; // added
                }

                newItems.add(item);
            }
        }
    }

    /**
     * Per-object state shared by the builders: bounds is the grid slot from layoutGrid, view is a
     * scene holder attached only during a build, and objectChanged asks BuilderItemViews to push
     * the new object into its view.
     */
    static class ListItemState {
        public TLObjectGeneric object;
        public boolean objectChanged;
        public final Rect bounds = new Rect();
        public boolean own;
        public ViewListScenes.SceneHolder view;

        private ListItemState() {
        }

        @Override
        public String toString() {
            return "{obj:" + object + ", obj.ch:" + objectChanged + ", own:" + own + '}';
        }

        public void reset() {
            view = null;
        }

        public void detachView() {
            view = null;
        }

        /**
         * Returns true when the new object isn't equal to the old one, including the first
         * assignment from null.
         */
        public boolean setObject(TLObjectGeneric remote) {
            objectChanged = !CommonUtils.equalsNullSafe(object, remote);

            object = remote;
            return objectChanged;
        }
    }

    /**
     * Syncs the list's scene views with visibleItems: it attaches existing views to items by
     * brief, hides views whose object is gone, lays out the grid, adds views for items without
     * one, then moves each view to its slot, animated in plan order or at once, and finally
     * restores a saved scroll position.
     */
    class BuilderItemViews {
        public ArrayList plan;
        public List items;
        public HashMap itemMap;
        public ViewListScenes listView;
        public ArrayList newViews;
        public int changeFlags;
        public Point listSize;
        public Point outerPad, innerPad;
        public Point contentSize;
        public int hideDuration;
        public int moveDuration;
        public int moveDelay;
        public int count;

        boolean animate;

        private BuilderItemViews() {
        }

        public void build() {
            if (visibleItems != null) {
                items = visibleItems;
                count = visibleItems.size();
            }

            // itemMap keys items through ArrangeChannelBriefMapper; existing views are looked up
            // by their object's brief.
            itemMap = CommonUtils.indexBy(items, new ArrangeChannelBriefMapper(this));

            // Attach existing views to items; views without an item get hidden
            newViews = new ArrayList();

            listView = getListView();
            listSize = new Point(listView.getWidth(), listView.getHeight());

            final int itemCount = listView.getItemCount();

            // Views whose object is no longer visible are collected in newViews and removed after
            // layout; the others become item.view, which layoutGrid needs for a floating drag
            // item.
            for (int i = 0; i < itemCount; i++) {
                ViewListScenes.SceneHolder holder = listView.getSceneItem(i);
                TLObjectGeneric object = holder.getObj();

                if (object != null) {
                    ListItemState item = (ListItemState) itemMap.get(object.getBrief());

                    if (item == null) {
                        newViews.add(holder);
                        changeFlags |= 2;
                    } else
                        item.view = holder;
                }
            }

            final Resources r = getResources();
            outerPad = new Point(r.getDimensionPixelSize(R.dimen.arrangechannel_outer_pad_horz), r.getDimensionPixelSize(R.dimen.arrangechannel_outer_pad_vert));
            innerPad = new Point(r.getDimensionPixelSize(R.dimen.arrangechannel_inner_pad_horz), r.getDimensionPixelSize(R.dimen.arrangechannel_inner_pad_vert));

            if (animate) {
                hideDuration = r.getInteger(R.integer.screen_user_scenes_hide_duration);

                moveDuration = r.getInteger(R.integer.arrangechannel_move_duration);
                moveDelay = r.getInteger(R.integer.arrangechannel_move_delay);
            }

            // Content width excludes the outer padding on both sides; layoutGrid fills in the
            // height.
            contentSize = new Point(listSize.x - outerPad.x * 2, 0);

            layoutGrid();

            // The list height and the load-more strip below the grid follow the computed content
            // height.
            listView.setAllItemsHeight(contentSize.y, animate);
            listView.setLoadMoreRect(0, contentSize.y, listSize.x);

            for (ViewListScenes.SceneHolder holder : (ArrayList<ViewListScenes.SceneHolder>) newViews)
                holder.remove(animate, hideDuration);

            if (count > 0) {
                // Without move and remove rights only own items stay enabled
                boolean hasEditingContext = permissions != null && !permissions.canMoveObjects() && !permissions.canRemoveObjects();

                // Items without a view get a new scene at their slot; a fresh view already shows
                // the current object, so objectChanged is cleared.
                for (int i = 0; i < count; i++) {
                    ListItemState item = (ListItemState) items.get(i);

                    final int viewWidth = item.bounds.width(), viewHeight = item.bounds.height();

                    if (item.view == null) {
                        changeFlags |= 1;
                        int viewLeft = item.bounds.left, viewTop = item.bounds.top;
                        item.view = listView.addScene(item.object, viewLeft, viewTop, viewLeft + viewWidth, viewTop + viewHeight);
                        item.objectChanged = false;
                    }

                    if (item.objectChanged) {
                        item.view.setObj(item.object);
                        item.objectChanged = false;
                    }

                    if (hasEditingContext)
                        item.view.setGrayedOut(!item.own);
                }

                boolean animated = false;

                // Without animation every view jumps to its bounds.
                if (!animate) {
                    for (ListItemState item : (List<ListItemState>) items)
                        item.view.setBounds(item.bounds, false, 0L, 0L);
                } else {
                    prepareAnimationPlan();

                    final Rect visibleRect = new Rect(0, 0, listSize.x, listSize.y);
                    visibleRect.offset(0, listView.getScrollY());

                    if ((changeFlags & 0x10) != 0)
                        visibleRect.top = 0;

                    animated = false;
                    // Each view that actually starts moving delays the next by moveDelay,
                    // staggering the moves: with 40 ms the waits are 0, 40, 80 and so on.
                    int moveWaitTime = 0;

                    for (ListItemState item : (ArrayList<ListItemState>) plan) {
                        if (item.view.setBounds(item.bounds, item != draggedItem, moveDuration, moveWaitTime)) {
                            moveWaitTime += moveDelay;
                            animated = true;
                        }
                    }
                }

                // References are dropped so item.view is valid only during a build.
                for (ListItemState item : (List<ListItemState>) items)
                    item.view = null;

                // With bit 0x10 set the list returns to the top and both saved scroll states are
                // discarded.
                if ((changeFlags & 0x10) != 0) {
                    listView.scrollTo(0, 0);
                    pendingViewState = null;
                    savedViewState = null;
                }

                StateViewList stateView = null;

                // Restore the scroll position only when nothing is animated
                if (!animated) {
                    // Only when nothing animates; a pending restore wins over the state saved from
                    // the old view, and both are consumed either way.
                    if (pendingViewState != null)
                        stateView = pendingViewState;
                    else if (savedViewState != null)
                        stateView = savedViewState;
                }

                pendingViewState = null;
                savedViewState = null;

                // Applied only if item count and list width match, because the same scrollY would
                // point elsewhere in a different grid.
                if (stateView != null) {
                    if (stateView.itemCount != items.size())
                        TLALogger.debug("FragmentArrangeChannel::BuilderItemViews::build: item counts don't match: st.c=" + stateView.itemCount + ", real.c=" + items.size());
                    else if (stateView.viewWidth != listSize.x)
                        TLALogger.debug("FragmentArrangeChannel::BuilderItemViews::build: widths don't match: st.w=" + stateView.viewWidth + ", real.w=" + listSize.x);
                    else {
                        TLALogger.debug("FragmentArrangeChannel::BuilderItemViews::build: restore scrollY=" + stateView.scrollY);
                        listView.scrollTo(0, stateView.scrollY);
                    }
                }
            }
        }

        /**
         * Example: content width 1000, inner horizontal pad 20 and minimum item size 300 give
         * (1000+20)/(300+20) = 3 columns, item width (1000-2*20)/3 = 320 and, for 7 items, 3 rows.
         * Cells are square, as cellSize equals itemWidth. With no items the grid is inactive and
         * the content fills the list.
         */
        private void layoutGrid() {
            if (count > 0) {
                final Resources r = getResources();

                gridState.columns = Math.max(1, (contentSize.x + innerPad.x) / (r.getDimensionPixelSize(R.dimen.arrangechannel_item_min_size) + innerPad.x));
                gridState.rows = (count + gridState.columns - 1) / gridState.columns;

                gridState.itemWidth = (contentSize.x - innerPad.x * (gridState.columns - 1)) / gridState.columns;
                gridState.cellSize = gridState.itemWidth;
                gridState.horizontalStride = gridState.itemWidth + innerPad.x;
                gridState.verticalStride = gridState.cellSize + innerPad.y;
                gridState.firstColumnX = outerPad.x;
                gridState.firstRowY = outerPad.y;

                gridState.active = true;

                int curX, curY;
                // Height is the rows of cells plus the inner gaps between rows plus outer padding
                // above and below.
                contentSize.y = (gridState.cellSize) * gridState.rows + innerPad.y * (gridState.rows - 1) + outerPad.y * 2;
                int curIndex = 0;

                curY = gridState.firstRowY;
                // Counts grid slots actually used, which can differ from curIndex when a slot is
                // skipped or given back.
                int draggedPos = 0;

                for (int row = 0; row < gridState.rows; row++) {
                    curX = gridState.firstColumnX;

                    for (int col = 0; col < gridState.columns && curIndex < count; col++) {
                        final ListItemState item = (ListItemState) items.get(curIndex++);

                        item.bounds.top = curY;
                        item.bounds.bottom = curY + gridState.cellSize;

                        item.bounds.left = curX;
                        item.bounds.right = curX + gridState.itemWidth;

                        // While dragging, the slot at dragIndex stays empty: a non-dragged item
                        // landing on it is placed again in the next slot (curIndex--), and the
                        // dragged item takes no slot unless its own position is dragIndex.
                        if (draggedItem != null) {
                            if (draggedItem == item) {
                                // Dragged item is placed off screen; its slot stays at dragIndex
                                item.bounds.right = 0;
                                // Parked just left of x 0, outside the list.
                                item.bounds.left = item.bounds.right - gridState.itemWidth;

                                if (dragIndex != draggedPos) {
                                    col--;
                                    curX -= gridState.horizontalStride;
                                    draggedPos--;
                                }
                            } else {
                                if (dragIndex == draggedPos)
                                    curIndex--;
                            }
                        } else if (isDragViewFor(item)) {
                            // A floating drag view keeps its current position, resized to the
                            // cell, and its grid slot passes to the next item.
                            if (item.view != null) {
                                item.bounds.set(item.view.getBounds());
                                item.bounds.right = item.bounds.left + gridState.itemWidth;
                                item.bounds.bottom = item.bounds.top + gridState.cellSize;
                            }

                            col--;
                            curX -= gridState.horizontalStride;
                            draggedPos--;
                        }

                        curX += gridState.horizontalStride;
                        draggedPos++;
                    }

                    curY += gridState.verticalStride;
                }
            } else {
                contentSize.y = listSize.y;
                gridState.active = false;
            }
        }

        /**
         * Orders items for staggered animation. An edge from A to B means A's target slot overlaps
         * B's current view, and B waits until A is placed. Items with no edges come first at level
         * 0, then items are released level by level as their blockers are placed, and items caught
         * in cycles go last; the whole list is sorted with ArrangeChannelItemComparator into plan.
         */
        private void prepareAnimationPlan() {
            long start = System.currentTimeMillis();

            ArrayList nodes = new ArrayList(count);

            for (int i = 0; i < count; i++)
                nodes.add(new PlanNode((ListItemState) items.get(i), i));

            // A node blocks the nodes whose current view overlaps its target bounds
            for (int i = 0; i < count; i++) {
                PlanNode node1 = (PlanNode) nodes.get(i);

                for (int t = 0; t < count; t++) {
                    if (t == i)
                        continue;

                    PlanNode node2 = (PlanNode) nodes.get(t);

                    // Every item has a view here, because build creates missing views before
                    // calling this.
                    if (Rect.intersects(node1.item.bounds, node2.item.view.getBounds())) {
                        node1.dependents.add(node2);
                        node2.blockers.add(node1);
                    }
                }
            }

            // Independent nodes go first
            int curLevel = 0;
            ArrayList primaryNodes = new ArrayList(count);

            for (int i = 0; i < nodes.size(); ) {
                PlanNode node = (PlanNode) nodes.get(i);

                if (node.blockers.isEmpty() && node.dependents.isEmpty()) {
                    node.level = curLevel;

                    primaryNodes.add(node);
                    nodes.remove(i);
                } else
                    i++;
            }

            // Order the rest level by level
            ArrayList chainNodes = nodes;
            curLevel++;

            while (!chainNodes.isEmpty()) {
                int chainCount = chainNodes.size();

                ArrayList readyNodes = new ArrayList(chainCount);

                for (int i = 0; i < chainCount; i++) {
                    PlanNode node = (PlanNode) chainNodes.get(i);

                    if (node.blockers.isEmpty())
                        readyNodes.add(node);
                }

                // No node is free, so the rest form cycles.
                if (readyNodes.isEmpty())
                    break;

                for (PlanNode node : (ArrayList<PlanNode>) readyNodes) {
                    node.level = curLevel;

                    primaryNodes.add(node);
                    chainNodes.remove(node);

                    for (PlanNode node2 : (ArrayList<PlanNode>) node.dependents)
                        node2.blockers.remove(node);
                }

                curLevel++;
            }

            // Nodes left in cycles get the last level
            final int restCount = chainNodes.size();

            for (int i = 0; i < chainNodes.size(); i++) {
                PlanNode node = (PlanNode) chainNodes.get(i);
                node.level = curLevel;
            }

            primaryNodes.addAll(chainNodes);

            Collections.sort(primaryNodes, new ArrangeChannelItemComparator(this));

            plan = new ArrayList(count);

            for (PlanNode node : (ArrayList<PlanNode>) primaryNodes)
                plan.add(node.item);

            // Logs the time spent and how many nodes ended up in cycles.
            TLALogger.debug("FragmentArrangeChannel::BuilderItemViews::prepareAnimationPlan: d=" + (System.currentTimeMillis() - start) + "ms, all.cnt=" + count + ", plan.cnt=" + plan.size() + ", rest.cnt=" + restCount);
        }
    }

    /**
     * Grid metrics shared by layoutGrid, goBackWithTransition and hit testing through indexAt.
     */
    static class GridLayout {
        public boolean active;
        public int columns;
        public int rows;
        public int itemWidth;
        public int cellSize;
        public int horizontalStride;
        public int verticalStride;
        public int firstColumnX;
        public int firstRowY;

        private GridLayout() {
        }

        /**
         * Maps a point to a grid index, clamping to the last column and row; points left of or
         * above the first cell map to column or row 0. Example: firstColumnX 16, horizontalStride
         * 340 and x 700 give column 2. Returns -1 while inactive, and the index can exceed the
         * item count in a partly filled last row.
         */
        public int indexAt(int x, int y) {
            int itemIndex = -1;

            if (active) {
                int column = 0;
                int row = 0;

                if (x >= firstColumnX) {
                    column = (x - firstColumnX) / horizontalStride;

                    if (column >= columns)
                        column = columns - 1;
                }

                if (y >= firstRowY) {
                    row = (y - firstRowY) / verticalStride;

                    if (row >= rows)
                        row = rows - 1;
                }

                itemIndex = column + row * columns;
            }

            return itemIndex;
        }
    }

    /**
     * Dependency node for prepareAnimationPlan; blockers shrink as the nodes they list are placed.
     */
    static class PlanNode {
        public final ArrayList blockers;
        public final ArrayList dependents;
        public final ListItemState item;
        public final int index;

        public int level;

        public PlanNode(ListItemState item, int planIndex) {
            this.blockers = new ArrayList();
            this.dependents = new ArrayList();

            this.item = item;
            this.index = planIndex;
        }
    }

    /**
     * A run of items consecutive in both server order and target order; [start, end) are target
     * positions and items are in server order.
     */
    private static class MoveNode {
        public final ArrayList items;
        public int start, end;

        public MoveNode() {
            items = new ArrayList();
        }

        public String describe() {
            // A single position prints as "4", a longer run as "2-3".
            return size() > 1 ? (Integer.toString(start) + '-' + (end - 1)) : Integer.toString(start);
        }

        public boolean isEmpty() {
            // A new node has start and end 0 and counts as empty.
            return start >= end;
        }

        public int size() {
            return end - start;
        }

        private ChannelApplier.ApplyStep toOperation() {
            final ChannelApplier.ApplyStep applyStep = new ChannelApplier.ApplyStep();
            applyStep.items.ensureCapacity(items.size());

            for (ListItemState item : (ArrayList<ListItemState>) items)
                applyStep.items.add(item.object);

            return applyStep;
        }

        public ChannelApplier.ApplyStep toOpAfter(MoveNode pos) {
            TLALogger.debug("FragmentArrangeChannel::MoveNode::toOpAfter: move " + describe() + " after " + (pos.end - 1));

            final ChannelApplier.ApplyStep applyStep = toOperation();
            // Anchors on pos's last item, so the run lands right after it.
            applyStep.afterItem = ((ListItemState) pos.items.get(pos.items.size() - 1)).object;
            return applyStep;
        }

        public ChannelApplier.ApplyStep toOpBefore(MoveNode pos) {
            TLALogger.debug("FragmentArrangeChannel::MoveNode::toOpBefore: move " + describe() + " before " + pos.start);

            final ChannelApplier.ApplyStep applyStep = toOperation();
            // Anchors on pos's first item, so the run lands right before it.
            applyStep.beforeItem = ((ListItemState) pos.items.get(0)).object;
            return applyStep;
        }
    }

    /**
     * Scroll snapshot for restoring the grid; BuilderItemViews trusts it only for the same item
     * count and list width.
     */
    static class StateViewList implements Parcelable, LevelFilter {
        public int scrollY;
        public int viewWidth;
        public int itemCount;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written and read in the same order: itemCount, viewWidth, scrollY.
            dest.writeInt(this.itemCount);
            dest.writeInt(this.viewWidth);
            dest.writeInt(this.scrollY);
        }

        public static final Parcelable.Creator CREATOR = new ArrangeChannelStateViewListCreator();

        public StateViewList() {
        }

        StateViewList(Parcel $in) {
            this.itemCount = $in.readInt();
            this.viewWidth = $in.readInt();
            this.scrollY = $in.readInt();
        }

        @Override
        public boolean accepts(Logger logger) {
            return acceptsAtLevel(logger, 0);
        }

        @Override
        public boolean acceptsAtLevel(Logger logger, int level) {
            // Ignores logger and level; a state with scrollY 0 is never accepted.
            return this.itemCount > 0 && this.viewWidth > 0 && this.scrollY > 0;
        }

        @Override
        public String toString() {
            return "{c:" + itemCount + ", w=" + viewWidth + ", s.y:" + scrollY + '}';
        }
    }

    public static class Params implements Parcelable, LevelFilter {
        public TLChannel channel;
        public TLChannelPermissions permissions;

        public Params() {
        }

        public static Params of(TLChannel channel, TLChannelPermissions perms) {
            Params params = new Params();
            params.channel = channel;
            params.permissions = perms;

            return params;
        }

        @Override
        public String toString() {
            return "{ch:" + CommonUtils.describe(channel) + ", perms:" + permissions + '}';
        }

        /**
         * Equal when channel and permissions are null-safe equal; setParams relies on this to skip
         * resets for the same channel.
         */
        @Override
        public boolean equals(Object object) {
            boolean equal = this == object;

            if (!equal) {
                if (!(object instanceof Params))
                    equal = false;
                else {
                    final Params copy = (Params) object;

                    if (!CommonUtils.equalsNullSafe(channel, copy.channel))
                        equal = false;
                    else if (!CommonUtils.equalsNullSafe(permissions, copy.permissions))
                        equal = false;
                    else
                        equal = true;
                }
            }

            return equal;
        }

        @Override
        public boolean accepts(Logger logger) {
            return acceptsAtLevel(logger, 0);
        }

        /**
         * Valid whenever the channel is, whatever the permissions; the warning goes to the given
         * logger, while the channel check uses the app logger.
         */
        @Override
        public boolean acceptsAtLevel(Logger logger, int level) {
            boolean result = true;

            if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0)) {
                if (logger != null)
                    logger.warn("FragmentArrangeChannel::Params::isValidWithOptions: invalid channel: " + this);
                result = false;
            }

            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parcel constructor reads values back in this order: channel, then permissions.
            dest.writeValue(this.channel);
            dest.writeValue(this.permissions);
        }

        public static final Parcelable.Creator CREATOR = new ArrangeChannelParamsCreator();

        Params(Parcel in) {
            this.channel = (TLChannel) in.readValue(TLChannel.class.getClassLoader());
            this.permissions = (TLChannelPermissions) in.readValue(TLChannelPermissions.class.getClassLoader());
        }
    }

    /**
     * Calls releaseChannelObjs on the data provider; forceRemote also queues a deferred first-page
     * fetch.
     */
    private void reloadAfterApply(boolean forceRemote) {
        getApp().getDataProvider().releaseChannelObjs();

        if (forceRemote) {
            scheduleRemoteLoad(true);
        }
    }

    /**
     * Success releases channel data and goes back; failure releases it, schedules a refetch and
     * shows a dialog whose retry button uses ApplyRetryClickListener.
     */
    private void onApplyingCompleted(TLRequestCompletion result, String message) {
        boolean finishWith = false;

        TLALogger.debug("FragmentArrangeChannel::onApplyingCompleted: code=" + result + " msg[" + message + ']');

        // Cleared first so isBusy and updateProgress see the apply as over.
        applyingTask = null;

        if (result == TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentArrangeChannel::onApplyingCompleted: succeeded");
            reloadAfterApply(false);
            finishWith = true;
        } else {
            TLALogger.debug("FragmentArrangeChannel::onApplyingCompleted: failed - code=" + result + " msg[" + message + ']');
            reloadAfterApply(true);

            if (CommonUtils.isEmpty(message)) {
                int messageId;

                // A null result is treated as an internal error.
                switch (result == null ? TLRequestCompletion.ERROR_INTERNAL : result) {
                    case ERROR_INTERNAL:
                        messageId = R.string.error_internal;
                        break;

                    case ERROR_NETWORK:
                        messageId = R.string.error_network;
                        break;

                    case ERROR_API:
                    case ERROR_PARSE:
                        messageId = R.string.error_service_unavailable;
                        break;

                    default:
                        messageId = 0;
                        break;
                }

                message = getString(messageId);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getAppActivity());

            builder.setTitle(R.string.apply);
            builder.setMessage(message);

            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.retry, new ApplyRetryClickListener(this));
            showDialog(builder.create());
        }

        if (finishWith) {
            goBackWithTransition();
        }

        refreshStatus();
    }

    private void requestChannelItems() {
        // Fetches channel permissions only when active, with params, no request pending and no
        // permissions known; an immediate answer is applied at once.
        if (isActivated() && params != null && loadingTask == null && permissions == null) {
            final LoadResult loadResult = getApp().getDataProvider().getChannelPermissions(params.channel, new ArrangeCompletionCallback(this));
            loadingTask = loadResult.request;

            if (loadingTask == null)
                setPermissionsData(loadResult.response);
        }

        refreshStatus();
    }

    void setPermissionsData(Response result) {
        TLChannelPermissions received = null;
        final Response converted = Response.castTo(TLChannelPermissions.class, result);

        if (Response.isComplete(converted))
            received = (TLChannelPermissions) converted.payload;

        // An incomplete answer yields a default TLChannelPermissions, so the field is non-null
        // afterwards and no new request is made.
        permissions = received == null ? new TLChannelPermissions() : received;
        TLALogger.debug("FragmentArrangeChannel::setPermissionsData: perm: " + permissions);
        // Permissions decide graying-out in BuilderItemViews, so an animated rebuild is queued.
        scheduleBuildItemViews(true);
    }

    final boolean canMove() {
        return permissions != null && permissions.canMoveObjects();
    }

    /**
     * Own items are always removable; other items need the remove permission.
     */
    boolean canRemoveItem(ListItemState item) {
        boolean allowed = false;

        if (item != null) {
            if (item.own)
                allowed = true;
            else if (permissions != null && permissions.canRemoveObjects())
                allowed = true;
        }

        return allowed;
    }

    /**
     * Runs the planned ApplyStep list one request at a time. stepIndex starts at -1 and
     * doStartNext advances it; nextTask holds the request in flight, and owner is nulled on finish
     * so completion is reported at most once.
     */
    static class ChannelApplier implements Action {
        /**
         * Own handler for posting results after a delay; finishOperation clears it.
         */
        private final Handler handler = new ArrangeChannelTaskHandler(this);

        private FragmentArrangeChannel owner;
        private final TLAApplication app;
        private final TLChannel channel;

        private final ArrayList operations;
        private int stepIndex = -1;

        private final Sender removeCallback = new ArrangeChannelApplyCallback(this);
        private final Sender moveCallback = new ArrangeChannelMoveCallback(this);
        Action nextTask;

        int removedCount;
        int movedCount;

        public ChannelApplier(FragmentArrangeChannel owner, TLChannel channel, ArrayList operations) {
            this.owner = owner;
            this.app = owner.getApp();
            this.channel = channel;
            this.operations = operations;
        }

        @Override
        public void run() {
            // Cancelling finishes without telling the fragment.
            finishOperation(null, null, false);
        }

        final void finishOperation(TLRequestCompletion result, String message, boolean notify) {
            // owner is captured and nulled before anything else, so a second finish never reaches
            // the fragment.
            final FragmentArrangeChannel owner = notify ? this.owner : null;
            this.owner = null;

            handler.removeCallbacksAndMessages(null);

            // An in-flight request is cancelled by running it.
            if (nextTask != null) {
                nextTask.run();
                nextTask = null;
            }

            if (owner != null)
                owner.onApplyingCompleted(result, message);
        }

        public Action start() {
            // Returns null when the first step's request couldn't start; postResult is false here,
            // so nothing is posted and the caller handles the failure.
            doStartNext(false);

            return nextTask == null ? null : this;
        }

        final void doStartNext(boolean postResult) {
            TLRequestCompletion result = TLRequestCompletion.ERROR_INTERNAL;

            // While steps remain the next one is issued; once all are done, success is recorded in
            // analytics when available.
            if (stepIndex < operations.size() - 1) {
                stepIndex++;
                final ApplyStep applyStep = (ApplyStep) operations.get(stepIndex);
                final ArrayList briefs = new ArrayList(applyStep.items.size());

                for (Iterator it = applyStep.items.iterator(); it.hasNext(); ) {
                    final TLObjectGeneric o = (TLObjectGeneric) it.next();
                    briefs.add(o.getBrief());
                }

                // A step with an anchor becomes a move request; a remove-only step goes through
                // addObjectsToChannel with removeCallback.
                if (!applyStep.isRemoveOnly()) {
                    nextTask = this.app.getDataProvider().moveObjectsInChannel(briefs, applyStep.afterItem != null ? applyStep.afterItem.getBrief() : null, applyStep.beforeItem != null ? applyStep.beforeItem.getBrief() : null, this.channel, moveCallback);

                    if (nextTask == null)
                        TLALogger.debug("FragmentArrangeChannel::doStartNext: moveObjectGenericInChannel failed");
                } else {
                    nextTask = this.app.getDataProvider().addObjectsToChannel(briefs, this.channel, removeCallback);

                    if (nextTask == null)
                        TLALogger.debug("FragmentArrangeChannel::doStartNext: removeObjectGenericsFromChannel failed");
                }
            } else {
                final EngineReportAnalytics analytics = this.app.getEngineReportAnalytics();

                if (analytics != null) {
                    final EngineReportAnalytics.EventRecord eventRecord = new EngineReportAnalytics.EventRecord();
                    eventRecord.event = EngineReportAnalytics.Event.CHANNEL_ARRANGED;
                    eventRecord.params.put("channelId", this.channel.mBrief.mUuid);
                    eventRecord.params.put("removed", removedCount > 0);
                    eventRecord.params.put("moved", movedCount > 0);
                    eventRecord.params.put("operations", removedCount + movedCount);
                    analytics.reportRecord(eventRecord);
                }

                result = TLRequestCompletion.SUCCESS;
            }

            // Nothing started: report the result asynchronously
            if (nextTask == null && postResult) {
                // After the last step, or when a request couldn't be issued, the result's ordinal
                // goes in arg1 of message 1, delivered after 1000 ms and replacing any previously
                // queued one.
                Handler handler = this.handler;
                handler.removeMessages(1);
                final Message m = handler.obtainMessage(1, result.ordinal(), 0, null);
                handler.sendMessageDelayed(m, 1000L);
            }
        }

        public static class ApplyStep {
            public TLObjectGeneric beforeItem, afterItem;
            public final ArrayList items = new ArrayList();

            /**
             * A step without an anchor only removes items.
             */
            public boolean isRemoveOnly() {
                return beforeItem == null && afterItem == null;
            }
        }
    }
}
