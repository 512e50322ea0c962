/*
 * Loads a user's nubbins through the Host and shows them as a grid of item views inside a
 * ViewListNubbins. setParams stores the user brief, and reload calls scheduleGettingItems, which
 * asks the Host for items and stores any complete response. refreshViews then runs three passes in
 * order: ItemsBuilder reconciles the response with the existing NubbinItem list,
 * VisibleItemsBuilder derives visibleItems, and ItemViewsBuilder lays items out by source, then
 * adds, removes and moves their holder views, optionally animated. The fields request, response,
 * completion, items and visibleItems are the shared state that these passes and the progress,
 * error and load-more indicators read. getListView reads the inherited view field, so list work
 * belongs between onAttached and onDetached.
 */
package com.raldator.android.views;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.protocol.TLApiRequestGetUserNubbins;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Helper that loads a user's nubbins and lays them out in a ViewListNubbins.
 */
public class HelperViewUserNubbins extends ViewAttacher {
  //
  // constants
  //
  private static final String KEY_PREFIX = HelperViewUserNubbins.class.getName() + '#';
  /**
   * Bundle key under which the constructor reads the serializable user brief used as request
   * params.
   */
  private static final String KEY_USER = KEY_PREFIX + "user";
  /**
   * Bundle key for a parcelled StateViewList; the constructor keeps it only if it passes the level
   * check.
   */
  private static final String KEY_VIEW_LIST = KEY_PREFIX + "view_list";
  /**
   * Animation needs both this SDK flag and the caller's request; buildItemViews combines them with
   * a logical AND.
   */
  private static final boolean animationsEnabled = TLAApplication.SDK_AT_LEAST_12;
  //
  // messages
  //
  // message to (re)request items
  private static final int MSG_RETRY_REQUEST = 3;
  /**
   * At most one update message is queued at a time, because scheduleItemViews checks hasMessages
   * first; buildItemViews clears it so a queued update does not rerun after a direct call.
   */
  private static final int MSG_UPDATE_ITEM_VIEWS = 6;

  /**
   * Supplies requests, resources and view creation; the constructor already calls getResources on
   * it, so it must not be null.
   */
  final Host host;
  private final ErrorPaneView errorPane = new ErrorPaneView();
  private final NubbinProviderImpl.Host itemCallback = new HelperViewNubbinContextProvider(this);
  /**
   * Built with the normal item size, unlike the column size in itemSize; onDetached clears it.
   */
  NubbinProviderImpl itemLayout;
  private TLObjectBrief params;
  /**
   * Non-null while a load is outstanding, so isLoading and the load-more LOADING state are derived
   * from it; running it cancels the load.
   */
  Action request;
  /**
   * Outcome of the last finished load; null means nothing has completed since the last reset or
   * since a request started.
   */
  TLRequestCompletion completion;
  /**
   * Last complete response accepted by setItems; an incomplete one never replaces it.
   */
  Response response;
  /**
   * NubbinItem list in response order, rebuilt by ItemsBuilder; items are reused across rebuilds
   * when their brief matches.
   */
  private ArrayList items;
  /**
   * Subset of items currently shown, rebuilt by VisibleItemsBuilder; onDetached and applyParams
   * set it to null.
   */
  private ArrayList visibleItems;
  /**
   * Scroll state restored from the Bundle; it takes precedence over pendingListState at the next
   * view build.
   */
  private StateViewList restoreState;
  private Handler handler;
  /**
   * Scroll state captured in onDetached, restored after reattachment only if no saved-bundle state
   * exists.
   */
  private StateViewList pendingListState;
  private final ViewListNubbins.NubbinListener listener = new HelperViewUserNubbinsListListener(this);
  private ProgressModalView progressIndicator = new ProgressModalView(new HelperViewCustomViewSource(this));
  /**
   * Column item size in pixels, passed to FixedColumnLayout for every group of items.
   */
  private int itemSize;

  public HelperViewUserNubbins(Host host, Bundle restore) {
    this.host = host;
    // A null Bundle means a fresh start, with no params and no scroll state.
    if (restore != null) {
      params = (TLObjectBrief) restore.getSerializable(KEY_USER);
    }
    if (restore != null) {
      StateViewList climb = restore.getParcelable(KEY_VIEW_LIST);
      // A state passes only when item count, width and scrollY are all positive, so a list
      // scrolled to the top is not restored.
      if (CommonUtils.acceptsAtLevel(climb, TLALogger.getLogger(), 0)) {
        TLALogger.debug("HelperViewUserNubbins::HelperViewUserNubbins: read list view state: " + climb);
        restoreState = climb;
      }
    }
    itemSize = host.getResources().getDimensionPixelSize(R.dimen.usernubbins_item_size);
    itemLayout = new NubbinProviderImpl(itemCallback, host.getResources().getDimensionPixelSize(R.dimen.usernubbins_item_normal));
  }

