/*
 * Loads a user's nubbins from the app's data provider and shows them as positioned, optionally
 * animated views in a ViewListNubbins. Data flows in three stages, each run as a diff: the
 * response in itemsResult becomes the items list (ResponseItemsDiff), items become visibleItems
 * (VisibleItemsDiff), and visibleItems are laid out and matched to list holders
 * (BuilderItemViews). Loading goes through scheduleGettingItems, which keeps at most one
 * pendingRequest and uses handler message 3 for deferred and periodic reloads; message 6 marks a
 * queued view build. View builds run only while ready is true and the view has a non-zero size.
 * Scroll position survives recreation through StateViewList and restoredNubbin, which are applied
 * once by the next build and then cleared.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FlowLayouts;
import com.raldator.android.views.NubbinProviderImpl;
import com.raldator.android.views.ViewListNubbins;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.common.protocol.TLApiRequestGetUserNubbins;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentUserNubbins extends BaseFragment {
	/**
	 * Result record checked through LevelFilter; it carries a nubbin with its image, scale and
	 * caller tag.
	 */
	public static class NubbinResult implements LevelFilter {
		public TLNubbin nubbin;
		public Bitmap image;
		public float scale = 1;
		public Serializable tag;
		public String toString() {
			return "{n:" + CommonUtils.describe(nubbin) + ", has.im:" + (image != null) + ", scale:" + scale + ", tag:" + tag + "}";
		}
		@Override
		public boolean accepts(Logger logger) {
			return acceptsAtLevel(logger, 0);
		}
		@Override
		public boolean acceptsAtLevel(Logger logger, int level) {
			// The level argument is ignored: the nubbin is always checked at level 0, then the
			// image must exist and the scale must be at least 1, so a scale of 0.5 is rejected
			// even with a valid nubbin and image.
			if (!CommonUtils.acceptsAtLevel(nubbin, TLALogger.getLogger(), 0)) {
				if (logger != null) {
					logger.debug("FragmentUserNubbins::Result::isValidWithOptions: invalid nubbin: " + this);
				}
				return false;
			}
			if (image == null) {
				if (logger != null) {
					logger.debug("FragmentUserNubbins::Result::isValidWithOptions: no image: " + this);
				}
				return false;
			}
			if (scale < 1f) {
				if (logger != null) {
					logger.debug("FragmentUserNubbins::Result::isValidWithOptions: invalid scale: " + this);
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Arguments for this fragment, passed through onActivate and kept across recreation as a
	 * Parcelable under stateParamsKey.
	 */
	public static class Params implements Parcelable, LevelFilter {
		public enum Mode {
			LIST,
			CHOOSE
		}
		public Mode mode;
		public TLObjectBrief user;
		public Serializable tag;

		/**
		 * Builds LIST-mode params with a null tag; CHOOSE mode has no factory here and only
		 * changes the title in updateTitle.
		 */
		public static Params forList(TLObjectBrief user) {
			Params params = new Params();
			params.mode = Mode.LIST;
			params.user = user;
			return params;
		}
		public Params() {
		}
		@Override
		public String toString() {
			return "{n:" + mode + ", user:" + CommonUtils.describe(user) + ", tag:" + tag + "}";
		}
		@Override
		public boolean equals(Object o) {
			// Equality covers mode, user and tag, which lets setParams ignore a repeated
			// activation with the same arguments.
			if (this == o) return true;
			if (!(o instanceof Params)) return false;

			Params params = (Params) o;

			if (mode != params.mode) return false;
			else if (!CommonUtils.equalsNullSafe(user, params.user)) return false;
			else if (!CommonUtils.equalsNullSafe(tag, params.tag)) return false;

			return true;
		}
		@Override
		public boolean accepts(Logger logger) {
			return acceptsAtLevel(logger, 0);
		}
		@Override
		public boolean acceptsAtLevel(Logger logger, int level) {
			// Valid params need a mode and a user that passes the level-2 check and has type USER;
			// the user's mType is read only after that check has passed.
			if (mode == null) {
				if (logger != null) {
					logger.debug("FragmentUserNubbins::Params::isValidWithOptions: no mode: " + this);
				}
				return false;
			}
			if (!CommonUtils.acceptsAtLevel(user, TLALogger.getLogger(), 2)) {
				if (logger != null) {
					logger.debug("FragmentUserNubbins::Params::isValidWithOptions: [" + mode + "] invalid user: " + this);
				}
				return false;
			}
			if (user.mType != TLObjectType.USER) {
				if (logger != null) {
					logger.debug("FragmentUserNubbins::Params::isValidWithOptions: [" + mode + "] not a user: " + this);
				}
				return false;
			}
			return true;
		}
		//== Parcelable ==
		public static final Creator CREATOR = new ParamsCreator6();
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The mode is stored as ordinal plus one so that 0 can encode null: LIST writes 1,
			// CHOOSE writes 2, and the Parcel constructor subtracts one again.
			out.writeInt(mode != null ? mode.ordinal() + 1 : 0);
			out.writeValue(user);
			out.writeSerializable(tag);
		}
		/**
		 * Reads the fields in the same order writeToParcel wrote them: mode ordinal, user, tag.
		 */
		Params(Parcel in) {
			int ord = in.readInt();
			mode = (ord > 0) ? Mode.values()[ord - 1] : null;
			user = (TLObjectBrief) in.readValue(TLObjectBrief.class.getClassLoader());
			tag = in.readSerializable();
		}
	}

	//== FIELDS ==

	// state behaviour
	private static final String statePrefix = FragmentUserNubbins.class.getName() + "#";
	/**
	 * Bundle keys are prefixed with the class name so they cannot clash with keys saved by
	 * BaseFragment or other fragments.
	 */
	private static final String stateParamsKey = statePrefix + "params";
	private static final String stateViewListKey = statePrefix + "view_list";
	private static final String stateItemTopKey = statePrefix + "item_top";
	/**
	 * savedListState comes from a restored Bundle; pendingListState is captured from the live list
	 * in onDestroyView or onSaveInstanceState. A build applies saved before pending and then
	 * clears both.
	 */
	private StateViewList savedListState, pendingListState;
	/**
	 * Nubbin that the next build should scroll to; it can come from the saved Bundle or from an
	 * onActivate value.
	 */
	private TLNubbin restoredNubbin;

	private final ErrorPaneView errorPane = new ErrorPaneView();

	private Handler handler;

	// render behaviour
	private int titleBarHeight;
	/**
	 * Pixel size passed to the column layout for each item cell.
	 */
	private int itemSize;
	NubbinProviderImpl itemPlacer;

	/**
	 * Gates buildItemViews and calcListState; onDestroyView sets it to false, and it has to be
	 * true again before any view build runs.
	 */
	boolean ready;

	// logic
	Params params;
	/**
	 * True when the app's connector reports being logged in as params.user; recomputed whenever
	 * params changes.
	 */
	boolean isCurrentUser;
	/**
	 * Outcome of the last finished load, or null while loading or before any load; the error pane
	 * and the load-more row both read it.
	 */
	TLRequestCompletion completion;
	/**
	 * Handle of the in-flight request; non-null means loading, and it blocks new requests in
	 * scheduleGettingItems.
	 */
	Action pendingRequest;

	/**
	 * Last complete typed response; the source for buildItems.
	 */
	Response itemsResult;
	/**
	 * Items built from the response in response order, reused across loads by matching briefs.
	 */
	private ArrayList items;
	/**
	 * Items currently laid out; built from items by VisibleItemsDiff and read by the view builder.
	 */
	ArrayList visibleItems;

	final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new UserNubbinsLayoutListener(this);

	private final ViewListNubbins.NubbinListener listListener = new UserNubbinsListListener(this);

	private final NubbinProviderImpl.Host itemListener = new NubbinViewHost(this);

	private final FragmentHintHost hintListener = new UserNubbinsHintListener(this);
	/**
	 * The hint helper calls back through hintListener; requestShow is called after most UI
	 * updates.
	 */
	final HintHelper hints = new HintHelper(hintListener);


	//== CONSTRUCTION ==

	public FragmentUserNubbins() {
		// The BaseFragment constructor receives false, and the fragment is not tied to any side
		// menu item.
		super(false);
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
		contentView = new FragmentContent(this);
		contentView.setRefreshClickListener(new RefreshClickListener2(this));
	}

	//== API ==

	final ViewListNubbins getListView() {
		return (ViewListNubbins) findChildView(R.id.list);
	}

	//== INTERNALS ==

	NubbinItem findItem(ViewListNubbins.NubbinHolder holder) {
		// Finds the item behind a list holder: first by identity of the nubbin object, then by
		// falling back to an equal brief UUID, so a holder showing an older copy of a nubbin still
		// resolves. Returns null for a null holder, a holder without a nubbin, or no items.
		if (holder == null) {
			return null;
		}
		TLNubbin nubbin = holder.getNubbin();
		if (nubbin == null) {
			return null;
		}
		if (!CommonUtils.isEmpty(items)) {
			NubbinItem item = null;
			for (NubbinItem i : (ArrayList<NubbinItem>) items) {
				if (i.nubbin == nubbin) {
					item = i;
					break;
				}
			}
			if (item != null) {
				return item;
			}
			for (NubbinItem i : (ArrayList<NubbinItem>) items) {
				if (CommonUtils.equalsNullSafe(nubbin.mBrief.mUuid, i.nubbin.mBrief.mUuid)) {
					return i;
				}
			}
		}
		return null;
	}

	/**
	 * Item animations in buildItemViews are enabled only on SDK 12 or later.
	 */
	private static final boolean debugLogging = TLAApplication.SDK_AT_LEAST_12;

	//== lifecycle ==

	@Override
	@TargetApi(11)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		// The title bar height offsets both the progress indicator and the top of the layout in
		// computeListHeight.
		titleBarHeight = res.getDimensionPixelSize(R.dimen.titlebar_height);

		actionBar.setPrimaryClickListener(new ScrollToTopClickListener2(this));

		// Params saved by onSaveInstanceState come back first, so updateCurrentUserFlag below sees
		// them.
		if (savedInstanceState != null) {
			params = savedInstanceState.getParcelable(stateParamsKey);
		}

		if (savedInstanceState != null) {
			StateViewList state = savedInstanceState.getParcelable(stateViewListKey);
			// A saved list state is kept only if it passes StateViewList's check, so a state with
			// zero count, width or scroll is dropped here.
			if (CommonUtils.acceptsAtLevel(state, TLALogger.getLogger(), 0)) {
				TLALogger.debug("FragmentUserNubbins::onCreate: read list view state: " + state);
				savedListState = state;
			}
			restoredNubbin = (TLNubbin) savedInstanceState.getSerializable(stateItemTopKey);
		}

		updateCurrentUserFlag();

		itemSize = res.getDimensionPixelSize(R.dimen.usernubbins_item_size);
		// The item placer is created once per fragment instance and cleared, not recreated, in
		// onDestroyView.
		itemPlacer = new NubbinProviderImpl(itemListener, res.getDimensionPixelSize(R.dimen.usernubbins_item_normal));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_user_nubbins, container, false);
		content = registerView(content);
		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Progress is pushed below the title bar so it does not sit under it.
		contentView.attach(view.findViewById(R.id.swiperefresh));
		contentView.setProgressTop(titleBarHeight);

		errorPane.attach(view.findViewById(R.id.pane_error));
		ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new ErrorButtonClickListener(this));

		// The layout listener has to be removed again in onDestroyView, or it would keep a
		// reference to the detached view tree.
		view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		getListView().setListener(listListener);

		updateTitle();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Builds views for whatever items already exist; this returns early while ready is false
		// or the view has no size yet.
		buildItemViews(false);
	}

	@Override
	public void onActivate(Class key, Object value) {
		super.onActivate(key, value);

		getListView().activate();

		// The value decides what activation does: Params may reset all state through setParams,
		// while a TLNubbin only sets the scroll target for the next build. Either way a reload and
		// full refresh follow.
		if (value instanceof Params) {
			setParams((Params) value);
		}
		else if (value instanceof TLNubbin) {
			restoredNubbin = (TLNubbin) value;
		}
		refreshItemsAndViews(false);

		hints.requestShow();
	}

	@Override
	protected void onActivated() {
		hints.requestShow();
	}

	@Override
	public void onDeactivate(Class key) {
		// The list is deactivated before the base class handles deactivation, the reverse of
		// onActivate's order.
		getListView().deactivate();

		super.onDeactivate(key);
	}

	@Override
	public void onStop() {
		// While being removed, queued view builds are left pending instead of being run.
		if (!isRemoving()) {
			// Runs a queued build now so the views are current before the fragment stops.
			flushPendingItemViews();
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(stateParamsKey, params);
		// A restored state that no build has applied yet wins; otherwise the live list is measured
		// if a view exists, else the state captured in onDestroyView is used.
		StateViewList listState = savedListState;
		if (listState == null) {
			if (getView() != null) {
				pendingListState = calcListState();
			}
			listState = pendingListState;
		}
		if (listState != null) {
			TLALogger.debug("FragmentUserNubbins::onSaveInstanceState: try to save list view state: " + listState);

			outState.putParcelable(stateViewListKey, listState);
		}
		// restoredNubbin is written even when null, which clears any target stored under this key.
		outState.putSerializable(stateItemTopKey, restoredNubbin);
	}

	@Override
	public void onPause() {
		if (!isRemoving()) {
			flushPendingItemViews();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The list state has to be measured before the listener is removed and the items lose
		// their views, because calcListState reads visibleItems and the list's size and scroll.
		pendingListState = calcListState();

		getListView().setListener(null);

		ViewUtils.removeGlobalLayoutListenerCompat(getView(), layoutListener);

		// Clearing ready stops buildItemViews until ready is set again; items keep their data but
		// drop their holders, and visibleItems is rebuilt on the next refresh.
		ready = false;
		if (items != null) {
			for (NubbinItem it: (ArrayList <NubbinItem>)items) {
				it.detachView();
			}
		}
		visibleItems = null;

		itemPlacer.clear();

		errorPane.detach();

		super.onDestroyView();
	}

	@Override
	protected void stopAllTasks() {
		// Runs the pending request's action and drops the handle, so isLoading turns false.
		// Removing every handler message cancels both queued reloads (3) and queued view builds
		// (6).
		hints.stop();
		if (pendingRequest != null) {
			pendingRequest.run();
			pendingRequest = null;
		}
		if (items != null) {
			for (NubbinItem item: (ArrayList<NubbinItem>) items) {
				item.releaseView();
			}
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.stopAllTasks();
	}

	//== state management ==

	private void setParams(Params value) {
		// Invalid or equal params change nothing. A new value resets all derived state, so a
		// different user never shows the previous user's items or scroll position.
		if (!CommonUtils.acceptsAtLevel(value, TLALogger.getLogger(), 0)) {
			TLALogger.debug("FragmentUserNubbins::setParams: invalid value");
		}
		else if (CommonUtils.equalsNullSafe(params, value)) {
			TLALogger.debug("FragmentUserNubbins::setParams: no change");
		}
		else {
			TLALogger.debug("FragmentUserNubbins::setParams: new: " + CommonUtils.describe(value) + " was " + CommonUtils.describe(params));
			params = value;

			updateCurrentUserFlag();

			// clear generated data
			stopAllTasks();
			// stopAllTasks runs first so a response for the old params cannot land in the fields
			// cleared here.
			itemsResult = null;
			completion = null;
			items = null;
			visibleItems = null;
			pendingListState = null;
			savedListState = null;
			restoredNubbin = null;
			// Holders left in the list from the old params are removed, since the cleared items
			// can no longer match them.
			getListView().removeOrphanViews();

			updateTitle();
			updatePaneError();

			buildItemViews(false);
		}
	}

	private void updateCurrentUserFlag() {
		// Without params the flag is false; the connector is asked about params.user with false as
		// its second argument.
		isCurrentUser = params != null && getApp().getConnector().isLoggedInFor(params.user, false);
	}

	//== data management ==

	void scheduleGettingItems(boolean defer, boolean more) {
		// Either posts message 3 with arg1 set to 1 for a load-more request, or asks the data
		// provider right away. The provider may return a ready response together with no request
		// handle; in that case the load counts as done at once.
		TLALogger.debug("FragmentUserNubbins::scheduleGettingItems: t=" + (pendingRequest != null) + " params: " + params + " delayed=" + defer + " more=" + more);
		// Only one request runs at a time, so a call made while loading is dropped, including a
		// deferred one.
		if (pendingRequest != null) {
			TLALogger.debug("FragmentUserNubbins::scheduleGettingItems: already in progress");
			return;
		}
		// Removes any queued or timed reload first, so at most one message 3 is waiting.
		getHandler().removeMessages(3);

		if (defer) {
			TLALogger.debug("FragmentUserNubbins::scheduleGettingItems: t=" + (pendingRequest != null) + " params: " + params + " delayed=" + defer + " more=" + more + " - scheduled");
			Handler handler = getHandler();
			handler.sendMessage(handler.obtainMessage(3, more ? 1 : 0, 0));
		}
		else {
			// Clearing completion means that while the request runs, the error pane stays hidden
			// and the load-more row does not offer a retry.
			completion = null;
			if (params == null) {
				TLALogger.debug("FragmentUserNubbins::scheduleGettingItems: no params");
				return;
			}
			// The callback receives the asynchronous result; the LoadResult also carries whatever
			// response is already available, which is applied at once.
			NubbinsDataCallback callback = new NubbinsDataCallback(this);
			LoadResult result = getApp().getDataProvider().getUserNubbins(params.user, callback, more);
			pendingRequest = result.request;
			setItems(result.response);
			// With no request handle the outcome is fixed now: SUCCESS if itemsResult holds a
			// complete response, otherwise ERROR_INTERNAL.
			if (pendingRequest == null) {
				// load completed, or load hadn't begun
				completion = Response.isComplete(itemsResult) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
			}
			Handler handler = getHandler();
			handler.removeMessages(3);
			if (pendingRequest == null) {
				// reload again after 15 minutes
				int delay = 1000 * 15 * 60;
				// The delay is 1000 × 15 × 60 = 900,000 ms; it is queued only when no request is
				// in flight.
				handler.sendEmptyMessageDelayed(3, delay);
			}

			refreshAll(true);
		}
	}

	void refreshAll(boolean build) {
		// With build true the response is diffed into items first; the visible-item diff and the
		// view build follow through refreshUi.
		if (build) {
			buildItems();
		}
		updateLoadMoreState();
		refreshUi();
	}

	private void refreshUi() {
		// Order matters: visibleItems must be current before the loading state and error pane read
		// whether they are empty.
		buildVisibleItems();
		updateLoadingState();
		getAppActivity().supportInvalidateOptionsMenu();
		updatePaneError();
		hints.requestShow();
	}

	final void updateLoadingState() {
		// Empty list while loading shows a full progress message; a non-empty list while loading
		// shows only the swipe-refresh spinner; not loading hides both.
		boolean refreshing = false;
		boolean loading = isLoading();
		int message = 0;
		if (CommonUtils.isEmpty(visibleItems) && loading) {
			message = R.string.progress_loading_data;
		}
		else if (loading) {
			refreshing = true;
		}
		if (message > 0) {
			setProgressMessage(getString(message), true);
		}
		else {
			hideProgress();
			hints.requestShow();
		}
		contentView.setRefreshing(refreshing);
	}

	private void updateTitle() {
		// Only CHOOSE mode gets the choose title; null params and LIST mode use the list title.
		int title = (params != null && params.mode == Params.Mode.CHOOSE) ? R.string.usernubbins_title_choose : R.string.usernubbins_title_list;
		actionBar.setTitleRes(title);
	}

	private void updatePaneError() {
		boolean loading = isLoading();
		// The pane stays hidden without params, while items are visible, while loading, during
		// item animations, or before any load has finished.
		if (params == null || !CommonUtils.isEmpty(visibleItems) || loading || isItemAnimationRunning() || completion == null) {
			errorPane.getErrorPane().setVisibility(View.GONE);
		}
		else {
			TLRequestCompletion code = null;
			int text = 0;
			boolean errorStyle = true, showRetry = false;
			// SUCCESS with no items shows the neutral empty text without retry. Any other outcome
			// is an error with a retry button: network errors and API or parse errors get their
			// own text, and anything else falls back to the internal error text.
			if (completion != TLRequestCompletion.SUCCESS) {
				code = completion;
				showRetry = true;
			}
			else {
				text = R.string.usernubbins_empty;
				errorStyle = false;
			}
			TLALogger.debug("FragmentUserNubbins::updatePaneError: toshow: mode=" + params.mode + " c=" + completion + " cu=" + isCurrentUser);
			TLALogger.debug("FragmentUserNubbins::updatePaneError: toshow: code=" + code + " mode=" + params.mode + " c=" + completion + " cu=" + isCurrentUser);
			if (code == TLRequestCompletion.ERROR_NETWORK) {
				text = R.string.error_network;
			}
			else if (code == TLRequestCompletion.ERROR_API || code == TLRequestCompletion.ERROR_PARSE) {
				text = R.string.error_service_unavailable;
			}
			if (text <= 0) {
				text = R.string.error_internal;
			}
			errorPane.getErrorTextView().setText(text);
			errorPane.setErrorStyle(errorStyle);

			errorPane.getRetryButton().setVisibility(showRetry ? View.VISIBLE : View.GONE);

			errorPane.getErrorPane().setVisibility(View.VISIBLE);
		}
	}

	final boolean isLoading() {
		return pendingRequest != null;
	}

	boolean setItems(Response response) {
		// Only a complete response of the user-nubbins type is taken; anything else leaves
		// itemsResult unchanged and returns false.
		Response typed = Response.castTo(TLApiRequestGetUserNubbins.Response.class, response);
		if (!Response.isComplete(typed)) {
			TLALogger.debug("FragmentUserNubbins::setItems: no data");
			return false;
		}
		TLALogger.debug("FragmentUserNubbins::setItems: new.cnt=" + ((TLApiRequestGetUserNubbins.Response) typed.payload).mList.size());
		// itemsResult is replaced even when the payload is the same, and the return value only
		// reports whether the payload differs.
		boolean changed = !Response.samePayload(itemsResult, typed);
		itemsResult = typed;
		if (changed) {
			return true;
		}
		TLALogger.debug("FragmentUserNubbins::setItems: no change");
		return false;
	}

	private void buildItems() {
		// Without params nothing is diffed and items stays as it is.
		if (params == null) {
			TLALogger.debug("FragmentUserNubbins::buildItemsVisual: no params");
			return;
		}

		// The diff replaces items with the newly matched list and releases the views of items that
		// vanished.
		ResponseItemsDiff diff = new ResponseItemsDiff();
		diff.computeItems();

		int sf = diff.changeFlags;
		TLALogger.debug("FragmentUserNubbins::buildItemsVisual: cnt=" + items.size() + " change=" + Integer.toHexString(sf));
		if (sf == 0) {
			TLALogger.debug("FragmentUserNubbins::buildItemsVisual: no change detected");
			return;
		}

	}

	final void buildVisibleItems() {
		TLALogger.debug("FragmentUserNubbins::buildItemsVisible: ");

		// The diff replaces visibleItems. Views are rebuilt, with animation requested, only when
		// some item was added, removed, moved or changed.
		VisibleItemsDiff diff = new VisibleItemsDiff();
		diff.computeDiff();
		int pf = diff.changeFlags;
		TLALogger.debug("FragmentUserNubbins::buildItemsVisible: cnt=" + visibleItems.size() + " ch=" + Integer.toHexString(pf));
		if (pf == 0) {
			TLALogger.debug("FragmentUserNubbins::buildItemsVisible: no change detected");
			return;
		}

		buildItemViews(true);
	}

	final void requestItemViewBuild() {
		// Coalesces requests: at most one message 6 is queued, however often this is called.
		Handler handler = getHandler();
		if (!handler.hasMessages(6)) {
			handler.sendEmptyMessage(6);
		}
	}

	private void flushPendingItemViews() {
		Handler handler = getHandler();
		// A queued message 6 means a build is owed; it runs now, and buildItemViews removes the
		// message.
		if (handler.hasMessages(6)) {
			buildItemViews(false);
		}
	}

	void buildItemViews(final boolean animate) {
		TLALogger.debug("FragmentUserNubbins::buildItemViews: a=" + animate + " ready=" + ready);
		// Both checks guard the layout math: before the layout is ready, or at zero width or
		// height, no build happens.
		if (!ready) {
			return;
		}
		View view = getTitledContent();
		if (Math.min(view.getWidth(), view.getHeight()) <= 0) {
			return;
		}

		// Removing message 6 here cancels any queued duplicate, since this call builds from the
		// current state.
		getHandler().removeMessages(6);

		final BuilderItemViews builder = new BuilderItemViews();
		// Animation is used only when the caller asks for it and the device is on SDK 12 or later.
		builder.animate = debugLogging && animate;
		builder.build();

		updateLoadMoreState();

		hints.requestShow();
	}

	final boolean isItemAnimationRunning() {
		ViewListNubbins list = getListView();
		return list != null && list.getItemAnimationRunningCount() > 0;
	}

	final Handler getHandler() {
		// The handler is created lazily on first use and then kept; stopAllTasks only clears its
		// messages.
		if (handler == null) {
			handler = new NubbinsMessageHandler(this);
		}
		return handler;
	}

	private StateViewList calcListState() {
		// Returns null unless the fragment is ready, has visible items and a list view, and the
		// result passes StateViewList's check, which also rejects a list scrolled to exactly 0.
		if (!ready) {
			TLALogger.debug("FragmentUserNubbins::calcStateViewList: not ready yet");
			return null;
		}
		StateViewList state = new StateViewList();
		if (CommonUtils.isEmpty(visibleItems)) {
			TLALogger.debug("FragmentUserNubbins::calcStateViewList: no items visible");
			return null;
		}
		state.count = visibleItems.size();
		ViewListNubbins list = getListView();
		if (list == null) {
			TLALogger.debug("FragmentUserNubbins::calcStateViewList: no list view");
			return null;
		}
		state.width = list.getWidth();
		state.scrollY = list.getScrollY();
		if (!CommonUtils.acceptsAtLevel(state, TLALogger.getLogger(), 0)) {
			TLALogger.debug("FragmentUserNubbins::calcStateViewList: not a valid state: " + state);
			return null;
		}
		return state;
	}

	void refreshItemsAndViews(boolean delayed) {
		// The reload may run now or be deferred; either way the items and views are rebuilt from
		// the data already held.
		scheduleGettingItems(delayed, false);
		boolean forced = true;
		refreshAll(forced);
	}

	//== list view control ==

	private void updateLoadMoreState() {
		ViewListNubbins list = getListView();
		if (list == null) {
			return;
		}
		// NONE unless items are visible; LOADING while a request runs; RETRY only after a failed
		// load when the kept response is complete, non-empty and reports more to fetch. For
		// example, a network error after a first page of 20 with mHasMore true shows RETRY.
		ViewLoadMore.State state = ViewLoadMore.State.NONE;
		boolean okay = !CommonUtils.isEmpty(visibleItems);
		if (okay) {
			if (pendingRequest != null) {
				state = ViewLoadMore.State.LOADING;
			}
			else if (completion != null) {
				if (completion != TLRequestCompletion.SUCCESS && Response.isComplete(itemsResult)) {
					TLApiRequestGetUserNubbins.Response payload = (TLApiRequestGetUserNubbins.Response) itemsResult.payload;
					// Empty list or no further pages keeps NONE.
					state = payload.mList.isEmpty() ? state : !payload.mHasMore ? state : ViewLoadMore.State.RETRY;
				}
			}
		}
		list.setLoadMoreState(state);
	}


	/**
	 * Scroll snapshot of the list. It is restored only when the item count and list width still
	 * match, so a scroll offset is never applied to a different layout.
	 */
	static class StateViewList implements Parcelable, LevelFilter {

		public int count;
		public int width;
		public int scrollY;
		@Override
		public String toString() {
			return "{c:" + count + ", w=" + width + ", s.y:" + scrollY + "}";
		}
		public StateViewList() {
		}

		//== Parcelable ==

		public static final Creator CREATOR = new StateViewListCreator3();
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(count);
			out.writeInt(width);
			out.writeInt(scrollY);
		}
		StateViewList(Parcel in) {
			count = in.readInt();
			width = in.readInt();
			scrollY = in.readInt();
		}
		@Override
		public boolean accepts(Logger logger) {
			return acceptsAtLevel(logger, 0);
		}
		@Override
		public boolean acceptsAtLevel(Logger logger, int level) {
			// All three values must be positive; a list at scroll 0 produces no state because 0 is
			// also where a fresh list starts.
			return count > 0 && width > 0 && scrollY > 0;
		}
	}

	//== subclasses ==

	static class NubbinItem implements FlowLayouts.LayoutItem {
		public TLNubbin nubbin;
		/**
		 * Set when updateNubbin receives a different nubbin; the view builder pushes the new data
		 * to the holder and clears it.
		 */
		public boolean changed;
		public final Rect bounds = new Rect();
		public ViewListNubbins.NubbinHolder view;
		private NubbinItem() {
		}
		public String toString() {
			return "{nubbin:" + nubbin + ", nubbin.ch:" + changed + "}";
		}
		public void releaseView() {
			view = null;
		}
		public void detachView() {
			view = null;
		}
		public boolean updateNubbin(TLNubbin value) {
			changed = !CommonUtils.equalsNullSafe(nubbin, value);
			nubbin = value;
			return changed;
		}
		@Override
		public int getWidth() {
			// Width and height are reported as 0; placement comes from the layout calling
			// setBounds.
			return 0;
		}
		@Override
		public int getHeight() {
			return 0;
		}
		@Override
		public void setBounds(int l, int t, int r, int b) {
			bounds.set(l, t, r, b);
		}
	}

	/**
	 * Diffs itemsResult against items by brief, reusing old items so their bounds and holders
	 * carry over. Flags: 1 new item, 2 item gone, 4 item moved, 8 item content changed.
	 */
	class ResponseItemsDiff {
		public int oldCount;
		public List oldItems, responseList;
		public int responseCount;
		public int newCount;
		public ArrayList newItems;
		public HashMap oldByBrief;
		public int changeFlags;

		private ResponseItemsDiff() {
		}

		public void computeItems() {
			//== prepare tool data ==
			// extract data
			boolean valid = Response.isComplete(itemsResult);
			// An incomplete response leaves responseCount at 0, so every old item ends up in the
			// gone set and is released.
			if (valid) {
				TLApiRequestGetUserNubbins.Response payload = (TLApiRequestGetUserNubbins.Response) itemsResult.payload;
				responseList = payload.mList;
				responseCount = responseList.size();
			}

			// prepare
			newCount = responseCount;

			// old data
			if (items != null) {
				oldItems = items;
				oldCount = oldItems.size();
			}
			// Old items are indexed by brief; every match removes its entry, so whatever remains
			// afterwards is exactly the set of items no longer in the response.
			oldByBrief = CommonUtils.indexBy(oldItems, new SceneBriefConverter(this));

			// make result storage
			newItems = new ArrayList(newCount);

			//== scan new list ==
			if (responseCount > 0) {
				matchNubbins(responseList);
			}

			//== process rest ==
			if (!oldByBrief.isEmpty()) {
				// items no longer in the response
				changeFlags |= 2;
				for (NubbinItem obj : (Collection<NubbinItem>) oldByBrief.values()) {
					obj.releaseView();
				}
			}

			// items is replaced even when nothing changed, with a new list in response order.
			items = newItems;
		}

		/**
		 * The parameter hides the newItems field; results go to this.newItems. For old [A, B] and
		 * response [B, C], B lands at index 0 where A was (flag 4), C is new (flag 1), and A
		 * remains in oldByBrief (flag 2), giving 7.
		 */
		private void matchNubbins(List newItems) {
			for(Object o : newItems) {
				TLNubbin nubbin = (TLNubbin) o;
				NubbinItem item = (NubbinItem) oldByBrief.remove(nubbin.mBrief);
				if (item != null) {
					if (item.updateNubbin(nubbin)) {
						changeFlags |= 8;
					}
					int ind = this.newItems.size();
					// An item is moved when its new index is past the old list's end or holds a
					// different item there.
					if (ind >= oldCount || oldItems.get(ind) != item) {
						changeFlags |= 4;
					}
				}
				else {
					// new item
					item = new NubbinItem();
					item.updateNubbin(nubbin);
					changeFlags |= 1;
				}
				this.newItems.add(item);
			}
		}
	}

	/**
	 * Diffs items against the current visibleItems with the same flag meanings as
	 * ResponseItemsDiff. Every item becomes visible, in items order.
	 */
	private class VisibleItemsDiff {
		public int oldCount;
		public List oldItems;
		public int visibleCount;
		public List visibleItems;
		public int resultCount;
		public ArrayList removedItems, resultItems;
		public int changeFlags;

		public void computeDiff() {
			if (items != null) {
				oldItems = items;
				oldCount = oldItems.size();
			}
			resultCount = oldCount;

			if (FragmentUserNubbins.this.visibleItems != null) {
				visibleItems = FragmentUserNubbins.this.visibleItems;
				visibleCount = visibleItems.size();
			}

			removedItems = new ArrayList();
			if (visibleCount > 0) {
				removedItems.addAll(visibleItems);
			}
			resultItems = new ArrayList(resultCount);
			if (oldCount > 0) {
				for (Object o : oldItems) {
					NubbinItem item = (NubbinItem) o;
					// remove uses NubbinItem's inherited equals, so a match means the same item
					// object and not just an equal nubbin.
					if (removedItems.remove(item)) {
						if (item.changed) {
							changeFlags |= 8;
						}
						int ind = resultItems.size();
						if (ind >= visibleCount || visibleItems.get(ind) != item) {
							changeFlags |= 4;
						}
					}
					else {
						changeFlags |= 1;
					}
					resultItems.add(item);
				}
			}
			// Items that were visible but are gone from items drop their holders; the builder
			// later removes those holders, since no item's brief matches them.
			if (!removedItems.isEmpty()) {
				changeFlags |= 2;
				for (Object o : removedItems) {
					NubbinItem item = (NubbinItem) o;
					item.view = null;
				}
			}
			// The final list replaces the fragment's visibleItems, so buildVisibleItems can read
			// its size right after computeDiff.
			resultItems.trimToSize();
			resultCount = resultItems.size();
			FragmentUserNubbins.this.visibleItems = resultItems;
		}
	}

	/**
	 * Node in the animation ordering graph: blockers are entries that must move first, blocked are
	 * entries waiting on this one.
	 */
	static class AnimationEntry {
		public final NubbinItem item;
		public int order;
		public final int index;
		public final ArrayList blockers = new ArrayList();
		public final ArrayList blocked = new ArrayList();
		public AnimationEntry(NubbinItem item, int index) {
			this.item = item;
			this.index = index;
		}
	}
	/**
	 * One-shot view pass: links list holders to visible items by brief, lays out the items,
	 * removes orphan holders, creates or updates views, moves them instantly or in a staggered
	 * order, and finally restores the scroll position.
	 */
	class BuilderItemViews {
		public ArrayList animationOrder;

		/**
		 * Bit 2 marks a holder removed and bit 1 marks a view created; bit 0x10, when set, makes
		 * the build scroll to the top and drop all saved positions.
		 */
		public int changeFlags;

		boolean animate;
		public ViewListNubbins listView;
		public Point listSize;
		public List visibleItems;
		public int visibleCount;
		public HashMap nubbinToItem;
		public ArrayList newItems;
		public Point outerPad;
		public Point innerPad;
		public int hideDuration;
		public int moveDuration;
		public int moveDelay;
		public Point contentSize;

		private BuilderItemViews() {
		}

		public void build() {
			//== PREPARE ==
			// item sources
			if (FragmentUserNubbins.this.visibleItems != null) {
				this.visibleItems = FragmentUserNubbins.this.visibleItems;
				visibleCount = this.visibleItems.size();
			}

			// Brief to item
			nubbinToItem = CommonUtils.indexBy(this.visibleItems, new NubbinBriefConverter(this));

			// views to item
			newItems = new ArrayList();

			listView = getListView();
			listSize = new Point(listView.getWidth(), listView.getHeight());

			{
				// Each holder with a nubbin is either linked to the visible item with the same
				// brief, or queued in newItems for removal; despite its name, newItems holds only
				// holders to remove.
				for (int i = 0, cbt = listView.getItemCount(); i < cbt; i++) {
					ViewListNubbins.NubbinHolder holder = listView.getNubbinItem(i);
					TLNubbin nubbin = holder.getNubbin();
					if (nubbin == null) {
						continue;
					}
					// check that new nubbin has item available
					NubbinItem item = (NubbinItem) nubbinToItem.get(nubbin.mBrief);
					if (item == null) {
						// not found, tag for removal
						newItems.add(holder);
						this.changeFlags |= 2;
					}
					else {
						item.view = holder;
					}
				}
			}

			// sizings
			Resources res = getResources();
			outerPad = new Point(
					res.getDimensionPixelSize(R.dimen.usernubbins_outer_pad_horz),
					res.getDimensionPixelSize(R.dimen.usernubbins_outer_pad_vert)
			);
			innerPad = new Point(
					res.getDimensionPixelSize(R.dimen.usernubbins_inner_pad_horz),
					res.getDimensionPixelSize(R.dimen.usernubbins_inner_pad_vert)
			);

			// animation prep: remove items
			if (animate) {
				hideDuration = res.getInteger(R.integer.screen_user_scenes_hide_duration);
			}

			// animation prep
			if (animate) {
				moveDuration = res.getInteger(R.integer.screen_user_scenes_move_duration);
				moveDelay = res.getInteger(R.integer.screen_user_scenes_move_delay);

			}

			// The content width is the list width minus the outer padding on both sides; the
			// height is computed next.
			contentSize = new Point(listSize.x - 2 * outerPad.x, 0);
			computeListHeight();
			// Sets the height for all items, then puts the load-more row at the bottom of the
			// content, full list width.
			listView.setAllItemsHeight(contentSize.y, animate);
			listView.setLoadMoreRect(0, contentSize.y, listSize.x);

			// Orphan holders are removed before new views are added; hideDuration is 0 when not
			// animating.
			for (Object o : newItems) {
				ViewListNubbins.NubbinHolder holder = (ViewListNubbins.NubbinHolder) o;
				holder.remove(animate, hideDuration);
			}

			if (visibleCount > 0) {
				for (int i = 0; i < visibleCount; i++) {
					NubbinItem item = (NubbinItem) this.visibleItems.get(i);
					// store bounds
					int w = item.bounds.width();
					// A view created here starts at the item's target bounds.
					int h = item.bounds.height();
					// item/view
					if (item.view == null) {
						// The data is passed with the new view, so changed is cleared and the next
						// check does not set it again.
						this.changeFlags |= 1;
						int l = item.bounds.left;
						int t = item.bounds.top;
						item.view = listView.addNubbin(item.nubbin, l, t, l + w, t + h);
						item.changed = false;
					}
					// view/data
					if (item.changed) {
						item.view.setNubbin(item.nubbin);
						item.changed = false;
					}
				}

				boolean animating = false;
				// Without animation every view jumps to its bounds; with animation
				// prepareAnimationPlan fixes the order. Only views that report an actual move add
				// moveDelay to the start offset, so each moving view starts one delay after the
				// previous one.
				if (!animate) {
					// not animating. just move everything to their positions
					for (Object o : this.visibleItems) {
						NubbinItem part = (NubbinItem) o;
						part.view.setBounds(part.bounds, false, 0, 0);
					}
				}
				else {
					// calculate animation order
					prepareAnimationPlan();

					Rect ignoreBounds = new Rect(0, 0, listSize.x, listSize.y);
					ignoreBounds.offset(0, listView.getScrollY());
					if ((this.changeFlags & 0x10) != 0) {
						ignoreBounds.top = 0;
					}

					// do the animation order
					int startOffset = 0;
					for (Object o : animationOrder) {
						final NubbinItem part = (NubbinItem) o;
						if (part.view.setBounds(part.bounds, true, moveDuration, startOffset)) {
							animating = true;
							startOffset += moveDelay;
						}
					}
				}
				// either way, the items no longer hold their views
				for (Object o : this.visibleItems) {
					NubbinItem item = (NubbinItem) o;
					item.view = null;
				}

				if ((this.changeFlags & 0x10) != 0) {
					// items added the top of the list, consider the list replaced
					TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: something added to the top, will not restore state");
					listView.scrollTo(0, 0);
					savedListState = null;
					pendingListState = null;
					restoredNubbin = null;
				}

				// The target nubbin is consumed whether or not it is found. A match is looked up
				// by brief, and a successful scroll to it overrides both stored list states.
				if (restoredNubbin != null) {
					TLNubbin nubbin = restoredNubbin;
					restoredNubbin = null;

					if (!CommonUtils.isEmpty(FragmentUserNubbins.this.visibleItems)) {
						NubbinItem visible = null;
						for (NubbinItem item : (List<NubbinItem>) FragmentUserNubbins.this.visibleItems) {
							if (CommonUtils.matchesItem(nubbin.mBrief, item.nubbin.mBrief, 8)) {
								visible = item;
								break;
							}
						}
						if (visible != null) {
							// The item's top minus the inner gap becomes the scroll offset, or 0
							// if the item sits within the outer padding. For example, a top of 40
							// with outerPad.y 16 and innerPad.y 8 scrolls to 32.
							int top = visible.bounds.top;
							if (top <= outerPad.y) {
								top = 0;
							}
							else {
								top -= innerPad.y;
							}
							TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: restore as per nubbin scrollY=" + top);
							listView.scrollTo(0, top);
							savedListState = null;
							pendingListState = null;
						}
					}
				}

				// restore state, first the saved, then the pending if any
				StateViewList state = null;
				// An animated build skips stored state, because the scroll would be applied to
				// positions still in motion. Both states are cleared either way, so each is tried
				// at most once.
				if (animating) {
					TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: will animate, will not restore state");
				}
				else {
					if (savedListState != null) {
						state = savedListState;
					}
					else if (pendingListState != null) {
						state = pendingListState;
					}
				}
				savedListState = null;
				pendingListState = null;

				// The saved offset is used only if the item count and list width both match the
				// snapshot; otherwise the layout may differ and the offset would point at other
				// items.
				if (state == null) {
					TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: no state to restore");
				}
				else if (state.count != this.visibleItems.size()) {
					TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: item counts don't match: st.c=" + state.count + ", real.c=" + this.visibleItems.size());
				}
				else if (state.width != listSize.x) {
					TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: widths don't match: st.w=" + state.width + ", real.w=" + listSize.x);
				}
				else {
					TLALogger.debug("FragmentUserNubbins::BuilderItemViews::build: restore scrollY=" + state.scrollY);
					listView.scrollTo(0, state.scrollY);
				}

			}

		}

		/**
		 * Stacks groups vertically: a run of consecutive items with the same mSource forms a group
		 * laid out by the fixed-column layout starting at top, and the returned value becomes the
		 * next top. After each group an inner gap is added, and the last gap is swapped for outer
		 * padding. The height is never less than the list.
		 */
		private void computeListHeight() {
			int top = titleBarHeight;
			if (visibleCount <= 0) {
				contentSize.y = listSize.y;
			}
			else {
				FlowLayouts.LayoutBase layout = new FlowLayouts.FixedColumnLayout(contentSize.x, innerPad.x, innerPad.y, outerPad.x, listSize.y - titleBarHeight, itemSize);
				top += outerPad.y;
				for (int i = 0; i < visibleCount; ) {
					NubbinItem item1 = (NubbinItem) visibleItems.get(i);
					int l = i + 1;
					while (l < visibleCount) {
						NubbinItem item2 = (NubbinItem) visibleItems.get(l);
						if (item2.nubbin.mSource != item1.nubbin.mSource) {
							break;
						}
						l++;
					}
					top = layout.layout(visibleItems, i, l, top);
					top += innerPad.y;
					i = l;
				}
				// With titleBar 56, outer 16 and inner 8: the first group starts at 72; if it ends
				// at 300, adding 8 gives 308, and adding 16 − 8 gives a height of 316.
				top += outerPad.y - innerPad.y;
				contentSize.y = Math.max(top, listSize.y);
			}
		}

		/**
		 * Orders moves by overlap. If entry A's target bounds meet B's current view, B gets A as a
		 * blocker. Entries touching nothing get rank 0; then each round ranks every entry with no
		 * blockers and frees those it blocked. Entries still left after that, stuck in cycles,
		 * share the last rank. Each visible item must already have a view, which the build
		 * ensures.
		 */
		private void prepareAnimationPlan() {
			long start = System.currentTimeMillis();
			ArrayList all = new ArrayList(visibleCount);
			for (int i = 0; i < visibleCount; i++) {
				all.add(new AnimationEntry((NubbinItem) visibleItems.get(i), i));
			}
			// compute intersections & ranks
			for (int i = 0; i < visibleCount; i++) {
				AnimationEntry entry = (AnimationEntry) all.get(i);
				for (int e = 0; e < visibleCount; e++) {
					if (e == i) {
						continue;
					}
					AnimationEntry candidate = (AnimationEntry) all.get(e);
					// Reads the candidate's current holder bounds, so this must run before the
					// views are moved.
					if (Rect.intersects(entry.item.bounds, candidate.item.view.getBounds())) {
						entry.blocked.add(candidate);
						candidate.blockers.add(entry);
					}
				}
			}

			// initial rank
			final ArrayList results = new ArrayList(visibleCount);
			for (int i = 0; i < all.size(); ) {
				AnimationEntry entry = (AnimationEntry) all.get(i);
				// Removing at i without advancing keeps the loop on the element that slid into
				// position i.
				if (entry.blockers.isEmpty() && entry.blocked.isEmpty()) {
					// this one does not interact with others, instant rank
					entry.order = 0;
					results.add(entry);
					all.remove(i);
				}
				else {
					i++;
				}
			}

			// get rank by rank
			int order = 1;
			while (!all.isEmpty()) {
				int cnt = all.size();
				final ArrayList level = new ArrayList(cnt);
				for (int i = 0; i < cnt; i++) {
					AnimationEntry entry = (AnimationEntry) all.get(i);
					if (entry.blockers.isEmpty()) {
						level.add(entry);
					}
				}
				// A round with no free entry means the rest block each other in a cycle, so
				// ranking stops.
				if (level.isEmpty()) {
					break;
				}
				for (Object o : level) {
					AnimationEntry entry = (AnimationEntry) o;
					entry.order = order;
					results.add(entry);
					all.remove(entry);
					// free up those who were blocked
					for (Object o1 : entry.blocked) {
						// Once this entry is ranked, the entries it blocked no longer wait on it
						// and may qualify in the next round.
						AnimationEntry be = (AnimationEntry) o1;
						be.blockers.remove(entry);
					}
				}
				order++;
			}

			int rest = all.size();
			// add rest
			for (Object o : all) {
				AnimationEntry entry = (AnimationEntry) o;
				entry.order = order;
			}
			results.addAll(all);

			// The final order comes from NubbinItemComparator over the ranked entries; only the
			// items are kept for the builder.
			Collections.sort(results, new NubbinItemComparator(this));
			// extract
			animationOrder = new ArrayList(visibleCount);
			for (Object o : results) {
				final AnimationEntry entry = (AnimationEntry) o;
				animationOrder.add(entry.item);
			}
			TLALogger.debug("FragmentUserNubbins::BuilderItemViews::prepareAnimationPlan: d=" + (System.currentTimeMillis() - start) + "ms, all.cnt=" + visibleCount + ", rest.cnt=" + rest);
		}
	}

}
