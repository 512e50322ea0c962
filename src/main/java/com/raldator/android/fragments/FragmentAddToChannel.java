/*
 * Shows the user's own channels and the channels of the user's groups, each marked by whether a
 * given object is in it. The user can toggle marks and queue names of new channels, then apply
 * everything at once. On activation the fragment posts handler messages that load the user's
 * channels through channelState and load the groups. Each GroupState then fetches its channel list
 * and asks for the object's status one channel at a time, and every fresh result queues a single
 * list rebuild. The user's edits live in a serializable Choice that outranks loaded status and
 * survives recreation. The apply item compares that choice with the loaded status and passes the
 * differences to an ApplyTask, which creates the new channels, then adds or removes the object
 * channel by channel, and reports back through onApplyingCompleted.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment2;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ThingApi;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.common.protocol.TLApiRequestGetObjectChannelStatus;
import com.raldator.common.protocol.TLApiRequestGetUserChannels;
import com.raldator.common.protocol.TLApiRequestGetUserGroups;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLGroup;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Screen fragment whose loaders all write into shared fields (channelState, groupStates, choice,
 * params) that rebuildItems reads to produce the rows; the loaders never touch the adapter
 * directly.
 */
public class FragmentAddToChannel extends BaseFragment2 {
    /**
     * Turns rebuild and load requests into queued messages, so a burst of callbacks leads to one
     * rebuild and one load of each kind.
     */
    final ActionHandler actionHandler;
    /**
     * State for the user's own channels; its brief is the user's brief taken on activation, while
     * the states in groupStates use each group's brief.
     */
    final GroupState channelState;
    /**
     * Maps group uuid to GroupState; setParams sets it to null and onGroupsLoaded recreates it, so
     * every reader checks for null first.
     */
    HashMap groupStates;
    /**
     * The user's unsaved edits; never null after onCreate, and replaced with an empty one whenever
     * params change.
     */
    Choice choice;
    /**
     * Pending group-list request, or null when none is running; loadGroups won't start a second
     * one while it is set.
     */
    Action groupsRequest;
    /**
     * Bundle keys, built in the static block from the class name plus "#" and a suffix, so they
     * stay apart from keys the superclass or other fragments put in the same bundle.
     */
    private static final String KEY_PREFIX;
    private static final String KEY_CHOICE;
    private static final String KEY_PARAMS;
    /**
     * Object and source being edited; rebuildItems lists nothing while this is null, and
     * scheduleApplying simply closes the screen.
     */
    private Params params;
    /**
     * Last complete groups response, kept so that a repeat delivery with the same payload is
     * ignored.
     */
    private Response groupsResult;
    /**
     * The running ApplyTask, or null; while set, the progress shows the applying message and a
     * back press cancels instead of leaving.
     */
    private Action applyRequest;
    private final Sender groupsCallback;
    private final ErrorPaneView errorPanel;
    private final ItemAdapter itemAdapter;
    
    public FragmentAddToChannel() {
        super(false);
        this.errorPanel = new ErrorPaneView();
        this.itemAdapter = new ItemAdapter();
        this.actionHandler = new ActionHandler(this);
        this.channelState = new GroupState(this);
        this.groupStates = new HashMap();
        // Every helper and callback is created once and lives as long as the fragment; only the
        // data they hold is reset later.
        this.groupsCallback = new AddToChannelUserGroupsCallback(this);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
        this.actionBar.setTitleRes(R.string.addtochannel_title);
        // Params and choice come back from the saved bundle; params handed to onActivate can still
        // replace them later through setParams.
        if (savedInstanceState != null) {
            this.params = savedInstanceState.getParcelable(FragmentAddToChannel.KEY_PARAMS);
        }
        if (savedInstanceState != null) {
            this.choice = (Choice)savedInstanceState.getSerializable(FragmentAddToChannel.KEY_CHOICE);
        }
        // After this point choice is never null, which rebuildItems, onListItemClick and
        // scheduleApplying rely on.
        if (this.choice == null) {
            this.choice = new Choice();
        }
        this.setListAdapter(this.itemAdapter);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return this.registerView(inflater.inflate(R.layout.fragment_addtochannel, container, false));
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The error panel is bound to this view here and unbound in onDestroyView, so it must only
        // be used between these two calls.
        this.errorPanel.attach(view.findViewById(R.id.pane_error));
        ViewUtils.setClickListenerCompat(this.errorPanel.getRetryButton(), new AddToChannelErrorClickListener(this));
    }
    
    @Override
    public void onActivate(final Class cls, final Object extraData) {
        super.onActivate(cls, extraData);
        // New params go through setParams, which wipes all loaded data and choices when they
        // differ from the current params.
        if (extraData instanceof Params) {
            this.setParams((Params)extraData);
        }
        // The brief must be set before the queued load messages run, because
        // GroupState.loadChannels does nothing while its brief is null.
        this.channelState.brief = this.getApp().getConnector().getBriefIfActive(false);
        // Loads are posted as messages rather than run here, so they run after activation
        // completes and repeated requests collapse into one.
        this.actionHandler.requestLoadChannels();
        this.actionHandler.requestLoadGroups();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written on every save, so a recreated fragment restores the same object
        // and the same unsaved marks.
        outState.putParcelable(FragmentAddToChannel.KEY_PARAMS, this.params);
        outState.putSerializable(FragmentAddToChannel.KEY_CHOICE, this.choice);
    }
    
