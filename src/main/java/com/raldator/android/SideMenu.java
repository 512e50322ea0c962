/*
 * Builds the navigation drawer from fixed rows, three common streams, the user's channels, the
 * channels of the user's groups and an optional top videos row, and turns taps into navigation.
 * The data provider returns a LoadResult with an immediate response and possibly an in-flight
 * request. The handle*Response methods store complete results, set a dirty flag and ask
 * SideMenuHandler for a rebuild. The handler merges repeated rebuild and fetch requests, and it
 * queues fifteen minute refetches once a load returns no pending request. Each group's channels
 * are fetched by its own GroupEntry, which starts only after the group list is known.
 */
package com.raldator.android;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator.TransitionAnimation;
import com.raldator.android.common.protocol.TLAConnector.AccountChange;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentUserGroups;
import com.raldator.android.fragments.FragmentUserScenes;
import com.raldator.android.fragments.ParamsContentExternal;
import com.raldator.android.hints.Hint;
import com.raldator.android.views.HelperSideMenu;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiRequestGetUserChannels;
import com.raldator.common.protocol.TLApiRequestGetUserGroups;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLGroup;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLStreamCommon;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SideMenu extends HelperSideMenu
{
	/**
	 * These ids select each fixed row's text and icon in bindItem, and its destination in
	 * onItemCreated.
	 */
	public static enum ItemIdSimple
	{
		OWN_SCENES, OWN_TOUCHES, SETTINGS, MY_GROUPS, JOIN_GROUP, CREATE_SCENE, TOP_VIDEOS, OWN_VIDEOS
	}
	/**
	 * NONE is an id for fragments that highlight no row; updateForCurrentFragment disables the
	 * drawer for it.
	 */
	public static enum ItemIdSpecial
	{
		NONE
	}

	/**
	 * Header rows placed above the user's channels and the group channels; onItemCreated gives
	 * them no action.
	 */
	enum ItemIdCategory
	{
		USER_CHANNELS, GROUP_CHANNELS
	}

	/**
	 * Holds one group from the groups result with its own channels fetch and its last complete
	 * channels response; SideMenu keeps these in groupEntries, keyed by group id.
	 */
	static class GroupEntry
	{
		public final SideMenu owner;
		public TLGroup group;
		public Response channelsResult;
		public Action channelsRequest;
		private final Sender listener = new SideMenuGroupDataCallback(this);

		public GroupEntry(SideMenu owner)
		{
			this.owner = owner;
		}

		/**
		 * Running the stored Action is how an in-flight fetch is cancelled here; clearing the
		 * field lets startRequest start a new one.
		 */
		public void cancelRequest()
		{
			if (channelsRequest != null)
			{
				channelsRequest.run();
				channelsRequest = null;
			}
		}

		public void startRequest()
		{
			// Nothing starts while a fetch is running, the activity root is not ready or no user
			// is active. The immediate response is handled before the request is stored, so
			// channels already available show without waiting.
			if (channelsRequest == null && owner.activity.isRootReady() && owner.app.getConnector().getBriefIfActive(false) != null)
			{
				LoadResult result = owner.app.getDataProvider().getUserChannels(group.mBrief, listener);
				handleResponse(result.response);
				channelsRequest = result.request;
			}
		}

		/**
		 * Only a complete response is stored. A changed payload marks the owner's group rows dirty
		 * and queues one rebuild, and only that case returns true.
		 */
		final boolean handleResponse(Response response)
		{
			boolean result = false;
			Response casted = Response.castTo(TLApiRequestGetUserChannels.Response.class, response);

			if (Response.isComplete(casted))
			{
				boolean changed = !Response.samePayload(channelsResult, casted);
				channelsResult = casted;

				if (changed)
				{
					owner.groupsDirty = true;
					owner.handler.scheduleRebuild();
					result = true;
				}
			}

			return result;
		}
	}

	/**
	 * Runs rebuilds and fetches as messages so that repeated requests collapse: each schedule
	 * method posts only when no message of that kind is queued.
	 */
	static class SideMenuHandler extends Handler
	{
		private static final int REBUILD_ITEMS = 1;
		private static final int FETCH_CHANNELS = 2;
		private static final int FETCH_GROUPS = 3;

		private final SideMenu owner;

		public SideMenuHandler(SideMenu owner)
		{
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message message)
		{
			boolean handled = true;

			switch (message.what)
			{
			case REBUILD_ITEMS:
				owner.rebuildItems();
				break;
			case FETCH_CHANNELS:
				owner.startChannelsRequest();
				break;
			case FETCH_GROUPS:
				owner.startGroupsRequest();
				break;
			default:
				handled = false;
				break;
			}

			if (!handled)
			{
				super.handleMessage(message);
			}
		}

		public void scheduleRebuild()
		{
			if (!hasMessages(REBUILD_ITEMS))
			{
				sendEmptyMessage(REBUILD_ITEMS);
			}
		}

		public void cancelRebuild()
		{
			removeMessages(REBUILD_ITEMS);
		}

		public void scheduleChannelsRequest()
		{
			if (!hasMessages(FETCH_CHANNELS))
			{
				sendEmptyMessage(FETCH_CHANNELS);
			}
		}

		public void scheduleChannelsRequestDelayed()
		{
			if (!hasMessages(FETCH_CHANNELS))
			{
				// 15 * 60 * 1000 ms is 900000 ms, fifteen minutes. A message that is already
				// queued blocks this one, so an immediate fetch is never pushed back to the delay.
				sendEmptyMessageDelayed(FETCH_CHANNELS, 15 * 60 * 1000);
			}
		}

		public void cancelChannelsMessage()
		{
			removeMessages(FETCH_CHANNELS);
		}

		public void scheduleGroupsRequest()
		{
			if (!hasMessages(FETCH_GROUPS))
			{
				sendEmptyMessage(FETCH_GROUPS);
			}
		}

		public void scheduleGroupsRequestDelayed()
		{
			if (!hasMessages(FETCH_GROUPS))
			{
				sendEmptyMessageDelayed(FETCH_GROUPS, 15 * 60 * 1000);
			}
		}

		public void cancelGroupsMessage()
		{
			removeMessages(FETCH_GROUPS);
		}
	}

	final SideMenuHandler handler = new SideMenuHandler(this);

	/**
	 * Sorted lists of the user's channels and of all group channels. rebuildItems recomputes them
	 * only when channelsDirty or groupsDirty is set, and reuses them on later rebuilds.
	 */
	private final ArrayList channelItems = new ArrayList();
	private final ArrayList groupItems = new ArrayList();
	private TLChannel topVideosChannel;
	/**
	 * Maps group id to GroupEntry. It stays null until the first complete groups response, so null
	 * means not yet loaded and an empty map means the user has no groups.
	 */
	private HashMap groupEntries;
	/**
	 * Each Action field holds an in-flight request, or null when none runs. Each listener is
	 * created once, so every request of that kind reports through the same callback.
	 */
	Action channelsRequest;
	private final Sender channelsListener = new SideMenuChannelsCallback(this);
	private boolean channelsDirty;
	private Response channelsResult;
	Action groupsRequest;
	private final Sender groupsListener = new SideMenuGroupsCallback(this);
	private boolean groupsDirty;
	private Response groupsResult;
	Action topVideosRequest;
	/**
	 * Null lets the top videos probe run. Any other value stops startTopVideosRequest, and onShow
	 * resets only ERROR_NETWORK so that it can be retried.
	 */
	TLRequestCompletion topVideosCompletion;

	public SideMenu(MainActivity activity)
	{
		super(activity);
		// Queues the first build, so the fixed rows appear when the handler runs, before any data
		// has loaded.
		handler.scheduleRebuild();
	}

	/**
	 * A fragment with no row of its own takes the current selection and stores it, so it keeps
	 * that row when shown again. Otherwise its id is mapped to the newest channel object and
	 * selected. The drawer stays locked for NONE, or while the scene sample hint can still be
	 * shown.
	 */
	public void updateForCurrentFragment()
	{
		TLALogger.debug("SideMenu::updateForCurrentFragment: ");

		BaseFragment fragment = getMainActivity().getNavigator().getCurrentFragment();
		if (fragment == null)
		{
			TLALogger.debug("SideMenu::updateForCurrentFragment: no fragment");
		}
		else
		{
			Serializable id = fragment.getSideMenuItemId();
			if (id == null)
			{
				TLALogger.debug("SideMenu::updateForCurrentFragment: ID not set, will inherit");
				id = getSelectedItemId();
				fragment.setSideMenuItemId(id);
			}
			else
			{
				id = resolveSelectedItem(id);
				setSelectedItemId(id);

				boolean enabled = id != ItemIdSpecial.NONE && !app.getHintsManager().canShow(Hint.SCENE_SAMPLE);
				setDrawerEnabled(enabled);
			}
		}
	}

	private MainActivity getMainActivity()
	{
		return (MainActivity)activity;
	}

	/**
	 * Navigates to the screen for the row's id. Nothing happens while the scene sample hint can be
	 * shown, for null spacer rows, for category headers, or for TOP_VIDEOS when no top videos
	 * channel is known.
	 */
	@Override
	protected void onItemCreated(int position, HelperSideMenuItem item, View view)
	{
		if (item.itemId == null)
		{}
		else if (app.getHintsManager().canShow(Hint.SCENE_SAMPLE))
		{
			TLALogger.debug("SideMenu::onItemClicked: item=" + item.itemId + " - need to show scene sample first");
		}
		else if (item.itemId instanceof ItemIdSimple)
		{
			switch ((ItemIdSimple)item.itemId)
			{
			case OWN_SCENES:
				getMainActivity().goMyUploadsFragment((TLObjectGeneric)null, (TransitionAnimation)null);
				break;
			case OWN_VIDEOS:
				getMainActivity().goMyVideosFragment(null, null);
				break;
			case OWN_TOUCHES:
				getMainActivity().goMyTouchesFragment(null, null);
				break;
			case SETTINGS:
				getMainActivity().goSettingsFragment((TransitionAnimation)null);
				break;
			case MY_GROUPS:
			case JOIN_GROUP:
				getMainActivity().getNavigator().go(FragmentUserGroups.class, 0, FragmentUserGroups.Params.of(app.getConnector().getBriefIfActive(false)), null);
				break;
			case CREATE_SCENE:
				EditSceneActivity.start(getMainActivity().getNavigator().getCurrentFragment(), (ParamsContentExternal)null, TransitionAnimation.NONE);
				break;
			case TOP_VIDEOS:
				if (topVideosChannel != null)
				{
					FragmentUserScenes.Params params = FragmentUserScenes.Params.ofChannel(topVideosChannel);
					params.mode = FragmentUserScenes.Params.Mode.CHANNEL_TOP_VIDEOS;
					getMainActivity().getNavigator().go(FragmentUserScenes.class, 20, params, TransitionAnimation.NONE);
				}
				break;
			}
		}
		else if (item.itemId instanceof TLStreamCommon)
		{
			getMainActivity().goObjectListStreamCommonFragment((TLStreamCommon)item.itemId, TransitionAnimation.NONE);
		}
		else if (item.itemId instanceof TLChannel)
		{
			getMainActivity().goObjectListChannelFragment((TLChannel)item.itemId, TransitionAnimation.NONE);
		}
	}

	@Override
	protected void bindItem(int position, HelperSideMenuItem item, View view)
	{
		if (item.itemId == null)
		{}
		else if (item.itemId instanceof ItemIdSimple)
		{
			switch ((ItemIdSimple)item.itemId)
			{
			case OWN_SCENES:
				// OWN_SCENES gets the sample label when the prefs say sample images are in use,
				// and the same icon either way.
				setSimpleItemText(view, app.getPrefs().isSampleImages() ? R.string.sidemenu_stream_sample_text : R.string.sidemenu_stream_own_text,
						R.string.sidemenu_stream_own_icon);
				break;
			case OWN_VIDEOS:
				setSimpleItemText(view, R.string.sidemenu_stream_ownvideos_text, R.string.sidemenu_stream_ownvideos_icon);
				break;
			case OWN_TOUCHES:
				setSimpleItemText(view, R.string.sidemenu_stream_touches_own_text, R.string.sidemenu_stream_touches_own_icon);
				break;
			case SETTINGS:
				setSimpleItemText(view, R.string.sidemenu_settings_text, R.string.sidemenu_settings_icon);
				break;
			case MY_GROUPS:
				setSimpleItemText(view, R.string.sidemenu_groups_text, R.string.sidemenu_groups_icon);
				break;
			case JOIN_GROUP:
				setSimpleItemText(view, R.string.sidemenu_joingroup_text, R.string.sidemenu_joingroup_icon);
				break;
			case CREATE_SCENE:
				setSimpleItemText(view, R.string.sidemenu_createscene_text, R.string.sidemenu_createscene_icon);
				break;
			case TOP_VIDEOS:
				setSimpleItemText(view, R.string.sidemenu_stream_topvideos_text, R.string.sidemenu_stream_topvideos_icon);
				break;
			}
		}
		else if (item.itemId instanceof TLStreamCommon)
		{
			switch ((TLStreamCommon)item.itemId)
			{
			case INTERESTING:
				setSimpleItemText(view, R.string.sidemenu_stream_interesting_text, R.string.sidemenu_stream_interesting_icon);
				break;
			case HOT_TODAY:
				setSimpleItemText(view, R.string.sidemenu_stream_hottoday_text, R.string.sidemenu_stream_hottoday_icon);
				break;
			case HOT_THIS_WEEK:
				setSimpleItemText(view, R.string.sidemenu_stream_hotthisweek_text, R.string.sidemenu_stream_hotthisweek_icon);
				break;
			}
		}
		else if (item.itemId instanceof ItemIdCategory)
		{
			switch ((ItemIdCategory)item.itemId)
			{
			case USER_CHANNELS:
				getSimpleTextView(view).setText(R.string.sidemenu_mychannels_text);
				break;
			case GROUP_CHANNELS:
				getSimpleTextView(view).setText(R.string.sidemenu_groupchannels_text);
				break;
			}
		}
		else if (item.itemId instanceof TLChannel)
		{
			// Every channel row shares one icon and shows the channel's title.
			getSimpleIconView(view).setText(R.string.sidemenu_channel_icon);
			getSimpleTextView(view).setText(((TLChannel)item.itemId).mBrief.mTitle);
		}
	}

	/**
	 * A channel selection is replaced by the object with the same uuid from the newest results,
	 * searching the user's channels first and then each group's channels. The selection then holds
	 * the object that is now in the list. Any other selection, a channel without a uuid, or a
	 * channel with no match is returned unchanged.
	 */
	private Serializable resolveSelectedItem(Serializable selection)
	{
		Serializable updated = null;
		if (selection == null)
		{}
		else if (selection instanceof TLChannel)
		{
			TLChannel channel = (TLChannel)selection;
			if (!channel.mBrief.hasUuid())
			{}
			else if ((updated = channelsResult == null ? null
					: (Serializable)((TLApiRequestGetUserChannels.Response)channelsResult.payload).mList.get(channel.mBrief.mUuid)) == null && groupEntries != null)
			{
				for (GroupEntry entry : (Collection<GroupEntry>)groupEntries.values())
				{
					if (entry.channelsResult == null)
					{
						continue;
					}

					updated = (Serializable)((TLApiRequestGetUserChannels.Response)entry.channelsResult.payload).mList.get(channel.mBrief.mUuid);

					if (updated != null)
					{
						break;
					}
				}
			}
		}

		return updated != null ? updated : selection;
	}

	private void rebuildItems()
	{
		// Dropping any queued rebuild first stops a direct call from being followed by a second,
		// redundant one.
		handler.cancelRebuild();

		updateTopVideosChannel();

		// Read before the adapter is cleared, so the same row can be selected again once the list
		// is refilled.
		Serializable selectionHint = getSelectedItemId();

		// Row order: own scenes, own videos when enabled, own touches, top videos when a channel
		// is known, the three streams, user channels and group channels (each after a spacer and
		// header), a spacer, the groups row, then settings.
		adapter.clear();
		adapter.addSimpleItem(ItemIdSimple.OWN_SCENES);
		if (app.getPrefs().isShowMyVideos())
		{
			adapter.addSimpleItem(ItemIdSimple.OWN_VIDEOS);
		}
		adapter.addSimpleItem(ItemIdSimple.OWN_TOUCHES);

		if (topVideosChannel != null)
		{
			adapter.addSimpleItem(ItemIdSimple.TOP_VIDEOS);
		}

		adapter.addSimpleItem(TLStreamCommon.INTERESTING);
		adapter.addSimpleItem(TLStreamCommon.HOT_TODAY);
		adapter.addSimpleItem(TLStreamCommon.HOT_THIS_WEEK);

		if (channelsDirty)
		{
			channelItems.clear();

			if (channelsResult != null && !((TLApiRequestGetUserChannels.Response)channelsResult.payload).mList.isEmpty())
			{
				channelItems.addAll(((TLApiRequestGetUserChannels.Response)channelsResult.payload).mList.values());
				Collections.sort(channelItems, TLChannel.COMPARATOR);
			}

			channelsDirty = false;
		}

		if (!channelItems.isEmpty())
		{
			adapter.addItem(ViewType.SIMPLE_EMPTY, null);
			adapter.addItem(ViewType.SIMPLE_CATEGORY, ItemIdCategory.USER_CHANNELS);

			for (Iterator it = channelItems.iterator(); it.hasNext();)
			{
				adapter.addSimpleItem((TLChannel)it.next());
			}
		}

		if (groupsDirty)
		{
			groupItems.clear();

			if (groupEntries != null)
			{
				for (GroupEntry entry : (Collection<GroupEntry>)groupEntries.values())
				{
					if (entry.channelsResult != null)
					{
						groupItems.addAll(((TLApiRequestGetUserChannels.Response)entry.channelsResult.payload).mList.values());
					}
				}
			}

			Collections.sort(groupItems, TLChannel.COMPARATOR);
			groupsDirty = false;
		}

		if (!groupItems.isEmpty())
		{
			adapter.addItem(ViewType.SIMPLE_EMPTY, null);
			adapter.addItem(ViewType.SIMPLE_CATEGORY, ItemIdCategory.GROUP_CHANNELS);

			for (Iterator it = groupItems.iterator(); it.hasNext();)
			{
				adapter.addSimpleItem((TLChannel)it.next());
			}
		}

		adapter.addItem(ViewType.SIMPLE_EMPTY, null);

		// JOIN_GROUP appears only after groups have loaded and the list is empty; before the first
		// groups result groupEntries is null, and MY_GROUPS shows instead.
		if (groupEntries != null && CommonUtils.isEmpty(groupEntries))
		{
			adapter.addSimpleItem(ItemIdSimple.JOIN_GROUP);
		}
		else
		{
			adapter.addSimpleItem(ItemIdSimple.MY_GROUPS);
		}
		adapter.addSimpleItem(ItemIdSimple.SETTINGS);

		adapter.notifyDataSetChanged();

		setSelectedItemId(resolveSelectedItem(selectionHint));
	}

	@Override
	public void onShow()
	{
		super.onShow();

		// The pending 15 minute refetches are dropped so each show fetches now.
		handler.cancelChannelsMessage();
		handler.cancelGroupsMessage();

		handler.scheduleChannelsRequest();
		handler.scheduleGroupsRequest();

		// Only a network error is retried on show; SUCCESS and ERROR_INTERNAL keep the probe from
		// running again.
		if (topVideosCompletion == TLRequestCompletion.ERROR_NETWORK)
		{
			topVideosCompletion = null;
		}
		startTopVideosRequest();
	}

	@Override
	public void detach()
	{
		// Requests and queued messages are cleared before the base detaches, so no queued fetch or
		// rebuild runs for a detached menu.
		cancelAllRequests();
		super.detach();
	}

	void refreshMenu()
	{
		// Any delayed refetch is replaced with an immediate one, and the rebuild runs now instead
		// of being queued.
		handler.cancelChannelsMessage();
		handler.cancelGroupsMessage();

		handler.scheduleChannelsRequest();
		handler.scheduleGroupsRequest();

		rebuildItems();
	}

	/**
	 * When the user is logged out, every fetch and refetch is cancelled but the stored results
	 * stay. STATE only queues fetches and a rebuild. ALL also drops the stored results and the my
	 * videos flag, so the new account starts empty.
	 */
	void onAccountChange(AccountChange change)
	{
		boolean rebuild = false;

		if (!app.getConnector().isLoggedIn(false))
		{
			cancelChannelsRequest();
			handler.cancelChannelsMessage();

			cancelGroupsRequest();
			cancelGroupEntries();
			handler.cancelGroupsMessage();

			cancelTopVideosRequest();
		}
		else if (change == AccountChange.STATE)
		{
			handler.scheduleChannelsRequest();
			handler.scheduleGroupsRequest();

			startTopVideosRequest();

			rebuild = true;
		}
		else if (change == AccountChange.ALL)
		{
			cancelChannelsRequest();
			handler.cancelChannelsMessage();

			cancelGroupsRequest();
			cancelGroupEntries();
			handler.cancelGroupsMessage();

			cancelTopVideosRequest();

			// The cached rows are cleared, so the rebuild shows none of the previous account's
			// channels. groupEntries keeps its cancelled entries until the next groups response
			// replaces the map.
			channelsResult = null;
			channelItems.clear();

			groupsResult = null;
			groupItems.clear();

			topVideosCompletion = null;
			// Turning the flag off lets the top videos probe run again for this account.
			app.getPrefs().setShowMyVideos(false);

			handler.scheduleChannelsRequest();
			handler.scheduleGroupsRequest();

			startTopVideosRequest();

			rebuild = true;
		}

		if (rebuild)
		{
			rebuildItems();
		}
	}

	private void cancelAllRequests()
	{
		cancelTopVideosRequest();
		cancelChannelsRequest();
		cancelGroupsRequest();
		cancelGroupEntries();

		// Also removes any queued rebuild and refetch messages.
		handler.removeCallbacksAndMessages(null);
	}

	private void cancelChannelsRequest()
	{
		if (channelsRequest != null)
		{
			channelsRequest.run();
			channelsRequest = null;
		}
	}

	private void startChannelsRequest()
	{
		// When a fetch is already running or the root is not ready, this returns without queuing
		// anything, so nothing here retries until another schedule call.
		if (channelsRequest == null && activity.isRootReady())
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user != null)
			{
				// The immediate response is handled before the request is stored. When no request
				// is returned, a fifteen minute refetch is queued instead.
				handler.cancelChannelsMessage();

				LoadResult result = app.getDataProvider().getUserChannels(user, channelsListener);
				handleChannelsResponse(result.response);
				channelsRequest = result.request;

				if (channelsRequest == null)
				{
					handler.scheduleChannelsRequestDelayed();
				}
			}
		}
	}

	/**
	 * Incomplete responses are ignored and the earlier data is kept. True means a complete
	 * response with a new payload was stored and a rebuild was queued.
	 */
	boolean handleChannelsResponse(Response response)
	{
		boolean result = false;
		Response casted = Response.castTo(TLApiRequestGetUserChannels.Response.class, response);

		if (Response.isComplete(casted))
		{
			boolean changed = !Response.samePayload(channelsResult, casted);
			channelsResult = casted;

			if (changed)
			{
				channelsDirty = true;
				handler.scheduleRebuild();
				result = true;
			}
		}

		return result;
	}

	private void cancelGroupsRequest()
	{
		if (groupsRequest != null)
		{
			groupsRequest.run();
			groupsRequest = null;
		}
	}

	private void startGroupsRequest()
	{
		if (groupsRequest == null && activity.isRootReady())
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user != null)
			{
				handler.cancelGroupsMessage();

				LoadResult result = app.getDataProvider().getUserGroups(user, groupsListener);
				handleGroupsResponse(result.response);
				groupsRequest = result.request;

				// With no request in flight, the group list is taken as current, so each group's
				// channels fetch starts at once.
				if (groupsRequest == null)
				{
					startGroupEntries();
					handler.scheduleGroupsRequestDelayed();
				}
			}
		}
	}

	/**
	 * A complete response with a changed payload rebuilds groupEntries and reuses entries by group
	 * id, so their running fetches and results carry over. Example: old ids {a, b} and new ids {b,
	 * c}. b is moved over, c is created, a stays in toClear and has its fetch cancelled, and a
	 * rebuild is queued. If the ids are the same, only each entry's group is updated, and true is
	 * returned without a rebuild.
	 */
	boolean handleGroupsResponse(Response response)
	{
		boolean result = false;
		Response casted = Response.castTo(TLApiRequestGetUserGroups.Response.class, response);

		if (Response.isComplete(casted))
		{
			boolean changed = !Response.samePayload(groupsResult, casted);
			groupsResult = casted;

			if (changed)
			{
				HashMap toClear = groupEntries;
				groupEntries = new HashMap(((TLApiRequestGetUserGroups.Response)groupsResult.payload).mList.size());

				// The first result rebuilds even when empty, so that JOIN_GROUP replaces MY_GROUPS.
				boolean rebuild = toClear == null;

				for (Iterator it = ((TLApiRequestGetUserGroups.Response)groupsResult.payload).mList.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry)it.next();
					String entryId = (String)entry.getKey();

					// The loop stops at the first entry with an empty id or a null group, so later
					// entries do not enter groupEntries.
					if (CommonUtils.isEmpty(entryId))
					{
						break;
					}

					TLGroup value = (TLGroup)entry.getValue();

					if (value == null)
					{
						break;
					}

					GroupEntry groupEntry = null;

					if (toClear != null)
					{
						groupEntry = (GroupEntry)toClear.remove(entryId);
					}

					if (groupEntry == null)
					{
						groupEntry = new GroupEntry(this);
						rebuild = true;
					}

					groupEntry.group = value;
					groupEntries.put(entryId, groupEntry);
				}

				// Entries still in toClear belong to groups that are no longer listed.
				if (!CommonUtils.isEmpty(toClear))
				{
					for (GroupEntry entry : (Collection<GroupEntry>)toClear.values())
					{
						entry.cancelRequest();
					}

					rebuild = true;
				}

				if (rebuild)
				{
					groupsDirty = true;
					handler.scheduleRebuild();
				}

				result = true;
			}
		}

		return result;
	}

	private void cancelGroupEntries()
	{
		if (groupEntries != null)
		{
			for (GroupEntry entry : (Collection<GroupEntry>)groupEntries.values())
			{
				entry.cancelRequest();
			}
		}
	}

	/**
	 * Each entry's own checks decide whether a fetch starts, so calling this again does not start
	 * duplicates.
	 */
	final void startGroupEntries()
	{
		if (groupEntries != null)
		{
			for (GroupEntry entry : (Collection<GroupEntry>)groupEntries.values())
			{
				entry.startRequest();
			}
		}
	}

	/**
	 * The existing channel object is kept while its uuid matches the one in the prefs. Otherwise a
	 * channel is built from that uuid, the active user's target and the localized title. With no
	 * uuid or no active user the field becomes null, and the TOP_VIDEOS row is left out.
	 */
	private void updateTopVideosChannel()
	{
		TLChannel channel = null;
		String uuid = app.getPrefs().getTopVideosChannelUuid();

		if (!CommonUtils.isEmpty(uuid))
		{
			if (topVideosChannel != null && CommonUtils.equalsNullSafe(topVideosChannel.mBrief.mUuid, uuid))
			{
				channel = topVideosChannel;
			}
			else
			{
				TLObjectBrief user = app.getConnector().getBriefIfActive(false);

				if (user != null)
				{
					channel = new TLChannel();
					channel.mBrief.mTarget = user.mTarget;
					channel.mBrief.mUuid = uuid;
					channel.mBrief.mTitle = app.getString(R.string.stream_topvideos_title);
				}
			}
		}

		topVideosChannel = channel;
	}

	private void cancelTopVideosRequest()
	{
		if (topVideosRequest != null)
		{
			topVideosRequest.run();
			topVideosRequest = null;
		}
	}

	private void startTopVideosRequest()
	{
		if (topVideosRequest == null && activity.isRootReady())
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			// The probe runs only while my videos is off and no completion is recorded. When the
			// provider answers at once, completion becomes SUCCESS for a complete response and
			// ERROR_INTERNAL otherwise.
			if (user != null && !app.getPrefs().isShowMyVideos() && topVideosCompletion == null)
			{
				LoadResult result = app.getDataProvider().getUserVideos(user, new SideMenuDataCallback(this), false);
				topVideosRequest = result.request;

				if (topVideosRequest == null)
				{
					topVideosCompletion = handleTopVideosResponse(result.response) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
				}
			}
		}
	}

	/**
	 * Any complete response counts as success, even one with an empty list. A non-empty list turns
	 * on my videos in the prefs, which adds the OWN_VIDEOS row on rebuild and stops later probes.
	 */
	final boolean handleTopVideosResponse(Response response)
	{
		boolean result = false;
		Response casted = Response.castTo(TLApiRequestGetSceneStreamBase.Response.class, response);

		if (Response.isComplete(casted))
		{
			result = true;

			if (CommonUtils.isEmpty(((TLApiRequestGetSceneStreamBase.Response)casted.payload).mList))
			{}
			else
			{
				app.getPrefs().setShowMyVideos(true);
				handler.scheduleRebuild();
			}
		}

		return result;
	}
}