  @Override
  protected void onAttached(View rootView) {
    // The super call comes first; the lookups below search the root view passed in.
    super.onAttached(rootView);
    progressIndicator.attach(rootView.findViewById(R.id.dialog_progress_view));
    errorPane.attach(rootView.findViewById(R.id.pane_error));
    // The retry button on the error pane gets a listener class defined elsewhere.
    ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new NubbinsErrorClickListener(this));
    final ViewListNubbins list = getListView();
    // onDetached sets this listener back to null, so callbacks only arrive while the view is
    // attached.
    list.setListener(listener);
  }

  public void setParams(TLObjectBrief params) {
    final ViewListNubbins list = getListView();
    // The list is activated before params are applied, so the reset in applyParams acts on an
    // active list.
    list.activate();
    // Null params keep the current brief and only trigger a reload of it.
    if (params != null) {
      applyParams(params);
    }
    // Passing false loads immediately instead of posting a retry message.
    reload(false);
  }

  public void stopLoading() {
    // Deactivates the list, cancels outstanding work and then flushes any pending view update,
    // unanimated.
    final ViewListNubbins list = getListView();
    list.deactivate();
    cancelRequests();
    flushItemViews();
  }

  @Override
  protected void onDetached(View rootView) {
    // Captured first, because calcStateViewList needs visibleItems and the list scroll position,
    // and both are cleared below.
    this.pendingListState = calcStateViewList(rootView);
    final ViewListNubbins list = findListView(rootView);
    list.setListener(null);
    // Item holders belong to the list being detached, so references are dropped before the list
    // goes away.
    if (items != null) {
      for (NubbinItem item : (ArrayList<NubbinItem>) items) {
        item.detachView();
      }
    }
    visibleItems = null;
    cancelRequests();
    // Resets the item provider so that nothing survives the detachment.
    itemLayout.clear();
    errorPane.detach();
    progressIndicator.detach();
    super.onDetached(rootView);
  }

  private void cancelRequests() {
    // Running the request action cancels it; it is nulled so isLoading reports false afterwards.
    if (request != null) {
      request.run();
      request = null;
    }
    if (items != null) {
      for (NubbinItem item : (ArrayList<NubbinItem>) items) {
        item.releaseView();
      }
    }
    if (handler != null) {
      // A null token removes every pending retry and view-update message on this handler.
      handler.removeCallbacksAndMessages(null);
    }
    progressIndicator.cancelPending();
  }

  public static ViewListNubbins findListView(View rootView) {
    return (ViewListNubbins) rootView.findViewById(R.id.list);
  }

  private ViewListNubbins getListView() {
    return findListView(view);
  }

  /**
   * Maps a list holder back to its NubbinItem; returns null for a null holder, a holder without a
   * nubbin, or an empty item list.
   */
  NubbinItem findItem(ViewListNubbins.NubbinHolder holder) {
    if (holder == null) {
      return null;
    }
    TLNubbin nubbin = holder.getNubbin();
    if (nubbin == null || CommonUtils.isEmpty(items)) {
      return null;
    }
    // match by the same nubbin instance first, then by uuid
    for (Object o : items) {
      NubbinItem item = (NubbinItem) o;
      if (item.nubbin == nubbin) {
        return item;
      }
    }
    for (Object o : items) {
      NubbinItem item = (NubbinItem) o;
      // Compares uuids through the brief with a null-safe equality, so two null uuids also count
      // as a match.
      if (CommonUtils.equalsNullSafe(nubbin.mBrief.mUuid, item.nubbin.mBrief.mUuid)) {
        return item;
      }
    }
    return null;
  }

  public static interface Host {
    /**
     * Returns a LoadResult whose request is non-null when loading continues and whose response may
     * already hold cached data; the boolean is passed the 'more' flag from scheduleGettingItems.
     */
    LoadResult requestItems(TLObjectBrief params, Sender callback, boolean retry);

    LoadResult requestByKey(String key, Sender callback);

    void setNubbinBitmap(TLNubbin nubbin, Bitmap bitmap, float bmplSfc);

    boolean isAttached();

    Resources getResources();

    Activity getActivity();

    View createView(int layoutId, ViewGroup root);
  }

  /**
   * Per-nubbin layout record. bounds is the target rectangle set by the layout. view is only bound
   * during an ItemViewsBuilder pass. changed marks content not yet pushed to the view.
   */
  static class NubbinItem implements FlowLayouts.LayoutItem {
    public final Rect bounds = new Rect();
    public ViewListNubbins.NubbinHolder view;
    public TLNubbin nubbin;
    public boolean changed;

    private NubbinItem() {
    }

    @Override
    public String toString() {
      return "{nubbin:" + nubbin + ", nubbin.ch:" + changed + '}';
    }

    public void releaseView() {
      this.view = null;
    }

    public void detachView() {
      this.view = null;
    }

    public boolean updateNubbin(TLNubbin nubbin) {
      // Reports a change whenever the new nubbin is not equal to the old one; ItemsBuilder turns
      // that into change flag 8.
      changed = !CommonUtils.equalsNullSafe(this.nubbin, nubbin);
      this.nubbin = nubbin;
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
      // Called by the flow layout to set the target rectangle, which ItemViewsBuilder later
      // applies to the holder view.
      bounds.set(left, top, right, bottom);
    }
  }

  /**
   * Scroll snapshot of the list, used only when both item count and width match at restore time.
   */
  static class StateViewList implements Parcelable, LevelFilter {
    public int itemCount;
    public int width;
    public int scrollY;
    /**
     * Parcelable requires this static creator to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new StateViewListCreator();

    public StateViewList() {
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Field order here must match the reading constructor: count, width, scrollY.
      dest.writeInt(itemCount);
      dest.writeInt(width);
      dest.writeInt(scrollY);
    }

    StateViewList(Parcel in) {
      itemCount = in.readInt();
      width = in.readInt();
      scrollY = in.readInt();
    }

    @Override
    public boolean accepts(Logger logger) {
      return acceptsAtLevel(logger, 0);
    }

    @Override
    public boolean acceptsAtLevel(Logger logger, int level) {
      // All three values must be positive; for example, scrollY 0 makes the state invalid, so a
      // list at the top is neither saved nor restored.
      return itemCount > 0 && width > 0 && scrollY > 0;
    }

    @Override
    public String toString() {
      return '{' + "c:" + itemCount + ", w=" + width + ", s.y:" + scrollY + '}';
    }
  }

  private boolean isLoading() {
    return request != null;
  }

  /**
   * Accepts only complete responses of the user-nubbins type, after casting. Returns true only
   * when the payload differs from the stored one, and leaves the stored response untouched
   * otherwise.
   */
  boolean setItems(Response response) {
    boolean changed = false;
    response = Response.castTo(TLApiRequestGetUserNubbins.Response.class, response);
    if (!Response.isComplete(response)) {
      TLALogger.debug("HelperViewUserNubbins::setItems: no data");
    }
    else {
      TLALogger.debug("HelperViewUserNubbins::setItems: new.cnt=" + ((TLApiRequestGetUserNubbins.Response) response.payload).mList.size());
      changed = !Response.samePayload(this.response, response);
      this.response = response;
      if (!changed) {
        TLALogger.debug("HelperViewUserNubbins::setItems: no change");
      }
    }
    return changed;
  }

  /**
   * With delayed set, only posts MSG_RETRY_REQUEST (arg1 is 1 for 'more'); otherwise asks the Host
   * directly. Returns at once while a request is outstanding, so loads never overlap.
   */
  final void scheduleGettingItems(boolean delayed, boolean more) {
    TLALogger.debug("HelperViewUserNubbins::scheduleGettingItems: t=" + (request != null) + " params: " + params + " delayed=" + delayed + " more=" + more);
    if (request != null) {
      TLALogger.debug("HelperViewUserNubbins::scheduleGettingItems: already in progress");
      return;
    }
    Handler handler = getHandler();
    // Drops any queued retry so that at most one is pending.
    handler.removeMessages(MSG_RETRY_REQUEST);
    if (delayed) {
      TLALogger.debug("HelperViewUserNubbins::scheduleGettingItems: t=" + (request != null) + " params: " + params + " delayed=" + delayed + " more=" + more
          + " - scheduled");
      handler.sendMessage(handler.obtainMessage(MSG_RETRY_REQUEST, more ? 1 : 0, 0));
    }
    else {
      // Cleared so the panes treat the new attempt as not yet completed.
      completion = null;
      if (params == null) {
        TLALogger.debug("HelperViewUserNubbins::scheduleGettingItems: no params");
      }
      else {
        final Sender callback = new HelperViewItemsDataCallback(this);
        final LoadResult result = host.requestItems(params, callback, more);
        request = result.request;
        refreshViews(setItems(result.response));
        if (request == null) {
          // When the Host finished synchronously, the outcome is read from the response field, so
          // a previously stored complete response still yields SUCCESS.
          completion = Response.isComplete(response) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
        }
        handler = getHandler();
        handler.removeMessages(MSG_RETRY_REQUEST);
        if (request == null) {
          // nothing in progress: request again after 15 minutes
          handler.sendEmptyMessageDelayed(MSG_RETRY_REQUEST, 15L * 60 * 1000);
        }
        // Forces a full rebuild whether or not setItems reported a change.
        refreshViews(true);
      }
    }
  }

  private void reload(boolean repeatRequest) {
    scheduleGettingItems(repeatRequest, false);
    refreshViews(true);
  }

  /**
   * Order matters: item reconciliation first, then the load-more footer, then the visible set,
   * views, progress and error pane, which all read the rebuilt lists.
   */
  void refreshViews(boolean rebuildContent) {
    if (rebuildContent) {
      buildItemsVisual();
    }
    updateLoadMore();
    refreshAll();
  }

  private void refreshAll() {
    buildItemsVisible();
    updateProgress();
    updatePaneError();
  }

  /**
   * Set up progress indicator
   */
  /*package*/

  final void updateProgress() {
    final boolean isLoading = isLoading();
    int customMessageId = 0;
    // The modal spinner appears only when nothing is on screen and a request is outstanding; once
    // items are visible, loading shows in the load-more footer instead.
    if (CommonUtils.isEmpty(visibleItems) && isLoading) {
      // do we have any results? if not and we are loading something, then show the modal progress
      // otherwise do not show any modal progress and show the proper error pane
      customMessageId = R.string.progress_loading_data;
    }
    if (customMessageId > 0) {
      progressIndicator.showProgress(host.getResources().getString(customMessageId), true);
    }
    else {
      progressIndicator.dismissProgress();
    }
  }

  /**
   * The branches below are checked in order, and the first that matches hides the pane: no params,
   * items visible, loading, animating, or nothing completed yet.
   */
  private void updatePaneError() {
    int messageId = 0;
    TLRequestCompletion code = null;
    boolean retry = false;
    boolean showPane = false;
    boolean errorMessage = false;
    if (params == null) {
      // no pane in this case - we are not interested in users data at all
    }
    else if (!CommonUtils.isEmpty(visibleItems)) {
      // if we have visible items, then we have a valid data & continue displaying them
    }
    else if (isLoading()) {
      // we will not show pane if we are loading anything
    }
    else if (isItemAnimating()) {
      // no pane while items are animating
    }
    else if (completion == null) {
      // nothing has completed yet
    }
    else {
      TLALogger.debug("HelperViewUserNubbins::updatePaneError: toshow: c=" + completion);
      errorMessage = true;
      retry = true;
      // A failed completion shows an error-styled pane with a retry button; success with no
      // visible items shows the empty-list message without retry.
      if (completion != TLRequestCompletion.SUCCESS) {
        code = completion;
      }
      else {
        errorMessage = false;
        retry = false;
        messageId = R.string.usernubbins_empty;
      }
      TLALogger.debug("HelperViewUserNubbins::updatePaneError: toshow: code=" + code + " c=" + completion);
      if (code == TLRequestCompletion.ERROR_NETWORK) {
        messageId = R.string.error_network;
        showPane = true;
      }
      else if (code == TLRequestCompletion.ERROR_API || code == TLRequestCompletion.ERROR_PARSE) {
        messageId = R.string.error_service_unavailable;
        showPane = true;
      }
      else {
        // empty data message or other error
        showPane = true;
      }
    }
    if (!showPane) {
      errorPane.getErrorPane().setVisibility(View.GONE);
    }
    else {
      int btn = retry ? View.VISIBLE : View.GONE;
      int msg = messageId > 0 ? messageId : R.string.error_internal;
      errorPane.getErrorTextView().setText(msg);
      errorPane.setErrorStyle(errorMessage);
      errorPane.getRetryButton().setVisibility(btn);
      errorPane.getErrorPane().setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs ItemsBuilder against the stored response; with no params, items stay as they are.
   */
  private void buildItemsVisual() {
    if (params == null) {
      TLALogger.debug("HelperViewUserNubbins::buildItemsVisual: no params");
      return;
    }
    ItemsBuilder b = new ItemsBuilder();
    b.build();
    int changeFlags = b.changeFlags;
    TLALogger.debug("HelperViewUserNubbins::buildItemsVisual: cnt=" + items.size() + " change=" + Integer.toHexString(changeFlags));
    if (changeFlags == 0) {
      TLALogger.debug("HelperViewUserNubbins::buildItemsVisual: no change detected");
      return;
    }
  }

  /*package*/

  final void buildItemsVisible() {
    // Rebuilds visibleItems and then rebuilds the item views, animated, only if the visible set
    // actually changed.
    TLALogger.debug("HelperViewUserNubbins::buildItemsVisible: ");
    VisibleItemsBuilder b = new VisibleItemsBuilder();
    b.build();
    TLALogger.debug("HelperViewUserNubbins::buildItemsVisible: cnt=" + visibleItems.size() + " ch=" + Integer.toHexString(b.changeFlags));
    if (b.changeFlags == 0) {
      TLALogger.debug("HelperViewUserNubbins::buildItemsVisible: no change detected");
      return;
    }
    buildItemViews(true);
  }

  /**
   * Derives the visible list from items and sets change bits: 1 for a new item, 2 for a removed
   * one, 4 for a moved one and 8 for changed content. For example, old [A,B] and new [B,C] set 4
   * (B moves to index 0), 1 (C) and 2 (A), giving 7.
   */
  private class VisibleItemsBuilder {
    public int changeFlags;
    public List oldVisible;
    public int oldCount;
    public List items;
    public int itemCount;
    public int newCount;
    public ArrayList remaining;
    public ArrayList newVisible;

    public void build() {
      if (HelperViewUserNubbins.this.items != null) {
        items = HelperViewUserNubbins.this.items;
        itemCount = items.size();
      }
      newCount = itemCount;
      if (HelperViewUserNubbins.this.visibleItems != null) {
        oldVisible = HelperViewUserNubbins.this.visibleItems;
        oldCount = oldVisible.size();
      }
      remaining = new ArrayList();
      if (oldCount > 0) {
        remaining.addAll(oldVisible);
      }
      newVisible = new ArrayList(newCount);
      if (itemCount > 0) {
        for (Object i : items) {
          NubbinItem item = (NubbinItem) i;
          // NubbinItem does not override equals, so this matches by identity; that works because
          // ItemsBuilder reuses NubbinItem objects.
          if (remaining.remove(item)) {
            if (item.changed) {
              changeFlags |= 8;
            }
            int idx = newVisible.size();
            // Compares the old item at the same index by reference; any index past the old length
            // counts as a move.
            if (idx >= oldCount || oldVisible.get(idx) != item) {
              changeFlags |= 4;
            }
          }
          else {
            changeFlags |= 1;
          }
          newVisible.add(item);
        }
      }
      if (!remaining.isEmpty()) {
        changeFlags |= 2;
        for (Object i : remaining) {
          NubbinItem item = (NubbinItem) i;
          // Items no longer visible drop their holder reference, and ItemViewsBuilder then removes
          // their unmatched holders.
          item.view = null;
        }
      }
      newVisible.trimToSize();
      newCount = newVisible.size();
      HelperViewUserNubbins.this.visibleItems = newVisible;
    }
  }

  /**
   * Rebuilds items from the stored response, reusing each old NubbinItem whose brief matches a
   * response entry, and uses the same change bits as VisibleItemsBuilder.
   */
  class ItemsBuilder {
    public int changeFlags;
    public List responseList;
    public int responseCount;
    public List oldItems;
    public int oldCount;
    public HashMap oldByBrief;
    public int newCount;
    public ArrayList newItems;

    private ItemsBuilder() {
    }

    public void build() {
      // An incomplete or missing response leaves responseCount at 0, so every old item ends up
      // released.
      if (Response.isComplete(HelperViewUserNubbins.this.response)) {
        responseList = ((TLApiRequestGetUserNubbins.Response) HelperViewUserNubbins.this.response.payload).mList;
        responseCount = responseList.size();
      }
      newCount = responseCount;
      if (HelperViewUserNubbins.this.items != null) {
        oldItems = HelperViewUserNubbins.this.items;
        oldCount = oldItems.size();
      }
      // Lookups in addNubbins use nubbin.mBrief as the key; whatever is left in the map afterwards
      // has no counterpart in the response.
      oldByBrief = CommonUtils.indexBy(oldItems, new HelperViewBriefMapperByCell(this));
      newItems = new ArrayList(newCount);
      if (responseCount > 0) {
        addNubbins(responseList);
      }
      if (!oldByBrief.isEmpty()) {
        changeFlags |= 2;
        for (Object v : oldByBrief.values()) {
          NubbinItem item = (NubbinItem) v;
          item.releaseView();
        }
      }
      HelperViewUserNubbins.this.items = newItems;
    }

    private void addNubbins(List responseList) {
      for (Object o : responseList) {
        TLNubbin nubbin = (TLNubbin) o;
        // remove rather than get: a second response entry with the same brief finds nothing and
        // gets a fresh item.
        NubbinItem item = (NubbinItem) oldByBrief.remove(nubbin.mBrief);
        if (item != null) {
          if (item.updateNubbin(nubbin)) {
            changeFlags |= 8;
          }
          int idx = newItems.size();
          if (idx >= oldCount || oldItems.get(idx) != item) {
            changeFlags |= 4;
          }
        }
        else {
          item = new NubbinItem();
          item.updateNubbin(nubbin);
          // Bit 1 marks a new item; its view is created later, in ItemViewsBuilder.
          changeFlags |= 1;
        }
        newItems.add(item);
      }
    }
  }

  /**
   * Coalesces requests: the handler receives at most one MSG_UPDATE_ITEM_VIEWS in its queue at a
   * time.
   */
  final void scheduleItemViews() {
    Handler handler = getHandler();
    if (!handler.hasMessages(MSG_UPDATE_ITEM_VIEWS)) {
      handler.sendEmptyMessage(MSG_UPDATE_ITEM_VIEWS);
    }
  }

  private void flushItemViews() {
    Handler handler = getHandler();
    // Runs a pending update immediately, without animation, instead of discarding it.
    if (handler.hasMessages(MSG_UPDATE_ITEM_VIEWS)) {
      buildItemViews(false);
    }
  }

  void buildItemViews(boolean animate) {
    TLALogger.debug("HelperViewUserNubbins::buildItemViews: a=" + animate);
    getHandler().removeMessages(MSG_UPDATE_ITEM_VIEWS);
    ItemViewsBuilder b = new ItemViewsBuilder();
    b.animate = animationsEnabled && animate;
    b.build();
    updateLoadMore();
  }

  /**
   * Matches existing list holders to visible items by brief, lays items out, removes unmatched
   * holders, creates missing views, then sets bounds directly or animates them in a planned order,
   * and finally restores the scroll position.
   */
  class ItemViewsBuilder {
    public ViewListNubbins listView;
    public Point listSize;
    public int changeFlags;
    public Point contentSize;
    public int moveDuration;
    public int hideDuration;
    public List items;
    public ArrayList newItems;
    public int itemCount;
    public HashMap itemsByBrief;
    public Point outerPad;
    public Point innerPad;
    boolean animate;
    public int moveDelay;
    public ArrayList animationOrder;

    private ItemViewsBuilder() {
    }

    public void build() {
      if (HelperViewUserNubbins.this.visibleItems != null) {
        items = HelperViewUserNubbins.this.visibleItems;
        itemCount = HelperViewUserNubbins.this.visibleItems.size();
      }
      itemsByBrief = CommonUtils.indexBy(items, new HelperViewBriefMapper(this));
      newItems = new ArrayList();
      listView = getListView();
      listSize = new Point(listView.getWidth(), listView.getHeight());
      // obtain the holders already in the list
      int viewCount = listView.getItemCount();
      for (int i = 0; i < viewCount; i++) {
        ViewListNubbins.NubbinHolder holder = listView.getNubbinItem(i);
        TLNubbin nubbin = holder.getNubbin();
        // Holders without a nubbin are ignored and left in the list.
        if (nubbin == null) {
          continue;
        }
        NubbinItem item = (NubbinItem) itemsByBrief.get(nubbin.mBrief);
        if (item == null) {
          // A holder whose brief has no visible item is collected here for removal after the
          // layout.
          newItems.add(holder);
          changeFlags |= 2;
        }
        else {
          item.view = holder;
        }
      }
      Resources res = host.getResources();
      outerPad = new Point(res.getDimensionPixelSize(R.dimen.usernubbins_outer_pad_horz), res.getDimensionPixelSize(R.dimen.usernubbins_outer_pad_vert));
      innerPad = new Point(res.getDimensionPixelSize(R.dimen.usernubbins_inner_pad_horz), res.getDimensionPixelSize(R.dimen.usernubbins_inner_pad_vert));
      if (animate) {
        hideDuration = res.getInteger(R.integer.screen_user_scenes_hide_duration);
        moveDuration = res.getInteger(R.integer.screen_user_scenes_move_duration);
        moveDelay = res.getInteger(R.integer.screen_user_scenes_move_delay);
      }
      // Content width is the list width minus horizontal outer padding on both sides; the height
      // is computed by layoutItems.
      contentSize = new Point(listSize.x - outerPad.x * 2, 0);
      layoutItems();
      listView.setAllItemsHeight(contentSize.y, animate);
      // The load-more area begins at the bottom of the laid-out content and spans the full list
      // width.
      listView.setLoadMoreRect(0, contentSize.y, listSize.x);
      for (Object newItem : newItems) {
        ViewListNubbins.NubbinHolder holder = (ViewListNubbins.NubbinHolder) newItem;
        holder.remove(animate, hideDuration);
      }
      if (itemCount > 0) {
        for (int i = 0; i < itemCount; i++) {
          NubbinItem item = (NubbinItem) items.get(i);
          int w = item.bounds.width();
          int h = item.bounds.height();
          if (item.view == null) {
            changeFlags |= 1;
            int l = item.bounds.left;
            int t = item.bounds.top;
            item.view = listView.addNubbin(item.nubbin, l, t, l + w, t + h);
            // A new view already shows the current nubbin, so the pending content change is
            // cleared.
            item.changed = false;
          }
          if (item.changed) {
            item.view.setNubbin(item.nubbin);
            item.changed = false;
          }
        }
        boolean animating = false;
        if (!animate) {
          for (Object i : items) {
            NubbinItem item = (NubbinItem) i;
            item.view.setBounds(item.bounds, false, 0L, 0L);
          }
        }
        else {
          planAnimation();
          Rect listRgn = new Rect(0, 0, listSize.x, listSize.y);
          // The region is shifted by the current scroll offset, but it is not used by the loop
          // below.
          int listOffset = listView.getScrollY();
          listRgn.offset(0, listOffset);
          if ((changeFlags & 16) != 0) {
            listRgn.top = 0;
          }
          int delay = 0;
          // animate items in plan order, each moved item starting moveDelay later
          for (Object o : animationOrder) {
            NubbinItem item = (NubbinItem) o;
            int duration = moveDuration;
            // The delay grows only for items that actually start moving; with moveDelay 40, three
            // moving items start at 0, 40 and 80 ms.
            if (item.view.setBounds(item.bounds, true, duration, delay)) {
              animating = true;
              delay += moveDelay;
            }
          }
        }
        // free all view references
        for (Object item : items) {
          ((NubbinItem) item).view = null;
        }
        if ((changeFlags & 16) != 0) {
          TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::build: something added to the top, will not restore state");
          listView.scrollTo(0, 0);
          restoreState = null;
          pendingListState = null;
        }
        StateViewList restoreState = null;
        if (animating) {
          TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::build: will animate, will not restore state");
        }
        else if (HelperViewUserNubbins.this.restoreState != null) {
          restoreState = HelperViewUserNubbins.this.restoreState;
        }
        else if (pendingListState != null) {
          restoreState = HelperViewUserNubbins.this.pendingListState;
        }
        HelperViewUserNubbins.this.restoreState = null;
        HelperViewUserNubbins.this.pendingListState = null;
        if (restoreState == null) {
          TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::build: no state to restore");
        }
        else if (restoreState.itemCount != items.size()) {
          TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::build: item counts don't match: st.c=" + restoreState.itemCount + ", real.c=" + items.size());
        }
        else if (restoreState.width != listSize.x) {
          TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::build: widths don't match: st.w=" + restoreState.width + ", real.w=" + listSize.x);
        }
        else {
          // we should be ok to restore scroll
          TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::build: restore scrollY=" + restoreState.scrollY);
          listView.scrollTo(0, restoreState.scrollY);
        }
      }
    }

    /**
     * Lays items out in runs of consecutive items that share a source object (compared by
     * reference), with inner padding between runs and outer padding above and below; contentSize.y
     * never drops below the list height.
     */
    private void layoutItems() {
      if (itemCount <= 0) {
        contentSize.y = listSize.y;
      }
      else {
        FlowLayouts.LayoutBase layout;
        layout = new FlowLayouts.FixedColumnLayout(contentSize.x, innerPad.x, innerPad.y,
            outerPad.x, listSize.y, itemSize);
        int top = 0 + outerPad.y;
        for (int i = 0; i < itemCount;) {
          NubbinItem parent = (NubbinItem) items.get(i);
          // find the first item that belongs to another source
          int e = i + 1;
          for (; e < itemCount; e++) {
            NubbinItem next = (NubbinItem) items.get(e);
            if (next.nubbin.mSource != parent.nubbin.mSource) {
              break;
            }
          }
          top = layout.layout(items, i, e, top);
          top += innerPad.y;
          i = e;
        }
        // Removes the gap added after the last run. With outer 16, inner 8 and runs ending at 116
        // and 224, the total is 224 + 16 = 240.
        top -= innerPad.y;
        top += outerPad.y;
        contentSize.y = Math.max(top, listSize.y);
      }
    }

    /**
     * Builds a move order: if an item's target bounds overlap another item's current view bounds,
     * that other item is blocked by it. Items with no links go first, then blocker-free levels in
     * turn; items still blocked, such as those in a cycle, go last.
     */
    private void planAnimation() {
      long t = System.currentTimeMillis();
      ArrayList all = new ArrayList(itemCount);
      for (int i = 0; i < itemCount; i++) {
        all.add(new AnimationStep((NubbinItem) items.get(i), i));
      }
      for (int i = 0; i < itemCount; i++) {
        AnimationStep step = (AnimationStep) all.get(i);
        for (int j = 0; j < itemCount; j++) {
          if (j == i) {
            continue;
          }
          AnimationStep othr = (AnimationStep) all.get(j);
          // Reads each other item's current holder bounds, so every visible item must already have
          // a view at this point, which build ensures above.
          if (Rect.intersects(step.item.bounds, othr.item.view.getBounds())) {
            step.dependents.add(othr);
            othr.blockers.add(step);
          }
        }
      }
      ArrayList plan = new ArrayList(itemCount);
      // items with neither blockers nor dependents go first
      for (int i = 0; i < all.size();) {
        AnimationStep step = (AnimationStep) all.get(i);
        if (!step.blockers.isEmpty() || !step.dependents.isEmpty()) {
          i++;
          continue;
        }
        step.level = 0;
        plan.add(step);
        all.remove(i);
      }
      // now build list levels
      int level = 1;
      while (!all.isEmpty()) {
        int cnt = all.size();
        final ArrayList curLevel = new ArrayList(cnt);
        // find all items that have no blockers
        for (int i = 0; i < cnt; i++) {
          AnimationStep step = (AnimationStep) all.get(i);
          if (!step.blockers.isEmpty()) {
            continue;
          }
          curLevel.add(step);
        }
        if (curLevel.isEmpty()) {
          // Remaining items all have blockers, which means a cycle, so the leveling stops.
          break;
        }
        // process all items in this level
        for (Object aCurLevel : curLevel) {
          AnimationStep step = (AnimationStep) aCurLevel;
          step.level = level;
          plan.add(step);
          all.remove(step);
          // remove current item from dependent's blocker list
          for (Object aLevel1 : step.dependents) {
            AnimationStep dependent = (AnimationStep) aLevel1;
            dependent.blockers.remove(step);
          }
        }
        level++;
      }
      // the rest runs at the end of the sequence
      int restCount = all.size();
      for (Object aAll : all) {
        AnimationStep step = (AnimationStep) aAll;
        step.level = level;
      }
      plan.addAll(all);
      // Final order comes from the comparator over the plan steps, each of which carries its level
      // and original index.
      Collections.sort(plan, new HelperViewItemComparator(this));
      animationOrder = new ArrayList(itemCount);
      for (Object aPlan : plan) {
        AnimationStep step = (AnimationStep) aPlan;
        animationOrder.add(step.item);
      }
      t = System.currentTimeMillis() - t;
      TLALogger.debug("HelperViewUserNubbins::BuilderItemViews::prepareAnimationPlan: d=" + t + "ms, all.cnt=" + itemCount + ", rest.cnt=" + restCount);
    }
  }

  /**
   * Node in the animation dependency graph: blockers must be ordered before this step, and
   * dependents are the steps that this one blocks.
   */
  static class AnimationStep {
    public final NubbinItem item;
    public final int index;
    public final ArrayList blockers = new ArrayList();
    public final ArrayList dependents = new ArrayList();
    public int level;

    public AnimationStep(NubbinItem item, int index) {
      this.item = item;
      this.index = index;
    }
  }

  private boolean isItemAnimating() {
    final ViewListNubbins listView = getListView();
    // Counts running item animations; while any are running, updatePaneError keeps the error pane
    // hidden.
    return listView != null && listView.getItemAnimationRunningCount() > 0;
  }

  /**
   * Created lazily and kept until detach, so that message removal and queries act on the same
   * handler.
   */
  final Handler getHandler() {
    if (handler == null) {
      handler = new HelperViewUserNubbinsHandler(this);
    }
    return handler;
  }

  /**
   * Returns null unless items are visible, the list exists and the snapshot passes the
   * positive-values check.
   */
  private StateViewList calcStateViewList(View rootView) {
    StateViewList result = null;
    StateViewList v = new StateViewList();
    if (CommonUtils.isEmpty(visibleItems)) {
      TLALogger.debug("HelperViewUserNubbins::calcStateViewList: no items visible");
    }
    else {
      v.itemCount = visibleItems.size();
      ViewListNubbins list = findListView(rootView);
      if (list == null) {
        TLALogger.debug("HelperViewUserNubbins::calcStateViewList: no list view");
      }
      else {
        v.width = list.getWidth();
        v.scrollY = list.getScrollY();
        if (!CommonUtils.acceptsAtLevel(v, TLALogger.getLogger(), 0)) {
          TLALogger.debug("HelperViewUserNubbins::calcStateViewList: not a valid state: " + v);
        }
        else {
          result = v;
        }
      }
    }
    return result;
  }

  private void applyParams(TLObjectBrief params) {
    // Briefs that fail the level check are ignored, and an equal brief is treated as no change.
    if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
      TLALogger.debug("HelperViewUserNubbins::setParams: invalid value");
    }
    else {
      if (CommonUtils.equalsNullSafe(this.params, params)) {
        TLALogger.debug("HelperViewUserNubbins::setParams: no change");
      }
      else {
        TLALogger.debug("HelperViewUserNubbins::setParams: new: " + CommonUtils.describe(params) + " was " + CommonUtils.describe(this.params));
        this.params = params;
        // Everything derived from the old user is discarded before any new load, so no old items
        // or scroll state can carry over.
        cancelRequests();
        response = null;
        completion = null;
        items = null;
        visibleItems = null;
        pendingListState = null;
        restoreState = null;
        getListView().removeOrphanViews();
        updatePaneError();
        // Rebuilds the views without animation from the now empty visible set, clearing the old
        // user's items from the list.
        buildItemViews(false);
      }
    }
  }

  private void updateLoadMore() {
    final ViewListNubbins listView = getListView();
    if (listView != null) {
      // NONE unless items are visible; with items visible it is LOADING while a request runs, and
      // RETRY only after a failed completion whose stored list is non-empty and reports more data.
      ViewLoadMore.State newState = ViewLoadMore.State.NONE;
      if (!CommonUtils.isEmpty(visibleItems)) {
        if (request != null) {
          newState = ViewLoadMore.State.LOADING;
        }
        else if (completion != null) {
          if (completion != TLRequestCompletion.SUCCESS && Response.isComplete(response)) {
            TLApiRequestGetUserNubbins.Response payload = (TLApiRequestGetUserNubbins.Response) response.payload;
            newState = payload.mList.isEmpty() || !payload.mHasMore ? newState : ViewLoadMore.State.RETRY;
          }
        }
      }
      listView.setLoadMoreState(newState);
    }
  }
}
