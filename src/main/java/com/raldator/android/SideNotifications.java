/*
 * Drives a side drawer list and tracks the user's channels and groups. bindItem and onItemCreated
 * act on each row by the runtime type of its id: a simple action, a common stream, a category
 * header or a channel. Channel and group responses arrive through the static entry points and are
 * compared with the last stored payload. On a change they set a dirty flag and ask RefreshHandler
 * for one coalesced refresh. Each group gets a GroupEntry that loads that group's channels and
 * reports changes back the same way, and detach cancels every request and drops queued handler
 * messages.
 */
package com.raldator.android;

import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.ParamsContentExternal;
import com.raldator.android.hints.Hint;
import com.raldator.android.views.HelperSideNotifications;
import com.raldator.common.protocol.TLApiRequestGetUserChannels;
import com.raldator.common.protocol.TLApiRequestGetUserGroups;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLGroup;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLStreamCommon;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SideNotifications extends HelperSideNotifications {
    /**
     * One handler per instance: every change path ends in requestRefresh on it, and cancelRequests
     * empties its queue.
     */
    final RefreshHandler refreshHandler = new RefreshHandler(this);
    Action groupsRequest;
    Action channelsRequest;
    private final ArrayList items = new ArrayList<>();
    private final ArrayList observers = new ArrayList<>();
    /**
     * Maps a group handle to its GroupEntry. It stays null until the first changed groups payload,
     * and handleGroups rebuilds it on each later one.
     */
    private HashMap groupEntries;
    /**
     * Last complete channels response, kept so the next one can be compared with samePayload.
     */
    private Response channelsResult;
    private Response groupsResult;
    /**
     * Set together with a refresh request whenever the matching payload changes.
     */
    private boolean channelsDirty;
    private boolean groupsDirty;
    /**
     * The callbacks are kept in fields so each stays referenced for as long as this object.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Sender channelsListener = new SideNotificationsChannelsCallback(this);

    @SuppressWarnings("FieldCanBeLocal")
    private final Sender groupsListener = new SideNotificationsGroupsCallback(this);

    // Entry points for the request callbacks.
    static boolean handleChannelsResult(SideNotifications owner, Response result) {
        // Returns true only when a complete response with a new payload was stored.
        return owner.handleChannels(result);
    }

    static boolean handleGroupsResult(SideNotifications owner, Response result) {
        return owner.handleGroups(result);
    }

    public SideNotifications(MainActivity activity) {
        super(activity);
    }

    public void refresh() {
        setDrawerEnabled(false);
    }

    private MainActivity getMainActivity() {
        return (MainActivity)activity;
    }

    /**
     * Routes a tapped item by the runtime type of its id: simple ids, streams and channels open
     * the matching MainActivity screen, and category headers have no branch, so they do nothing.
     * While the scene-sample hint can still be shown, every tap is only logged.
     */
    @Override
    protected void onItemCreated(
        int position, HelperSideNotifications.HelperSideNotificationsItem item, View view) {
        if (item.itemId != null) {
            if (app.getHintsManager().canShow(Hint.SCENE_SAMPLE)) {
                TLALogger.debug("SideMenu::onItemClicked: item=" + item.itemId + " - need to show scene sample first");
            } else if (item.itemId instanceof ItemIdSimple) {
                switch ((ItemIdSimple) item.itemId) {
                    case OWN_SCENES:
                        getMainActivity().goMyUploadsFragment((TLObjectGeneric)null, (FragmentNavigator.TransitionAnimation)null);
                        break;
                    case SETTINGS:
                        getMainActivity().goSettingsFragment((FragmentNavigator.TransitionAnimation)null);
                        break;
                    case CREATE_SCENE:
                        // The editor is started from whatever fragment is currently on top of the
                        // navigator.
                        EditSceneActivity.start(
                            this.getMainActivity().getNavigator().getCurrentFragment(), (ParamsContentExternal)null, FragmentNavigator.TransitionAnimation.NONE);
                        break;
                }
            } else if (item.itemId instanceof TLStreamCommon) {
                getMainActivity().goObjectListStreamCommonFragment(
                    (TLStreamCommon)item.itemId, FragmentNavigator.TransitionAnimation.NONE);
            } else if (item.itemId instanceof TLChannel) {
                getMainActivity().goObjectListChannelFragment((TLChannel)item.itemId, FragmentNavigator.TransitionAnimation.NONE);
            }
        }
    }

    /**
     * Fills a row from its id. Simple ids and streams get a text and icon resource pair, category
     * headers get only text, and channels get a fixed icon with their brief title. Enum values
     * with no case leave the view unchanged.
     */
    @Override
    protected void bindItem(
        int position, HelperSideNotifications.HelperSideNotificationsItem item, View view) {
        if (item.itemId != null) {
            if (item.itemId instanceof ItemIdSimple) {
                switch ((ItemIdSimple) item.itemId) {
                    case OWN_SCENES:
                        setSimpleItemText(
                            view, R.string.sidemenu_stream_own_text, R.string.sidemenu_stream_own_icon);
                        break;
                    case SETTINGS:
                        setSimpleItemText(view, R.string.sidemenu_settings_text, R.string.sidemenu_settings_icon);
                        break;
                    case CREATE_SCENE:
                        setSimpleItemText(
                            view, R.string.sidemenu_createscene_text, R.string.sidemenu_createscene_icon);
                        break;
                }
            } else if (item.itemId instanceof TLStreamCommon) {
                switch ((TLStreamCommon) item.itemId) {
                    case INTERESTING:
                        setSimpleItemText(
                            view, R.string.sidemenu_stream_interesting_text, R.string.sidemenu_stream_interesting_icon);
                        break;
                    case HOT_TODAY:
                        setSimpleItemText(
                            view, R.string.sidemenu_stream_hottoday_text, R.string.sidemenu_stream_hottoday_icon);
                        break;
                    case HOT_THIS_WEEK:
                        setSimpleItemText(
                            view, R.string.sidemenu_stream_hotthisweek_text, R.string.sidemenu_stream_hotthisweek_icon);
                        break;
                }
            } else if (item.itemId instanceof ItemIdCategory) {
                switch ((ItemIdCategory) item.itemId) {
                    case USER_CHANNELS:
                        getSimpleTextView(view).setText(R.string.sidemenu_mychannels_text);
                        break;
                    case GROUP_CHANNELS:
                        getSimpleTextView(view).setText(R.string.sidemenu_groupchannels_text);
                        break;
                }
            } else if (item.itemId instanceof TLChannel) {
                getSimpleIconView(view).setText(R.string.sidemenu_channel_icon);
                // Reads mBrief.mTitle directly, so a channel row needs a non-null brief.
                getSimpleTextView(view).setText(((TLChannel)item.itemId).mBrief.mTitle);
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    void onRefresh() {
    }

    void onAccountChange(TLAConnector.AccountChange value) {
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_side_notifications, menu);
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        super.onPrepareMenu(menu);
    }

    /**
     * Only menu_notifications is handled here, by closing the drawer; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_notifications:
                close();
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onMenuItemSelected(item);
        }

        return true;
    }

    /**
     * Requests are cancelled before the superclass detaches, so no callback or queued refresh
     * arrives after detaching.
     */
    @Override
    public void detach() {
        this.cancelRequests();
        super.detach();
    }

    private void cancelRequests() {
        this.cancelChannelsRequest();
        this.cancelGroupsRequest();
        this.cancelGroupEntries();
        // A null token removes every pending message and callback, including the delayed group and
        // channel refreshes.
        this.refreshHandler.removeCallbacksAndMessages((Object)null);
    }

    /**
     * Running the stored Action is the cancel step. The field is then cleared so that a repeated
     * call does nothing.
     */
    private void cancelChannelsRequest() {
        if (this.channelsRequest != null) {
            this.channelsRequest.run();
            this.channelsRequest = null;
        }
    }

    /**
     * Keeps only complete responses of the user-channels type. Example: if the same payload
     * arrives twice, the second is still stored, but samePayload makes isDirty false, so no
     * refresh is queued and false is returned.
     */
    private boolean handleChannels(Response result) {
        boolean result2 = false;
        Response response = Response.castTo(TLApiRequestGetUserChannels.Response.class, result);
        if (Response.isComplete(response)) {
            boolean isDirty = !Response.samePayload(this.channelsResult, response);
            this.channelsResult = response;
            if (isDirty) {
                this.channelsDirty = true;
                this.refreshHandler.requestRefresh();
                result2 = true;
            }
        }
        return result2;
    }

    private void cancelGroupsRequest() {
        if (this.groupsRequest != null) {
            this.groupsRequest.run();
            this.groupsRequest = null;
        }
    }

    /**
     * On a changed groups payload, rebuilds groupEntries keyed by handle. It returns true for any
     * changed payload, but it sets groupsDirty and requests a refresh only when an entry was added
     * or an old one dropped. For example, handles {a,b} followed by {a,b} carrying new group data
     * returns true without a refresh.
     */
    private boolean handleGroups(Response result) {
        boolean result2 = false;
        Response response = Response.castTo(TLApiRequestGetUserGroups.Response.class, result);
        if (Response.isComplete(response)) {
            boolean isDirty = !Response.samePayload(this.groupsResult, response);
            this.groupsResult = response;
            if (isDirty) {
                // Reuse entries of groups still present; the remaining old entries are cancelled below.
                HashMap oldGroups = this.groupEntries;
                // Sized from the incoming list.
                this.groupEntries = new HashMap(((TLApiRequestGetUserGroups.Response)this.groupsResult.payload).mList.size());
                boolean isDirty2 = false;
                Iterator iter = ((TLApiRequestGetUserGroups.Response)this.groupsResult.payload).mList.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<String, TLGroup> pair = (Map.Entry)iter.next();
                    String groupHandle = (String)pair.getKey();
                    if (CommonUtils.isEmpty(groupHandle)) {
                        break;
                    }
                    TLGroup newGroup = (TLGroup)pair.getValue();
                    if (newGroup == null) {
                        break;
                    }
                    GroupEntry oldEntry = null;
                    if (oldGroups != null) {
                        // Removing the handle from the old map marks it as kept; whatever is left
                        // afterwards belongs to groups that are gone.
                        oldEntry = (GroupEntry)oldGroups.remove(groupHandle);
                    }
                    GroupEntry entry = oldEntry;
                    if (entry == null) {
                        // New entries are not started here; startGroupEntries must run to load
                        // their channels.
                        entry = new GroupEntry(this);
                        isDirty2 = true;
                    }
                    // Reused entries keep their in-flight request and last result but take the
                    // latest group object.
                    entry.group = newGroup;
                    this.groupEntries.put(groupHandle, entry);
                }
                if (!CommonUtils.isEmpty(oldGroups)) {
                    Iterator oldIter = oldGroups.values().iterator();
                    while(oldIter.hasNext()) {
                        GroupEntry entry = (GroupEntry)oldIter.next();
                        // Dropped groups have any in-flight channel request cancelled.
                        entry.cancel();
                    }
                    isDirty2 = true;
                }
                if (isDirty2) {
                    this.groupsDirty = true;
                    this.refreshHandler.requestRefresh();
                }
                result2 = true;
            }
        }
        return result2;
    }

    /**
     * Cancels each entry's request but keeps the map, so startGroupEntries can restart the same
     * entries later.
     */
    private void cancelGroupEntries() {
        if (this.groupEntries != null) {
            Iterator iter = this.groupEntries.values().iterator();
            while(iter.hasNext()) {
                GroupEntry entry = (GroupEntry)iter.next();
                entry.cancel();
            }
        }
    }

    /**
     * Starts loading channels for every known group; start skips entries that already hold a
     * request.
     */
    final void startGroupEntries() {
        if (this.groupEntries != null) {
            Iterator iter = this.groupEntries.values().iterator();
            while(iter.hasNext()) {
                GroupEntry entry = (GroupEntry)iter.next();
                entry.start();
            }
        }
    }

    enum ItemIdCategory {
        USER_CHANNELS,
        GROUP_CHANNELS;
    }

    public enum ItemIdSimple {
        OWN_SCENES,
        SETTINGS,
        CREATE_SCENE;
    }
    /**
     * Per-group state: the group, its last complete channels response and its in-flight request.
     * Changes are reported through the owner's groupsDirty flag and refresh handler.
     */
    static class GroupEntry {
        public final SideNotifications owner;
        public TLGroup group;
        public Response groupResult;
        public Action request;
        private final Sender listener;

        public GroupEntry(SideNotifications owner) {
            this.listener = new SideNotificationsGroupDataCallback(this);
            this.owner = owner;
        }

        public void cancel() {
            if (this.request != null) {
                this.request.run();
                this.request = null;
            }
        }

        /**
         * Loads only when no request is pending, the activity's root is ready and the connector
         * has an active brief.
         */
        public void start() {
            if (this.request == null && this.owner.activity.isRootReady()) {
                if (this.owner.app.getConnector().getBriefIfActive(false) != null) {
                    LoadResult result = this.owner.app.getDataProvider().getUserChannels(this.group.mBrief, this.listener);
                    // The response that getUserChannels returns at once goes through handleResult,
                    // which ignores it unless it is complete. The returned request is then kept so
                    // that cancel can stop it.
                    this.handleResult(result.response);
                    this.request = result.request;
                }
            }
        }

        /**
         * Applies the owner's handleChannels rule to one group: a complete channels response with
         * a new payload marks the owner's groupsDirty and queues a refresh.
         */
        final boolean handleResult(Response result) {
            boolean isDirty = false;
            Response response = Response.castTo(TLApiRequestGetUserChannels.Response.class, result);
            if (Response.isComplete(response)) {
                boolean isDirty2 = !Response.samePayload(this.groupResult, response);
                this.groupResult = response;
                if (isDirty2) {
                    this.owner.groupsDirty = true;
                    this.owner.refreshHandler.requestRefresh();
                    isDirty = true;
                }
            }
            return isDirty;
        }
    }

    /**
     * Message codes: requestRefresh posts 1, scheduleGroupsRefresh posts 2 and
     * scheduleChannelsRefresh posts 3.
     */
    static class RefreshHandler extends Handler {
        private final SideNotifications owner;

        public RefreshHandler(SideNotifications owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message message) {
            // Codes 1 to 3 are taken here; any other code goes to the default Handler handling.
            boolean handled = true;
            switch (message.what) {
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    handled = false;
            }

            if (!handled) {
                super.handleMessage(message);
            }

        }

        public void requestRefresh() {
            // Coalesces requests: while a code-1 message is queued, further calls add nothing, so
            // many changes in one pass lead to one refresh.
            if (!this.hasMessages(1)) {
                this.sendEmptyMessage(1);
            }

        }

        // Delayed by 15 minutes.
        public void scheduleGroupsRefresh() {
            // A pending message is not replaced, so calling again does not push the delay back.
            if (!this.hasMessages(2)) {
                this.sendEmptyMessageDelayed(2, 900000L);
            }

        }

        // Delayed by 15 minutes.
        public void scheduleChannelsRefresh() {
            if (!this.hasMessages(3)) {
                this.sendEmptyMessageDelayed(3, 900000L);
            }

        }
    }
}