    @Override
    public void onDestroyView() {
        this.errorPanel.detach();
        super.onDestroyView();
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_addtochannel, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled starts true and only the default case clears it, so every item except apply
        // falls through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.menu_apply: {
                TLALogger.debug("FragmentAddToChannel::onOptionsItemSelected:: apply");
                this.scheduleApplying();
                break;
            }
        }
        return !handled ? super.onOptionsItemSelected(item) : handled;
    }
    
    @Override
    public void onDeactivate(final Class nextFragmentClass) {
        // Cancels the apply task, the user's channel and status requests, the groups request and
        // each group's requests; groupStates is null-checked because setParams clears it.
        this.cancelApplying();
        this.channelState.cancelAll();
        this.cancelGroupsRequest();
        if (this.groupStates != null) {
            for (final GroupState state : (Collection<GroupState>) this.groupStates.values()) {
                state.cancelAll();
            }
        }
        super.onDeactivate(nextFragmentClass);
    }
    
    @Override
    protected boolean handleGoBack(final FragmentNavigator.GoBackSource source) {
        // While applying, back cancels the task, reloads everything and keeps the screen open;
        // otherwise back is left to the caller.
        boolean handled = true;
        if (this.applyRequest != null) {
            TLALogger.debug("FragmentAddToChannel::handleUserGoBack: will cancel applying");
            this.cancelApplying();
            this.resetState(true);
        }
        else {
            handled = false;
        }
        return handled;
    }
    
    @Override
    @SuppressLint({ "InflateParams" })
    public void onListItemClick(final AbsListView parent, final View view, final int position, final long id) {
        boolean mustRebuild = false;
        boolean mustUpdate = false;
        // position indexes the adapter's list directly; category and divider rows handle their own
        // taps in getView, so only CHANNEL and ADD rows arrive here.
        final ListItem item = (ListItem)this.itemAdapter.items.get(position);
        switch (item.viewType) {
            default: {
                mustRebuild = false;
                mustUpdate = false;
                break;
            }
            // Opens a dialog asking for a new channel name; the list itself isn't touched here, so
            // neither flag is set.
            case ADD: {
                mustRebuild = false;
                mustUpdate = false;
                ViewUtils.hideKeyboard(this.getView());
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setTitle(R.string.addtochannel_addnew_dlg_title);
                builder.setMessage(R.string.addtochannel_addnew_dlg_msg);
                builder.setPositiveButton(R.string.create, null);
                builder.setNegativeButton(R.string.cancel, null);
                final AlertDialog dlg = builder.create();
                final LayoutInflater layoutInflater = LayoutInflater.from(dlg.getContext());
                final View dlgView = this.registerView(layoutInflater.inflate(R.layout.dialog_new_channel_name, null, false));
                dlg.setView(dlgView);
                final EditText paramText = (EditText)dlgView.findViewById(R.id.channel_name);
                paramText.addTextChangedListener(new ButtonEnableTextWatcher(this, dlg));
                // An AlertDialog's buttons exist only once it has been shown, so the positive
                // button (id -1) is disabled and wired only when showDialog reports success.
                if (this.showDialog(dlg)) {
                    // the create button stays disabled until a name is typed
                    dlg.getButton(-1).setEnabled(false);
                    // Setting the listener on the button itself replaces the builder's null
                    // listener, so this button no longer dismisses the dialog on its own; the
                    // listener decides what happens.
                    ViewUtils.setClickListenerCompat(dlg.getButton(-1), new AddToChannelClickListener(this, paramText));
                    break;
                }
                break;
            }
            case CHANNEL: {
                if (CommonUtils.isEmpty(item.channelUuid)) {
                    // a channel that is yet to be created: clicking drops it
                    if (!CommonUtils.isEmpty(this.choice.mNewChannelNames)) {
                        // Pending names are a set keyed by title, so one title can only appear
                        // once and a single click removes it.
                        this.choice.mNewChannelNames.remove(item.title);
                    }
                    // The set of rows changes, so a full rebuild is queued rather than a redraw.
                    mustRebuild = true;
                    break;
                }
                // A null mark means the status is still loading; such rows ignore clicks until it
                // arrives.
                if (item.checked != null) {
                    item.checked = !item.checked;
                    if (this.choice.mChannels == null) {
                        this.choice.mChannels = new HashMap();
                    }
                    // The explicit choice is stored by uuid and wins over loaded status in
                    // rebuildItems; for example, a channel whose status says the object is
                    // present, clicked once, stores false and stays unchecked across rebuilds.
                    this.choice.mChannels.put(item.channelUuid, item.checked);
                    mustUpdate = true;
                    break;
                }
                break;
            }
        }
        if (mustRebuild) {
            this.actionHandler.requestRebuild();
        }
        else if (mustUpdate) {
            // Only a mark changed on a row object already in the list, so redrawing the visible
            // rows is enough.
            this.getListView().invalidateViews();
        }
    }
    
    /**
     * Applying takes priority over loading; the loading message appears only while the list is
     * empty and the user's channels are being fetched, so group and status loads never show it.
     */
    private void updateProgress() {
        final int messageId;
        // Used as a flag: nonzero shows the progress message chosen above, zero hides progress.
        int show4Apply = 0;
        if (this.applyRequest != null) {
            messageId = R.string.progress_applying_changes;
            show4Apply = 1;
        }
        else if (this.itemAdapter.items.isEmpty() && this.channelState.channelsRequest != null) {
            messageId = R.string.progress_loading_data;
            show4Apply = 1;
        }
        else {
            messageId = 0;
        }
        if (show4Apply != 0) {
            this.setProgressMessage(this.getString(messageId), true);
        }
        else {
            this.hideProgress();
        }
    }
    
    private void setParams(final Params nuParams) {
        // Params that fail their own validity check are dropped with a log line and the current
        // params stay in place.
        if (!CommonUtils.acceptsAtLevel(nuParams, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentAddToChannel::setParams: invalid value");
        }
        else if (CommonUtils.equalsNullSafe(this.params, nuParams)) {
            TLALogger.debug("FragmentAddToChannel::setParams: no change");
        }
        else {
            TLALogger.debug("FragmentAddToChannel::setParams: new: " + CommonUtils.describe(nuParams) + " was " + CommonUtils.describe(this.params));
            this.params = nuParams;
            // Cancels every running request first, then clears loaded channel lists; groupStates
            // becomes null so the next loadGroups builds fresh states, and the rebuild empties the
            // list at once.
            this.onDeactivate(null);
            this.channelState.reset();
            if (this.groupStates != null) {
                for (final GroupState state : (Collection<GroupState>) this.groupStates.values()) {
                    state.reset();
                }
            }
            this.groupsResult = null;
            this.groupStates = null;
            this.choice = new Choice();
            this.rebuildItems();
        }
    }
    
    /**
     * The pane appears only when nothing is listed, the user's channel request has ended and
     * recorded a completion; once those channels arrive the list holds at least the heading and
     * the create row, so loaded data always hides the pane.
     */
    private void updateError() {
        boolean show = false;
        boolean about2retry = true;
        int textId = 0;
        if (this.itemAdapter.items.isEmpty()) {
            if (this.channelState.channelsRequest == null) {
                if (this.channelState.completion != null) {
                    switch (this.channelState.completion) {
                        // Any other completion, SUCCESS included, still shows the pane; its text
                        // falls back to the internal error below.
                        default: {
                            textId = 0;
                            show = true;
                            break;
                        }
                        case ERROR_NETWORK: {
                            textId = R.string.error_network;
                            show = true;
                            break;
                        }
                        case ERROR_INTERNAL: {
                            textId = R.string.error_internal;
                            show = true;
                            // The internal error is the only case that hides the retry button.
                            about2retry = false;
                            break;
                        }
                        case ERROR_API:
                        case ERROR_PARSE: {
                            textId = R.string.error_service_unavailable;
                            show = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!show) {
            // 8 is View.GONE and 0 is View.VISIBLE.
            this.errorPanel.getErrorPane().setVisibility(8);
        }
        else {
            if (textId <= 0) {
                textId = R.string.error_internal;
            }
            this.errorPanel.getErrorTextView().setText(textId);
            this.errorPanel.getErrorPane().setVisibility(0);
            this.errorPanel.getRetryButton().setVisibility(about2retry ? 0 : 8);
        }
    }
    
    /**
     * Rows of every type share these view ids; the icon and progress views are read only for
     * CHANNEL and ADD rows.
     */
    public static TextView itemText(final View view) {
        return (TextView)view.findViewById(R.id.addtochannel_item_text);
    }
    
    public static TextView itemIcon(final View view) {
        return (TextView)view.findViewById(R.id.addtochannel_item_icon);
    }
    
    public static View itemProgress(final View view) {
        return view.findViewById(R.id.addtochannel_item_progress);
    }
    
    private void rebuildItems() {
        // Drops any queued rebuild first, since this call already reflects the newest state.
        this.actionHandler.cancelRebuild();
        this.itemAdapter.clearItems();
        // Nothing is listed until both params and the user's channel list exist, so group channels
        // alone never show.
        if (this.params != null) {
            if (this.channelState.channels != null) {
                this.itemAdapter.addCategory(this.getString(R.string.addtochannel_mychannels_text));
                this.itemAdapter.addCreateItem(this.getString(R.string.addtochannel_addnew_text));
                // Pending new names and loaded user channels are merged into one list and sorted
                // together by ListItem.comparator.
                final ArrayList list = new ArrayList();
                if (!CommonUtils.isEmpty(this.choice.mNewChannelNames)) {
                    list.ensureCapacity(this.choice.mNewChannelNames.size());
                    for (final String title : (HashSet<String>) this.choice.mNewChannelNames) {
                        final ListItem item = new ListItem();
                        item.viewType = ViewType.CHANNEL;
                        item.title = title;
                        // Pending channels always show checked and carry no uuid, which is how
                        // onListItemClick recognises them.
                        item.checked = true;
                        list.add(item);
                    }
                }
                if (!CommonUtils.isEmpty(this.channelState.channels)) {
                    list.ensureCapacity(list.size() + this.channelState.channels.size());
                    for (final ChannelEntry channelInfo : (Collection<ChannelEntry>) this.channelState.channels.values()) {
                        final ListItem item = new ListItem();
                        item.viewType = ViewType.CHANNEL;
                        item.channelUuid = channelInfo.channel.mBrief.mUuid;
                        item.title = channelInfo.channel.mBrief.mTitle;
                        // Mark order: an explicit choice wins; else a complete status gives true
                        // when its found list is non-empty; else an error mark gives false; else
                        // null shows a spinner. Example: no choice and a status with one found
                        // entry gives checked; no status and no error gives a spinner.
                        Boolean userChoice = null;
                        if (this.choice.mChannels != null && (userChoice = (Boolean)this.choice.mChannels.get(channelInfo.channel.mBrief.mUuid)) != null) {
                            item.checked = userChoice;
                        }
                        else {
                            item.checked = (Response.isComplete(channelInfo.detail) ? Boolean.valueOf(!((TLApiRequestGetObjectChannelStatus.ChannelStatusResult) channelInfo.detail.payload).found.isEmpty()) : ((channelInfo.error != null) ? Boolean.FALSE : null));
                        }
                        list.add(item);
                    }
                }
                Collections.sort(list, ListItem.comparator);
                this.itemAdapter.items.addAll(list);
                // Group channels go under a second heading shown only when some group has
                // channels; each group's channels are added in full, so a channel shared by two
                // groups, or also owned by the user, is listed more than once.
                if (this.groupStates != null) {
                    final ArrayList list2 = new ArrayList();
                    for (final GroupState state : (Collection<GroupState>) this.groupStates.values()) {
                        if (!CommonUtils.isEmpty(state.channels)) {
                            list2.ensureCapacity(list2.size() + state.channels.size());
                            for (final ChannelEntry channelInfo : (Collection<ChannelEntry>) state.channels.values()) {
                                final ListItem item = new ListItem();
                                item.viewType = ViewType.CHANNEL;
                                item.channelUuid = channelInfo.channel.mBrief.mUuid;
                                item.title = channelInfo.channel.mBrief.mTitle;
                                Boolean userChoice = null;
                                if (this.choice.mChannels != null && (userChoice = (Boolean)this.choice.mChannels.get(channelInfo.channel.mBrief.mUuid)) != null) {
                                    item.checked = userChoice;
                                }
                                else {
                                    item.checked = (Response.isComplete(channelInfo.detail) ? Boolean.valueOf(!((TLApiRequestGetObjectChannelStatus.ChannelStatusResult) channelInfo.detail.payload).found.isEmpty()) : ((channelInfo.error != null) ? Boolean.FALSE : null));
                                }
                                list2.add(item);
                            }
                        }
                    }
                    if (!list2.isEmpty()) {
                        this.itemAdapter.addCategory(this.getString(R.string.addtochannel_groupchannels_text));
                        Collections.sort(list2, ListItem.comparator);
                        this.itemAdapter.items.addAll(list2);
                    }
                }
            }
        }
        // Progress and error depend on the rebuilt items, so both are updated after the adapter is
        // notified.
        this.itemAdapter.notifyDataSetChanged();
        this.updateProgress();
        this.updateError();
    }
    
    private void cancelGroupsRequest() {
        // Running a pending request's action is how every pending request is cancelled in this
        // class; the field is cleared so loadGroups may start again.
        if (this.groupsRequest != null) {
            this.groupsRequest.run();
            this.groupsRequest = null;
        }
    }
    
    private void loadGroups() {
        // Starts only when no groups request is running and the fragment is active; a queued
        // duplicate message is dropped first.
        if (this.groupsRequest == null && this.isActivated()) {
            this.actionHandler.cancelLoadGroups();
            final LoadResult result = this.getApp().getDataProvider().getUserGroups(this.channelState.brief, this.groupsCallback);
            // The data provider may answer at once from what it already holds (result.response) as
            // well as return a pending request; the immediate answer is applied right away.
            this.onGroupsLoaded(result.response);
            // no request pending: the cached groups are final, so load their channels now
            if ((this.groupsRequest = result.request) == null && this.groupStates != null) {
                for (final GroupState item : (Collection<GroupState>) this.groupStates.values()) {
                    item.loadChannels();
                }
            }
        }
    }
    
    /**
     * Ignores responses of the wrong type, incomplete ones, and ones whose payload equals the
     * last; returns true only when a new payload was applied.
     */
    boolean onGroupsLoaded(final Response response) {
        boolean handled = false;
        final Response myResp = Response.castTo(TLApiRequestGetUserGroups.Response.class, response);
        if (Response.isComplete(myResp)) {
            final boolean fresh = !Response.samePayload(this.groupsResult, myResp);
            this.groupsResult = myResp;
            if (fresh) {
                final HashMap oldMap = this.groupStates;
                this.groupStates = new HashMap(((TLApiRequestGetUserGroups.Response) this.groupsResult.payload).mList.size());
                boolean needRebuild = false;
                for (final Object element : ((TLApiRequestGetUserGroups.Response) this.groupsResult.payload).mList.entrySet()) {
                    final Map.Entry entry = (Map.Entry) element;
                    final String uuid = (String) entry.getKey();
                    // An empty key or null group ends the loop, so entries after it in iteration
                    // order are not taken.
                    if (CommonUtils.isEmpty(uuid)) {
                        break;
                    }
                    final TLGroup group = (TLGroup) entry.getValue();
                    if (group == null) {
                        break;
                    }
                    GroupState item = null;
                    // Existing states are moved over by uuid, keeping their loaded channels and
                    // statuses; example: old {A,B} and new {B,C} keeps B, creates C, and leaves A
                    // in oldMap.
                    if (oldMap != null) {
                        item = (GroupState)oldMap.remove(uuid);
                    }
                    if (item == null) {
                        item = new GroupState(this);
                        needRebuild = true;
                    }
                    item.group = group;
                    item.brief = item.group.mBrief;
                    this.groupStates.put(uuid, item);
                }
                // Whatever stays in oldMap belongs to groups no longer returned; their requests
                // are cancelled and a rebuild is queued to drop their rows.
                if (!CommonUtils.isEmpty(oldMap)) {
                    for (final GroupState item : (Collection<GroupState>) oldMap.values()) {
                        item.cancelAll();
                    }
                    needRebuild = true;
                }
                // A payload that only changes data of known groups updates item.group and
                // item.brief but queues no rebuild.
                if (needRebuild) {
                    this.actionHandler.requestRebuild();
                }
                handled = true;
            }
        }
        return handled;
    }
    
    private void cancelApplying() {
        // Runs the task's action, which cancels it without calling onApplyingCompleted.
        if (this.applyRequest != null) {
            this.applyRequest.run();
            this.applyRequest = null;
        }
    }
    
    /**
     * Checks run in order: already applying, not active, no params (which closes the screen), no
     * rows; only after all pass is the change list built.
     */
    final void scheduleApplying() {
        boolean complete = false;
        if (this.applyRequest != null) {
            TLALogger.debug("FragmentAddToChannel::doScheduleApplying: in progress");
        }
        else if (!this.isActivated()) {
            TLALogger.debug("FragmentAddToChannel::doScheduleApplying: not in activated state");
        }
        else if (this.params == null) {
            complete = true;
            TLALogger.debug("FragmentAddToChannel::doScheduleApplying: no params");
        }
        else if (this.itemAdapter.items.isEmpty()) {
            TLALogger.debug("FragmentAddToChannel::doScheduleApplying: no items");
        }
        else {
            final ArrayList newChannelNames = new ArrayList();
            final ArrayList changes = new ArrayList();
            if (!CommonUtils.isEmpty(this.choice.mNewChannelNames)) {
                // Names are copied into a new list, so later edits to choice don't change what the
                // task creates.
                newChannelNames.addAll(this.choice.mNewChannelNames);
            }
            if (!CommonUtils.isEmpty(this.choice.mChannels)) {
                changes.ensureCapacity(this.choice.mChannels.size());
                // Each explicit choice is looked up first among the user's channels (inGroup
                // false), then in each group until found (inGroup true); a uuid present in both
                // counts as the user's.
                for (final Map.Entry entry : (Set<Map.Entry>) this.choice.mChannels.entrySet()) {
                    final String uuid = (String) entry.getKey();
                    if (CommonUtils.isEmpty(uuid)) {
                        continue;
                    }
                    final Boolean checked = (Boolean) entry.getValue();
                    if (checked == null) {
                        // A null value carries no choice and is skipped.
                        continue;
                    }
                    ChannelEntry channelInfo = null;
                    boolean inGroup = false;
                    if (!CommonUtils.isEmpty(this.channelState.channels) && (channelInfo = (ChannelEntry)this.channelState.channels.get(uuid)) != null) {
                        inGroup = false;
                    }
                    else if (this.groupStates != null) {
                        for (final GroupState ginfo : (Collection<GroupState>) this.groupStates.values()) {
                            if (CommonUtils.isEmpty(ginfo.channels) || (channelInfo = (ChannelEntry)ginfo.channels.get(uuid)) == null) {
                                continue;
                            }
                            inGroup = true;
                            break;
                        }
                    }
                    if (channelInfo == null) {
                        // Choices for channels that are no longer loaded are logged and skipped.
                        TLALogger.debug("FragmentAddToChannel::doScheduleApplying: no channel with uuid[" + uuid + "]");
                    }
                    else {
                        // skip channels whose known state already matches the choice
                        if (Response.isComplete(channelInfo.detail) && !((TLApiRequestGetObjectChannelStatus.ChannelStatusResult) channelInfo.detail.payload).found.isEmpty() == checked) {
                            // A channel without a complete status is always sent, whatever the
                            // choice.
                            continue;
                        }
                        changes.add(new ApplyTask.ChannelChange(channelInfo.channel, inGroup, checked));
                    }
                }
            }
            // With nothing to send, complete is set and the screen closes as if the changes had
            // been applied.
            if (CommonUtils.isEmpty(newChannelNames) && CommonUtils.isEmpty(changes)) {
                TLALogger.debug("FragmentAddToChannel::doScheduleApplying: no change detected");
                complete = true;
            }
            else {
                // start returns null when the first request could not be created; an alert then
                // reports an internal error and the screen stays open with applyRequest null.
                this.applyRequest = new ApplyTask(this, this.channelState.brief, this.params.obj, this.params.source, newChannelNames, changes).start();
                if (this.applyRequest == null) {
                    TLALogger.debug("FragmentAddToChannel::doScheduleApplying: start failed");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle(R.string.apply);
                    builder.setMessage(R.string.error_internal);
                    builder.setPositiveButton(android.R.string.ok, null);
                    this.showDialog(builder.create());
                }
            }
        }
        // Progress reflects the new applyRequest before any navigation happens.
        this.updateProgress();
        if (complete) {
            this.getAppActivity().getNavigator().goBack(null, null, null);
        }
    }
    
    /**
     * Reloads the cached channel lists and channel contents; with fully set it also clears error
     * marks and queues reloads of the user's and groups' channels.
     */
    void resetState(final boolean fully) {
        final ThingApi tapi = this.getApp().getDataProvider();
        tapi.releaseUserChannels();
        tapi.releaseChannelObjs();
        if (fully) {
            // Clearing error marks lets loadNextDetail try again the channels whose status request
            // could not be started before.
            this.channelState.clearDetails();
            if (this.groupStates != null) {
                for (final GroupState item : (Collection<GroupState>) this.groupStates.values()) {
                    item.clearDetails();
                }
            }
            this.actionHandler.requestLoadChannels();
            this.actionHandler.requestLoadGroups();
        }
    }
    
    private void onApplyingCompleted(TLRequestCompletion completion, final String message) {
        boolean must2close = false;
        TLALogger.debug("FragmentAddToChannel::onApplyingCompleted: code=" + completion + " msg[" + message + "]");
        // applyRequest is cleared before updateProgress, so the applying message goes away in both
        // outcomes.
        this.applyRequest = null;
        this.updateProgress();
        if (completion == TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentAddToChannel::onApplyingCompleted: succeeded");
            // On success only the cached data is reloaded; the screen closes, so reloading the
            // lists here would be wasted.
            this.resetState(false);
            must2close = true;
        }
        else {
            TLALogger.debug("FragmentAddToChannel::onApplyingCompleted: failed - code=" + completion + " msg[" + message + "]");
            // A failure clears error marks and queues full reloads while choice is kept, so the
            // user's marks survive into the retry dialog.
            this.resetState(true);
            // A message from the task is shown as is; only an empty one is replaced by text for
            // the completion code, with null treated as an internal error.
            String msgText = message;
            if (CommonUtils.isEmpty(msgText)) {
                if (completion == null) {
                    completion = TLRequestCompletion.ERROR_INTERNAL;
                }
                int textId = 0;
                switch (completion) {
                    default: {
                        textId = 0;
                        break;
                    }
                    case ERROR_INTERNAL: {
                        textId = R.string.error_internal;
                        break;
                    }
                    case ERROR_NETWORK: {
                        textId = R.string.error_network;
                        break;
                    }
                    case ERROR_API:
                    case ERROR_PARSE: {
                        textId = R.string.error_service_unavailable;
                        break;
                    }
                }
                msgText = this.getString(textId);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.apply);
            builder.setMessage(msgText);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.retry, new AddToChannelRetryListener(this));
            this.showDialog(builder.create());
        }
        if (must2close) {
            this.getAppActivity().getNavigator().goBack(null, null, null);
        }
    }
    
    static {
        // KEY_PREFIX must be assigned first because both other keys are built from it.
        KEY_PREFIX = FragmentAddToChannel.class.getName() + "#";
        KEY_PARAMS = FragmentAddToChannel.KEY_PREFIX + "params";
        KEY_CHOICE = FragmentAddToChannel.KEY_PREFIX + "choice";
    }
    
    /**
     * One loaded channel plus the object's status in it: detail is the last complete status
     * response, and error marks a status request that could not be started.
     */
    static class ChannelEntry
    {
        public static final Comparator comparator;
        public TLChannel channel;
        public Response detail;
        public TLRequestCompletion error;
        
        static {
            comparator = new ChannelBriefComparator();
        }
        
        private ChannelEntry() {
        }
    }
    
    /**
     * Channels of one owner (the user or one of the user's groups) and the
     * state of the object in each of them.
     */
    static class GroupState
    {
        public final FragmentAddToChannel owner;
        public TLObjectBrief brief;
        public TLGroup group;
        public Response channelsResult;
        /**
         * channelsRequest is the pending channel-list request; completion records how the last
         * list load ended and, for the user's state, drives updateError.
         */
        public Action channelsRequest;
        public TLRequestCompletion completion;
        public HashMap channels;
        /**
         * At most one status request runs per state at a time; detailUuid names the channel it is
         * for.
         */
        public Action detailRequest;
        public String detailUuid;
        private final Sender channelsCallback;
        private final Sender detailCallback;
        
        public GroupState(final FragmentAddToChannel fragment) {
            this.channelsCallback = new ChannelsDataCallback(this);
            this.detailCallback = new ChannelStatusCallback(this);
            this.owner = fragment;
        }
        
        /**
         * Cancels requests and forgets the list, so the next load treats every channel as new and
         * keeps no statuses.
         */
        public void reset() {
            this.cancelAll();
            this.channelsResult = null;
            this.channels = null;
        }
        
        public void cancelAll() {
            this.cancelLoad();
            this.cancelRequest();
        }
        
        public void cancelRequest() {
            if (this.channelsRequest != null) {
                this.channelsRequest.run();
                this.channelsRequest = null;
            }
        }
        
        public void loadChannels() {
            // Needs no running request, an active fragment and a brief; an answer the data
            // provider already holds is applied immediately.
            if (this.channelsRequest == null && this.owner.isActivated() && this.brief != null) {
                final LoadResult result = this.owner.getApp().getDataProvider().getUserChannels(this.brief, this.channelsCallback);
                this.onChannelsLoaded(result.response);
                // With nothing pending the load is over: completion is SUCCESS when a complete
                // list has been seen and ERROR_INTERNAL otherwise, then status loading begins;
                // progress is updated in every case.
                if ((this.channelsRequest = result.request) == null) {
                    this.completion = ((this.channelsResult != null) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL);
                    this.loadNextDetail();
                }
            }
            this.owner.updateProgress();
        }
        
        public void cancelLoad() {
            if (this.detailRequest != null) {
                this.detailRequest.run();
                this.detailRequest = null;
            }
            this.detailUuid = null;
        }
        
        public void loadNextDetail() {
            // Starts at most one status request, for the first channel in map order without an
            // error mark; params are required because the status is asked for params.obj.
            if (this.detailRequest == null && this.owner.isActivated() && this.owner.params != null && !CommonUtils.isEmpty(this.channels)) {
                for (final ChannelEntry p : (Collection<ChannelEntry>) this.channels.values()) {
                    if (p.error != null) {
                        continue;
                    }
                    this.detailRequest = this.owner.getApp().getDataProvider().showObject(this.owner.params.obj.getBrief(), p.channel, this.detailCallback);
                    if (this.detailRequest != null) {
                        this.detailUuid = p.channel.mBrief.mUuid;
                        break;
                    }
                    // A channel whose request can't be created is marked ERROR_INTERNAL, so it
                    // shows unchecked, later passes skip it, and the loop goes on to the next
                    // channel.
                    p.error = TLRequestCompletion.ERROR_INTERNAL;
                }
                return;
            }
        }
        
        /**
         * Same pattern as onGroupsLoaded: wrong type, incomplete or unchanged payloads are
         * ignored, and existing entries are reused by uuid so their statuses survive.
         */
        boolean onChannelsLoaded(final Response response) {
            boolean handled = false;
            final Response myResp = Response.castTo(TLApiRequestGetUserChannels.Response.class, response);
            if (Response.isComplete(myResp)) {
                final boolean fresh = !Response.samePayload(this.channelsResult, myResp);
                this.channelsResult = myResp;
                if (fresh) {
                    final HashMap oldMap = this.channels;
                    this.channels = new HashMap(((TLApiRequestGetUserChannels.Response) this.channelsResult.payload).mList.size());
                    for (final Object element : ((TLApiRequestGetUserChannels.Response) this.channelsResult.payload).mList.entrySet()) {
                        final Map.Entry entry = (Map.Entry) element;
                        final String uuid = (String) entry.getKey();
                        // An empty key or null channel ends the loop, so entries after it in
                        // iteration order are not taken.
                        if (CommonUtils.isEmpty(uuid)) {
                            break;
                        }
                        final TLChannel channel = (TLChannel) entry.getValue();
                        if (channel == null) {
                            break;
                        }
                        ChannelEntry item = null;
                        if (oldMap != null) {
                            item = (ChannelEntry) oldMap.remove(uuid);
                        }
                        // A uuid missing from the old map is a channel seen for the first time.
                        if (item == null) {
                            item = new ChannelEntry();
                            // a newly appeared channel replaces the pending one of the same title
                            if (!CommonUtils.isEmpty(this.owner.choice.mNewChannelNames)) {
                                this.owner.choice.mNewChannelNames.remove(channel.mBrief.mTitle);
                            }
                        }
                        item.channel = channel;
                        this.channels.put(uuid, item);
                    }
                    // Channels no longer in the list drop their explicit choice; on the first load
                    // oldMap is null and nothing is removed.
                    if (!CommonUtils.isEmpty(oldMap) && !CommonUtils.isEmpty(this.owner.choice.mChannels)) {
                        for (final ChannelEntry c : (Collection<ChannelEntry>) oldMap.values()) {
                            this.owner.choice.mChannels.remove(c.channel.mBrief.mUuid);
                        }
                    }
                    // Unlike the group case, any fresh channel payload queues a rebuild.
                    this.owner.actionHandler.requestRebuild();
                    handled = true;
                }
            }
            return handled;
        }
        
        /**
         * Stores a complete status for the entry; a null entry or an incomplete or wrong-type
         * response changes nothing, and a rebuild is queued only when the payload differs.
         */
        final boolean onDetailLoaded(final ChannelEntry info, final Response response) {
            boolean handled = false;
            if (info != null) {
                final Response myResp = Response.castTo(TLApiRequestGetObjectChannelStatus.ChannelStatusResult.class, response);
                if (Response.isComplete(myResp)) {
                    final boolean fresh = !Response.samePayload(info.detail, myResp);
                    info.detail = myResp;
                    if (fresh) {
                        this.owner.actionHandler.requestRebuild();
                        handled = true;
                    }
                }
            }
            return handled;
        }
        
        /**
         * Returns the first channel in map order whose title equals the given one, or null for an
         * empty title or no channels.
         */
        public ChannelEntry findChannelByTitle(final String title) {
            ChannelEntry result = null;
            if (!CommonUtils.isEmpty(title) && !CommonUtils.isEmpty(this.channels)) {
                for (final ChannelEntry item : (Collection<ChannelEntry>) this.channels.values()) {
                    if (CommonUtils.equalsNullSafe(title, item.channel.mBrief.mTitle)) {
                        result = item;
                        break;
                    }
                }
            }
            return result;
        }
        
        /**
         * Only error marks are cleared; loaded statuses stay, so rows keep their marks during the
         * reload.
         */
        public void clearDetails() {
            if (!CommonUtils.isEmpty(this.channels)) {
                for (final ChannelEntry channelInfo : (Collection<ChannelEntry>) this.channels.values()) {
                    channelInfo.error = null;
                }
            }
        }
    }
    
    /**
     * The ordinal doubles as the adapter's view type; ADD reuses the channel row layout, and the
     * two types built with false are the non-clickable ones.
     */
    enum ViewType
    {
        CHANNEL(R.layout.addtochannel_item_channel), 
        ADD(R.layout.addtochannel_item_channel), 
        DIVIDER(R.layout.addtochannel_item_delimiter_empty, false), 
        CATEGORY(R.layout.addtochannel_item_category, false);
        
        public final int mLayoutId;
        public final boolean mClickable;
        
        private ViewType(final int layoutId) {
            this(layoutId, true);
        }
        
        private ViewType(final int layoutId, final boolean clickable) {
            this.mLayoutId = layoutId;
            this.mClickable = clickable;
        }
    }
    
    /**
     * Row model: category and create rows use only the title, and pending new channels have an
     * empty channelUuid.
     */
    static class ListItem
    {
        public static final Comparator comparator;
        public ViewType viewType;
        public String title;
        public String channelUuid;
        // null while the object's state in the channel is still unknown
        public Boolean checked;
        
        static {
            comparator = new ChannelDataComparator();
        }
        
        private ListItem() {
        }
    }
    
    private class ItemAdapter extends BaseAdapter
    {
        /**
         * Rows in display order, filled only by rebuildItems through clearItems, addCategory,
         * addCreateItem and addAll.
         */
        public final ArrayList items;
        
        public ItemAdapter() {
            this.items = new ArrayList();
        }
        
        @Override
        public int getCount() {
            return this.items.size();
        }
        
        @Override
        public Object getItem(final int position) {
            // getItem checks bounds and returns null outside them, while getItemViewType and
            // getView index directly and expect a valid position.
            return (position >= 0 && position < this.items.size()) ? this.items.get(position) : null;
        }
        
        @Override
        public long getItemId(final int position) {
            return position;
        }
        
        @Override
        public int getItemViewType(final int position) {
            // Views are recycled only among rows of the same type, so a recycled convertView
            // always has the layout of info.viewType.
            return ((ListItem) this.items.get(position)).viewType.ordinal();
        }
        
        @Override
        public int getViewTypeCount() {
            return ViewType.values().length;
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ListItem info = (ListItem) this.items.get(position);
            if (convertView == null) {
                final LayoutInflater inflater = FragmentAddToChannel.this.getLayoutInflater();
                convertView = inflater.inflate(info.viewType.mLayoutId, parent, false);
                FragmentAddToChannel.this.registerView(convertView);
            }
            // A clickable row view handles its own taps, so category and divider rows never reach
            // onListItemClick.
            if (!info.viewType.mClickable) {
                convertView.setClickable(true);
            }
            // Dividers carry no text.
            if (info.viewType != ViewType.DIVIDER) {
                final TextView textView = itemText(convertView);
                textView.setText(info.title);
            }
            final TextView icon = itemIcon(convertView);
            if (info.viewType == ViewType.CHANNEL) {
                final View progress = itemProgress(convertView);
                // A null mark shows the spinner instead of the icon; both visibilities are set
                // each time because recycled rows keep the old ones.
                if (info.checked == null) {
                    progress.setVisibility(0);
                    icon.setVisibility(8);
                }
                else {
                    progress.setVisibility(8);
                    icon.setVisibility(0);
                    // The icon is a text resource, and its colour follows the same checked or
                    // unchecked choice.
                    icon.setText(info.checked ? R.string.addtochannel_item_icon_checked : R.string.addtochannel_item_icon_unchecked);
                    icon.setTextColor(FragmentAddToChannel.this.getResources().getColor(info.checked ? R.color.addtochannel_item_icon_checked : R.color.addtochannel_item_icon_unchecked));
                }
            }
            else if (info.viewType == ViewType.ADD) {
                // The create row always uses the unchecked colour.
                icon.setText(R.string.addtochannel_item_icon_add);
                icon.setTextColor(FragmentAddToChannel.this.getResources().getColor(R.color.addtochannel_item_icon_unchecked));
            }
            return convertView;
        }
        
        public void clearItems() {
            this.items.clear();
        }
        
        public void addCategory(final String title) {
            final ListItem item = new ListItem();
            item.viewType = ViewType.CATEGORY;
            item.title = title;
            this.items.add(item);
        }
        
        public void addCreateItem(final String title) {
            final ListItem item = new ListItem();
            item.viewType = ViewType.ADD;
            item.title = title;
            this.items.add(item);
        }
    }
    
    /**
     * Saved in the instance state bundle; mNewChannelNames holds titles of channels to create and
     * mChannels maps channel uuid to the wanted mark. Both stay null until first used.
     */
    static class Choice implements Serializable
    {
        public static final long serialVersionUID = 1L;
        public HashSet mNewChannelNames;
        public HashMap mChannels;
        
        private Choice() {
        }
    }
    
    /**
     * Message 1 rebuilds the list, 2 loads the user's channels, 3 loads the user's groups.
     */
    static class ActionHandler extends Handler
    {
        private final FragmentAddToChannel owner;
        
        public ActionHandler(final FragmentAddToChannel fragment) {
            this.owner = fragment;
        }
        
        @Override
        public void handleMessage(final Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case 1: {
                    this.owner.rebuildItems();
                    break;
                }
                case 2: {
                    // Drops any load message queued meanwhile, since this run covers it.
                    this.cancelLoadChannels();
                    this.owner.channelState.loadChannels();
                    break;
                }
                case 3: {
                    this.owner.loadGroups();
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            if (!handled) {
                super.handleMessage(msg);
            }
        }
        
        /**
         * Sends a message only when none of that kind is queued, so a burst of callbacks causes a
         * single rebuild.
         */
        public void requestRebuild() {
            if (!this.hasMessages(1)) {
                this.sendEmptyMessage(1);
            }
        }
        
        public void cancelRebuild() {
            this.removeMessages(1);
        }
        
        public void requestLoadChannels() {
            if (!this.hasMessages(2)) {
                this.sendEmptyMessage(2);
            }
        }
        
        public void cancelLoadChannels() {
            this.removeMessages(2);
        }
        
        public void requestLoadGroups() {
            if (!this.hasMessages(3)) {
                this.sendEmptyMessage(3);
            }
        }
        
        public void cancelLoadGroups() {
            this.removeMessages(3);
        }
    }
    
    /**
     * What to edit: the object and its source type, handed over in onActivate and kept across
     * recreation as a Parcelable.
     */
    public static class Params implements Parcelable, LevelFilter
    {
        public static final Parcelable.Creator CREATOR;
        public TLObjectGeneric obj;
        public ObjectGenericSourceType source;
        
        public static Params create(final TLObjectGeneric obj, final ObjectGenericSourceType source) {
            final Params res = new Params();
            res.obj = obj;
            res.source = source;
            return res;
        }
        
        public Params() {
        }
        
        @Override
        public String toString() {
            return "{obj:" + CommonUtils.describe(this.obj) + ", source:" + this.source + "}";
        }
        
        @Override
        public boolean equals(final Object o) {
            // obj is compared null-safe and source by identity, which is enough for an enum.
            boolean res = true;
            if (this != o) {
                if (!(o instanceof Params)) {
                    res = false;
                }
                else {
                    final Params rhs = (Params)o;
                    if (!CommonUtils.equalsNullSafe(this.obj, rhs.obj)) {
                        res = false;
                    }
                    else if (this.source != rhs.source) {
                        res = false;
                    }
                }
            }
            return res;
        }
        
        @Override
        public boolean accepts(final Logger logger) {
            return this.acceptsAtLevel(logger, 0);
        }
        
        @Override
        public boolean acceptsAtLevel(final Logger logger, final int level) {
            // Valid when obj passes its own check and source is set; the level argument is not
            // used, and messages go to the given logger when there is one.
            boolean res = false;
            if (!CommonUtils.acceptsAtLevel((LevelFilter)this.obj, (Logger)TLALogger.getLogger(), 0)) {
                if (logger != null) {
                    logger.debug("FragmentAddToChannel::Params::isValidWithOptions: invalid obj: " + CommonUtils.describe(this));
                }
            }
            else if (this.source == null) {
                if (logger != null) {
                    logger.debug("FragmentAddToChannel::Params::isValidWithOptions: no source: " + CommonUtils.describe(this));
                }
            }
            else {
                res = true;
            }
            return res;
        }
        
        Params(final Parcel p) {
            this.obj = (TLObjectGeneric)p.readValue(TLObjectGeneric.class.getClassLoader());
            // the source is written as ordinal + 1, 0 meaning none
            final int sourceId = p.readInt();
            // Example: a source with ordinal 2 is written as 3 and read back as values()[2], while
            // 0 leaves source null; this relies on the enum order being the same when read as when
            // written.
            if (sourceId > 0) {
                this.source = ObjectGenericSourceType.values()[sourceId - 1];
            }
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Write order must match the Parcel constructor's read order: obj first, then the
            // source number.
            dest.writeValue(this.obj);
            dest.writeInt((this.source != null) ? (this.source.ordinal() + 1) : 0);
        }
        
        static {
            CREATOR = new FragmentAddToChannelParamsCreator();
        }
    }
    
    /**
     * Creates the new channels and then adds the object to or removes it from
     * the chosen channels, one request at a time.
     */
    static class ApplyTask implements Action
    {
        /**
         * Set to null by finish, which stops any later notification of the fragment.
         */
        private FragmentAddToChannel owner;
        private final TLObjectBrief brief;
        final TLAApplication app;
        final TLObjectGeneric object;
        final ObjectGenericSourceType sourceType;
        final EngineReportAnalytics analytics;
        final ArrayList newChannelNames;
        private final ArrayList changes;
        private final Sender createCallback;
        final Sender addCallback;
        private final Sender removeCallback;
        private final Handler timeoutHandler;
        /**
         * Both indexes start at -1 and point at the request last started in their list.
         */
        int channelIndex;
        private int changeIndex;
        Action currentRequest;
        TLChannel currentChannel;
        boolean currentInGroup;
        
        public ApplyTask(final FragmentAddToChannel fragment, final TLObjectBrief brief, final TLObjectGeneric obj, final ObjectGenericSourceType source, final ArrayList newChannelNames, final ArrayList changes) {
            this.createCallback = new CreateChannelCallback(this);
            this.addCallback = new AddObjectToChannelCallback(this);
            this.removeCallback = new RemoveObjectFromChannelCallback(this);
            this.timeoutHandler = new TaskApplyHandler(this);
            this.channelIndex = -1;
            this.changeIndex = -1;
            this.owner = fragment;
            this.app = this.owner.getApp();
            this.analytics = this.app.getEngineReportAnalytics();
            this.brief = brief;
            this.object = obj;
            this.sourceType = source;
            // Null lists become empty ones, so startNext can use their sizes without checks.
            this.newChannelNames = ((newChannelNames == null) ? new ArrayList() : newChannelNames);
            this.changes = ((changes == null) ? new ArrayList() : changes);
        }
        
        @Override
        public void run() {
            // Cancelling through run stops the work without notifying the fragment.
            this.finish(null, null, false);
        }
        
        final void finish(final TLRequestCompletion status, final String message, final boolean notify) {
            // The owner is cleared first, so only the first finish can reach the fragment; pending
            // timeout messages and the current request are cancelled before it is notified.
            final FragmentAddToChannel finishOwner = notify ? this.owner : null;
            this.owner = null;
            this.timeoutHandler.removeCallbacksAndMessages(null);
            if (this.currentRequest != null) {
                this.currentRequest.run();
                this.currentRequest = null;
            }
            if (finishOwner != null) {
                finishOwner.onApplyingCompleted(status, message);
            }
        }
        
        public Action start() {
            // Returns null when the first request couldn't be created, or when both lists are
            // empty, which scheduleApplying treats as a failed start.
            this.startNext(false);
            return (this.currentRequest == null) ? null : this;
        }
        
        final void startNext(final boolean afterError) {
            TLRequestCompletion nuStatus = null;
            // All new channels are created before any add or remove. Example: names ["a","b"] and
            // one change run create a, create b, then the change, then SUCCESS.
            if (this.channelIndex < this.newChannelNames.size() - 1) {
                ++this.channelIndex;
                this.currentRequest = this.app.getDataProvider().postObjectWithName(this.brief, (String)this.newChannelNames.get(this.channelIndex), this.createCallback);
                if (this.currentRequest == null) {
                    nuStatus = TLRequestCompletion.ERROR_INTERNAL;
                    TLALogger.debug("FragmentAddToChannel::doStartNext: createUserChannel failed ch[" + (String)this.newChannelNames.get(this.channelIndex) + "]");
                }
            }
            else if (this.changeIndex < this.changes.size() - 1) {
                ++this.changeIndex;
                final ChannelChange cm = (ChannelChange)this.changes.get(this.changeIndex);
                if (cm.add) {
                    this.currentRequest = this.app.getDataProvider().postObject(this.object.getBrief(), cm.channel, this.addCallback);
                    if (this.currentRequest == null) {
                        nuStatus = TLRequestCompletion.ERROR_INTERNAL;
                        TLALogger.debug("FragmentAddToChannel::doStartNext: addObjectGenericToChannel failed ch: " + CommonUtils.describe(cm.channel));
                    }
                    else {
                        this.currentChannel = cm.channel;
                        this.currentInGroup = cm.inGroup;
                    }
                }
                else {
                    this.currentRequest = this.app.getDataProvider().postObjectToChannel(this.object.getBrief(), cm.channel, this.removeCallback);
                    if (this.currentRequest == null) {
                        nuStatus = TLRequestCompletion.ERROR_INTERNAL;
                        TLALogger.debug("FragmentAddToChannel::doStartNext: removeObjectGenericFromChannel failed ch: " + CommonUtils.describe(cm.channel));
                    }
                    else {
                        this.currentChannel = cm.channel;
                        this.currentInGroup = cm.inGroup;
                    }
                }
            }
            else {
                nuStatus = TLRequestCompletion.SUCCESS;
            }
            // nothing started: report the outcome after a short delay
            if (this.currentRequest == null && afterError) {
                this.timeoutHandler.removeMessages(1);
                // The status ordinal travels in arg1 with a 1000 ms delay; this happens only when
                // afterError is set, since on the first call start reports the failure instead.
                this.timeoutHandler.sendMessageDelayed(this.timeoutHandler.obtainMessage(1, nuStatus.ordinal(), 0, null), 1000L);
            }
        }
        
        /**
         * add true adds the object through postObject and false removes it through
         * postObjectToChannel; inGroup tells whether the channel was found among a group's
         * channels.
         */
        public static class ChannelChange
        {
            public final TLChannel channel;
            public final boolean inGroup;
            public final boolean add;
            
            public ChannelChange(final TLChannel ch, final boolean inGroup, final boolean add) {
                this.channel = ch;
                this.inGroup = inGroup;
                this.add = add;
            }
        }
    }
}
