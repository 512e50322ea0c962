/*
 * Shows a user's groups in a list, each followed by its channels or by a "no channels" message,
 * and lets the user join a group by invite code or share a group's invite code. Activation sets
 * Params and calls loadGroups, which asks the data provider for the user's groups;
 * handleGroupsResponse turns the payload into a map of GroupEntry objects, each of which loads its
 * own channels. Any change in groups or channels only schedules a rebuild through RefreshHandler,
 * so responses arriving close together lead to a single rebuildList call, which regenerates the
 * rows and then refreshes progress and the error pane. Pending requests are held as Action objects
 * whose run() cancels them, and onPause cancels all of them. Joining runs through JoinTask, which
 * reports back through onJoiningCompleted.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.MainActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.BaseFragment2;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.RelativeLayoutWithTinyProgress;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Logger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.protocol.TLApiRequestGetUserChannels;
import com.raldator.common.protocol.TLApiRequestGetUserGroups;
import com.raldator.common.protocol.TLApiRequestInviteCodeAccept;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLGroup;
import com.raldator.common.protocol.TLGroupRole;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * List fragment for one user's groups; all request and view state below belongs to the fragment
 * instance and is touched from the thread that owns refreshHandler's Looper.
 */
public class FragmentUserGroups extends BaseFragment2 {

  public FragmentUserGroups() {
    super(false);
  }//c'tor
  
  
  /**
   * Bound to the layout's error pane in onViewCreated and unbound in onDestroyView, so it is only
   * usable while the view exists.
   */
  private final ErrorPaneView errorPane = new ErrorPaneView();
  /**
   * Serves both as the list adapter and as the list's recycler listener, so recycled rows drop
   * their share-button listener.
   */
  private final ItemAdapter   itemAdapter = new ItemAdapter();
  
  
  /**
   * Row kinds; the ordinal doubles as the adapter view type, so getViewTypeCount grows with every
   * constant added here. Only CHANNEL uses the one-argument constructor, so it is the only kind
   * whose rows produce list item clicks.
   */
  enum ViewType {
    GROUP(R.layout.usergroups_item_group, false),
    GROUP_WITH_BTN(R.layout.usergroups_item_group_with_btn, false),
    CHANNEL(R.layout.usergroups_item_channel),
    MESSAGE(R.layout.usergroups_item_message, false),
    DIVIDER(R.layout.usergroups_item_delimiter_empty, false)
    ;
    
    public final int mLayoutId;
    public final boolean mClickable;
    
    ViewType(int layoutId) {
      this(layoutId, true);
    }//c'tor
    
    ViewType(int layoutId, boolean clickable) {
      mLayoutId = layoutId;
      mClickable = clickable;
    }//c'tor
    
  }//ViewType
  
  
  /**
   * One list row; group is set for group rows, channel for channel rows, and title for every row
   * except DIVIDER.
   */
  static class ListItem {
    public ViewType type;
    
    public String title;
    
    /**
     * Set on the first channel row of a group after sorting, or on the "no channel" message row,
     * to show the shadow view of that layout.
     */
    public boolean shadowVisible;
    
    public TLGroup group;
    
    public TLChannel channel;
    
    /**
     * Used by rebuildList to order the channel rows inside one group.
     */
    public static final Comparator COMPARATOR = new GroupItemComparator();
    
    
    private ListItem() {}//c'tor
    
    
    @Override
    public String toString() {
      return "{vt:" + type + ", sh:" + shadowVisible + ", t[" + title + "], g:" + CommonUtils.describe(group) + ", ch:" + CommonUtils.describe(channel) + "}";
    } 
  }//ListItem
  
  
  /**
   * Per-group state: the group, the brief that keys its channels request, the last channels
   * response and the pending request. Entries are reused across groups responses by map key, so a
   * loaded channels result survives a refresh of the group list.
   */
  static class GroupEntry {
    public TLGroup group;
    
    public TLObjectBrief brief;
    
    /**
     * Last complete channels response; stays null until one arrives and after reset().
     * channelsRequest is non-null only while a load is pending, and running it cancels the load.
     * channelsCompletion is only set when loadChannels finished without a pending request.
     */
    public Response channelsResult;
    public Action channelsRequest;
    public TLRequestCompletion channelsCompletion;
    
    /**
     * Used by rebuildList to order the groups before their rows are added.
     */
    public static final Comparator COMPARATOR = new ChannelItemComparator();
    
    
    /**
     * Bound to this entry so that an asynchronous channels response is routed to the group that
     * asked for it.
     */
    private final Sender channelsCallback = new UserGroupsChannelDataCallback(this);
    
    public final FragmentUserGroups owner;
    
    
    public GroupEntry(FragmentUserGroups fragment) {
      owner = fragment;
    }//c'tor

    
    /**
     * Cancels the pending load and forgets the result, so the next loadChannels starts from
     * nothing and any response will count as a change.
     */
    public void reset() {
      cancelAll();
      channelsResult = null;
    }//reset()

    public void cancelAll() {
      cancelChannelsRequest();
    }//cancelAll()

    /**
     * Running the Action cancels the load; the field is then cleared so loadChannels may start a
     * new one.
     */
    public void cancelChannelsRequest() {
      if (channelsRequest == null) { return; }

      channelsRequest.run();
      channelsRequest = null;
    }//cancelChannelsRequest()


    /**
     * Starts a load only when none is pending, the fragment is activated and the brief is known.
     * The provider returns any response available right away together with a request; the response
     * is applied at once, and a null request means the load already ended, so the completion is
     * SUCCESS if a result is held and ERROR_INTERNAL otherwise. Progress is refreshed even when no
     * load starts.
     */
    public void loadChannels() {
      if ((channelsRequest == null) && owner.isActivated() && (brief != null)) {
        LoadResult loadRes = owner.getApp().getDataProvider().getUserChannels(brief, channelsCallback);
        handleChannelsResponse(loadRes.response);
        channelsRequest = loadRes.request;
        if (channelsRequest == null) {
          channelsCompletion = (channelsResult == null ? TLRequestCompletion.ERROR_INTERNAL : TLRequestCompletion.SUCCESS);
        }
      }

      owner.updateProgress();
    }//loadChannels()

    /**
     * Returns true only when a complete response with a payload different from the held one
     * arrives; incomplete responses are ignored, and an identical payload is stored without
     * scheduling a rebuild.
     */
    final boolean handleChannelsResponse(Response resp) {
      Response channelsRes = Response.castTo(TLApiRequestGetUserChannels.Response.class, resp);
      if (!Response.isComplete(channelsRes)) { return false; }

      boolean update = (!Response.samePayload(channelsResult, channelsRes));
      channelsResult = channelsRes;
      if (!update) { return false; }

      owner.refreshHandler.scheduleRebuild();
      return true;
    }//handleChannelsResponse()

  }//GroupEntry


  /**
   * Uses the no-argument Handler constructor, so messages run on the Looper of the thread that
   * builds the fragment; its only purpose is to coalesce rebuilds of the list into one queued
   * message.
   */
  static class RefreshHandler extends Handler {
  
    private final FragmentUserGroups owner;
    
    
    public RefreshHandler(FragmentUserGroups owner) {
      this.owner = owner;
    }//c'tor
    
    
    @Override
    public void handleMessage(Message msg) {
      boolean handled = true;
      
      switch (msg.what) {
        case MSG_SAFE_REBUILD:
          // Rebuilding from a queued message keeps rebuildList from running inside a data
          // callback.
          owner.rebuildList();
          break;
        default:
          handled = false;
          break;
      }//switch
      
      if (!handled) {
        super.handleMessage(msg);
      }
    }//handleMessage()
    
    
    /**
     * Read by updateErrorPane so the "no group" or error pane is not shown while a rebuild that
     * may add rows is still queued.
     */
    public boolean hasPendingRebuild() {
      return hasMessages(MSG_SAFE_REBUILD);
    }//hasPendingRebuild()
    
    
    /**
     * Keeps at most one rebuild message queued; for example a groups response followed by three
     * channels responses before the queue runs yields a single rebuildList call.
     */
    public void scheduleRebuild() {
      if (hasMessages(MSG_SAFE_REBUILD)) { return; }
      
      sendEmptyMessage(MSG_SAFE_REBUILD);
    }//scheduleRebuild()
    
    /**
     * Called at the start of rebuildList so that a direct rebuild also consumes any queued one.
     */
    public void cancelRebuild() {
      removeMessages(MSG_SAFE_REBUILD);
    }//cancelRebuild()
    
    
    /**
     * Message code shared by the schedule, check and cancel methods above.
     */
    private static final int MSG_SAFE_REBUILD = 1;
    
  }//RefreshHandler
  
  
  /**
   * Holds the flat row list that rebuildList fills; the list is only replaced by rebuildList,
   * which calls notifyDataSetChanged after each rebuild.
   */
  private class ItemAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
    public final ArrayList items = new ArrayList();

    @Override
    public int getCount() {
      return items.size();
    }


    @Override
    public Object getItem(int position) {
      // Positions outside the list return null rather than throwing.
      return ((position < 0) || (position >= items.size()) ? null : (ListItem)items.get(position));
    }//getItem()


    @Override
    public long getItemId(int position) {
      // The row position serves as the id, so ids are not stable across rebuilds.
      return position;
    }//getItemId()


    @Override
    public int getItemViewType(int position) {
      ListItem item = (ListItem) items.get(position);
      // Because the view type is the ordinal, a recycled convertView always comes from a layout of
      // the same ViewType.
      return item.type.ordinal();
    }//getItemViewType()


    @Override
    public int getViewTypeCount() {
      return ViewType.values().length;
    }//getViewTypeCount()

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ListItem item = (ListItem) items.get(position);

      View v = convertView;
      if (v == null) {
        // New rows are registered with the fragment through registerView.
        v = getLayoutInflater((Bundle)null).inflate(item.type.mLayoutId, parent, false);
        registerView(v);
      }//if

      if (!item.type.mClickable) {
        // the row consumes its own clicks, so no list item click is triggered for it
        v.setClickable(true);
      }//if

      // DIVIDER rows get no title.
      if (item.type != ViewType.DIVIDER) {
        TextView textView = getItemText(v);
        textView.setText(item.title);
      }//if

      // Only layouts containing usergroups_item_btn yield a button; the tag carries the row so the
      // shared listener knows which group to share.
      View btnView = getItemButton(v);
      if (btnView != null) {
        btnView.setTag(item);
        ViewUtils.setClickListenerCompat(btnView, shareClickListener);
      }//if

      // A missing shadow view is skipped, so layouts without one are left as they are.
      View shadow = getItemShadow(v);
      if (shadow != null) {
        shadow.setVisibility((item.shadowVisible ? View.VISIBLE : View.GONE));
      }//if

      return v;
    }//getView()

    /**
     * Detaches the share listener from rows leaving the screen; getView attaches it again when the
     * row is reused.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
      View btnView = getItemButton(view);
      if (btnView != null) {
        ViewUtils.setClickListenerCompat(btnView, (View.OnClickListener)null);
      }//if
    }//onMovedToScrapHeap()

    public void clear() {
      items.clear();
    }//clear()

    /**
     * withShare selects the layout that carries the share button; the title comes from the group's
     * brief.
     */
    public void addGroup(TLGroup gi, boolean withShare) {
      ListItem item = new ListItem();
      item.type = (withShare ? ViewType.GROUP_WITH_BTN : ViewType.GROUP);
      item.title = gi.mBrief.mTitle;
      item.group = gi;

      items.add(item);
    }//addGroup()
    
  }//ItemAdapter
  
  
  /**
   * Keys for saved state, prefixed with the class name so they cannot clash with other entries in
   * the same Bundle.
   */
  private static final String KEY_PREFIX = FragmentUserGroups.class.getName() +"#";
  private static final String KEY_PARAMS = KEY_PREFIX +"params";
  private static final String KEY_HINT_JOINGROUP_SHOWN = KEY_PREFIX +"hint_joingroup_shown";
  
  
  /**
   * One listener for every share button; it finds the row through the button's tag.
   */
  private final View.OnClickListener shareClickListener = new UserGroupsTagClickListener(this);
  private final Sender groupsCallback = new UserGroupsDataCallback(this);
  
  /**
   * Null until onActivate passes a valid Params or saved state restores one; while null no data is
   * loaded and the list stays empty.
   */
  Params params;
  /**
   * True when the connector reports the logged-in user as params.user; it selects the title and
   * decides whether share buttons appear.
   */
  boolean isOwnUserMode;
  
  // data
  Action groupsRequest;
  /**
   * Last complete groups response, used to detect unchanged payloads; cleared by setParams.
   */
  private Response groupsResult;
  /**
   * Null means no outcome is known yet, which keeps the error pane hidden; SUCCESS with no rows
   * shows the "no group" message.
   */
  TLRequestCompletion groupsCompletion;
  /**
   * Group entries keyed by the key of the groups payload; set to null by setParams until the next
   * groups response arrives.
   */
  HashMap groupEntries = new HashMap();
  
  final RefreshHandler refreshHandler = new RefreshHandler(this);
  
  /**
   * Non-null while an invite code is being accepted; it hides the join and refresh menu items and
   * shows the joining progress text.
   */
  Action joinRequest;
  
  //hints
  private final BaseFragment.FragmentHintHost changeListener  = new UserGroupsJoinHintListener(this);
  private final HintHelper                    hintHelper      = new HintHelper(changeListener);
  /**
   * Saved and restored with the instance state.
   */
  boolean hintJoinGroupShown;
  
  
  /**
   * Navigation argument naming the user whose groups are shown; it travels in a Parcel and is
   * validated through LevelFilter.
   */
  public static class Params implements Parcelable, LevelFilter {
    // mandatory by Parcable
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator CREATOR = new UserGroupsParamsCreator();
    
    
    public TLObjectBrief user;
    
    
    /**
     * Builds Params for the given user without validating it; setParams checks it later.
     */
    public static Params of(TLObjectBrief user) {
      Params p = new Params();
      p.user = user;
      
      return p;
    }//of()
  
    public Params() {}//c'tor
    
    
    @Override
    public String toString() {
      return "{user:" + CommonUtils.describe(user) + "}";
    }//toString()
  
  
    @Override
    public boolean equals(Object o) {
      if (this == o) { return true; }
      if (!(o instanceof Params)) { return false; }
     
      Params p = (Params)o;
      // Two Params are equal when their users are equal, null-safely; setParams uses this to
      // ignore a repeated activation for the same user.
      return CommonUtils.equalsNullSafe(user, p.user);
    }//equals()
    
  
    /**
     * @return whether the parameters are valid
     */
    @Override
    public boolean accepts(Logger dbgLogger) {
      return acceptsAtLevel(dbgLogger, 0);
    }//accepts()
    
    
    /**
     * Valid only when the user passes the level-2 check of CommonUtils and has type USER;
     * dbgLogger, when given, only receives the reason for rejection.
     */
    @Override
    public boolean acceptsAtLevel(Logger dbgLogger, int depth) {
      // user: basic validation
      if (!CommonUtils.acceptsAtLevel((LevelFilter)user, (Logger)TLALogger.getLogger(), 2)) {
        if (dbgLogger != null) { dbgLogger.debug("FragmentUserGroups::Params::isValidWithOptions: invalid user: " + this); }
      } else if (user.mType != TLObjectType.USER) {
        if (dbgLogger != null) { dbgLogger.debug("FragmentUserGroups::Params::isValidWithOptions: not a user: " + this); }
      } else {
        return true;
      }//if
      
      return false;
    }//acceptsAtLevel()
    
  
    /**
     * Reads the single value that writeToParcel writes, using TLObjectBrief's class loader to
     * restore it.
     */
    Params(Parcel in) {
      user = (TLObjectBrief)in.readValue(TLObjectBrief.class.getClassLoader());
    }//Params()
    
  
    @Override
    public int describeContents() {
      return 0;
    }//describeContents()
  
  
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(user);
    }//writeToParcel()
    
  }//Params
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setHasOptionsMenu(true);
    setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    
    if (savedInstanceState != null) {
      params = (Params)savedInstanceState.getParcelable(KEY_PARAMS);
      hintJoinGroupShown = savedInstanceState.getBoolean(KEY_HINT_JOINGROUP_SHOWN);
    }//if
    
    updateOwnership();
    updateTitle();
    setListAdapter(itemAdapter);
  }//onCreate()


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The root view is registered with the fragment through registerView.
    return registerView(inflater.inflate(R.layout.fragment_usergroups, container, false));
  }//onCreateView()


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The retry button gets its listener once per view, not per error display.
    errorPane.attach(view.findViewById(R.id.pane_error));
    ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new UserGroupsPaneErrorClickListener(this));

    getListView().setRecyclerListener(itemAdapter);
  }//onViewCreated()


  @Override
  public void onActivate(Class resType, Object resValue) {
    super.onActivate(resType, resValue);
    if (resValue instanceof Params) {
      setParams((Params)resValue);
    }//if
    loadGroups();
    
    hintHelper.requestShow();
  }//onActivate()
  
  
  @Override
  protected void onActivated() {
    hintHelper.requestShow();
  }//onRefreshHints()
  
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putParcelable(KEY_PARAMS, params);
    outState.putBoolean(KEY_HINT_JOINGROUP_SHOWN, hintJoinGroupShown);
  }//onSaveInstanceState()
  
  
  @Override
  public void onDestroyView() {
    // Both the error pane and the recycler listener are unbound before the base class tears the
    // view down.
    errorPane.detach();

    getListView().setRecyclerListener(null);

    super.onDestroyView();
  }//onDestroyView()
  
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    
    inflater.inflate(R.menu.menu_fragment_usergroups, menu);
  }//onCreateOptionsMenu()
  
  
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
     
    boolean isJoining = (joinRequest != null);
    
    MenuItem mi = menu.findItem(R.id.menu_join_group);
    if (mi != null) {
      mi.setVisible(!isJoining);
    }//if
    
    mi = menu.findItem(R.id.menu_refresh);
    if (mi != null) {
      mi.setVisible(!isJoining);
    }//if
  }//onPrepareOptionsMenu()
  
  
  /**
   * The do-while(false) block allows an early break, and each break leaves handled true, so while
   * a hint is shown or a join is running every item is consumed. Refresh releases the provider's
   * user groups and channels before loading again.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // while a hint is shown or joining is in progress, menu items are consumed
    boolean handled = true;
    
    do {
      if (hintHelper.getCurrentHint() != null) {
        break;
      }//if
      
      boolean isJoining = (joinRequest != null);
      if (isJoining) {
        break;
      }//if
      
      switch (item.getItemId()) {
        
        case R.id.menu_refresh:
          TLALogger.debug("FragmentUserGroups::onOptionsItemSelected:: refresh");
          
          getApp().getDataProvider().releaseUserGroups();
          getApp().getDataProvider().releaseUserChannels();
          loadGroups();
          break;
          
        case R.id.menu_join_group:
          TLALogger.debug("FragmentUserGroups::onOptionsItemSelected:: join");
          startJoin(null, true);
          break;
          
        default:
          handled = false;
          break;
          
      }//switch
      
    } while (false);
    
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }//if
    
    return handled;
  }//onOptionsItemSelected()
  
  
  @Override
  public void onPause() {
    hintHelper.stop();
    cancelJoin();
    
    cancelGroupsRequest();

    // groupEntries is null between setParams and the next groups response.
    if (groupEntries != null) {
      GroupEntry ci;
      for (Object o : groupEntries.values()) {
        if ((o instanceof GroupEntry) && ((ci = (GroupEntry)o) != null)) {
          ci.cancelAll();
        }//if
      }//for
    }//if

    refreshHandler.removeCallbacksAndMessages(null);
    super.onPause();
  }//onPause()

  @Override
  protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
    boolean handled = false;
    
    if (joinRequest != null) {
      TLALogger.debug("FragmentUserGroups::handleUserGoBack: will cancel joining");
      cancelJoin();
      reloadGroups();
      refreshState();
      
      handled = true;
    }//if

    return handled;
  }//onGoBack()
  
  //
  // ListFragment overrides
  //
  
  @Override
  public void onListItemClick(AbsListView l, View v, int position, long id) {
    // Only CHANNEL rows reach this method, since the other kinds are made clickable on their own
    // and swallow the click; those rows navigate to the channel's object list.
    ListItem gi = (ListItem) itemAdapter.items.get(position);
    TLALogger.debug("FragmentUserGroups::onListItemClick: item: " + gi);

    switch (gi.type) {
      case CHANNEL:
        if (gi.channel != null) {
          MainActivity app = (MainActivity)getAppActivity();
          app.goObjectListChannelFragment(gi.channel, null);
        }//if

        break;
    }//switch

  }//onItemClick()
  
  
  //
  // Implementation methods
  //

  final RelativeLayoutWithTinyProgress getRootLayout() {
    // The root layout carries the tiny progress indicator used while rows are already visible.
    return (RelativeLayoutWithTinyProgress)findChildView(R.id.fragment_root);
  }//getRootLayout()
 
  /**
   * Chooses one progress style: joining shows the "joining" text; with no request pending
   * (hasGroupsData false) everything is hidden; with rows shown and a request pending the tiny
   * indicator runs; with no rows and a groups request pending the "loading" text shows. With no
   * rows and only channel requests pending, neither shows. For example three rows with one
   * channels request pending give the tiny indicator and no text. Every path ends by requesting
   * hints.
   */
  private void updateProgress() {
    do {
      
      boolean hasText=false, hasTiny = false;
      int textRes = 0;
      
      if (joinRequest != null) {
        hasText = true;
        textRes = R.string.progress_joining_group;
      } else if (!hasGroupsData()) {
        break;
        
      } else if (!itemAdapter.items.isEmpty()) {
        hasTiny = true;
        
      } else if (groupsRequest != null) {
        hasText = true;
        textRes = R.string.progress_loading_data;
      }//if
      
      boolean refreshHints = false;
      
      if (hasText) {
        setProgressMessage(getString(textRes), true);
      } else {
        hideProgress();
        refreshHints = true;
      }//if
      
      if (hasTiny) {
        getRootLayout().getProgress().start();
      } else {
        getRootLayout().getProgress().stop();
        refreshHints = true;
      }//if
      
      if (refreshHints) {
        hintHelper.requestShow();
      }//if
      
      return;
    } while (false);
    
    // nothing in progress
    
    hideProgress();
    getRootLayout().getProgress().stop();
    hintHelper.requestShow();
  }//updateProgress()
  
  
  /**
   * Ignores invalid Params and Params equal to the current ones. On a change it stops all loading
   * through onPause, resets every entry and drops the groups result and entries, so the rebuild
   * leaves an empty list; loading the new user's groups is left to loadGroups, which onActivate
   * calls next.
   */
  private void setParams(Params p) {
    if (!CommonUtils.acceptsAtLevel(p, TLALogger.getLogger(), 0)) {
      TLALogger.debug("FragmentUserGroups::setParams: invalid value");
      return;
    }//if
    if (CommonUtils.equalsNullSafe(params, p)) {
      TLALogger.debug("FragmentUserGroups::setParams: no change");
      return;
    }//if
    
    TLALogger.debug("FragmentUserGroups::setParams: new: " + CommonUtils.describe(p) + " was " + CommonUtils.describe(params));
  
    params = p;
    updateOwnership();

    // cancel anything already loaded or loading
    onPause();

    if (groupEntries != null) {
      GroupEntry ci;
      for (Object o : groupEntries.values()) {
        if ((o instanceof GroupEntry) && ((ci = (GroupEntry)o) != null)) {
          ci.reset();
        }//if
      }//for
    }//if

    groupsResult = null;
    groupEntries = null;
    rebuildList();

    updateTitle();
    updateErrorPane();
  }//setParams()
  
  
  private void updateOwnership() {
    // The second argument is passed as false to isLoggedInFor.
    isOwnUserMode = ((params != null) && (getApp().getConnector().isLoggedInFor(params.user, false)));
  }//updateOwnership()
  
  
  /**
   * Own mode uses the fixed title resource and another user's view uses that user's title; with no
   * params the resource id stays 0.
   */
  private void updateTitle() {
    String txt = null;
    int textRes = 0;

    if (params != null) {
      if (isOwnUserMode) {
        textRes = R.string.usergroups_title_own;
      } else {
        txt = params.user.mTitle;
      }//if
    }//if

    if (txt != null) {
      actionBar.setTitle(txt);
    } else {
      actionBar.setTitleRes(textRes);
    }//if
  }//updateTitle()
  
  
  /**
   * The pane appears only when params are set, the list is empty, nothing is joining or loading,
   * no rebuild is queued and a completion is known. A failed load shows the error style with a
   * retry button; a successful but empty load shows the plain "no group" message without a button.
   * Network errors and API or parse errors get their own messages, and any other failure falls
   * back to error_internal.
   */
  private void updateErrorPane() {
    boolean show = true;
    boolean errStyle = false;
    int errMsgRes = 0;
    int actionRes = 0;

    do {

      if (params == null) {
        show = false;
        break;
      }//if

      if (!itemAdapter.items.isEmpty()) {
        show = false;
        break;
      }//if

      if (joinRequest != null) {
        show = false;
        break;
      }//if

      if (groupsRequest != null) {
        show = false;
        break;
      }//if
      
      if (refreshHandler.hasPendingRebuild()) {
        show = false;
        break;
      }//if

      if (groupsCompletion == null) {
        show = false;
        break;
      }//if

      TLRequestCompletion completionCode = null;

      if (groupsCompletion != TLRequestCompletion.SUCCESS) {
        // general problem
        errStyle = true;
        completionCode = groupsCompletion;
        actionRes = R.string.retry;
      } else {
        // no groups found
        errStyle = false;
        errMsgRes = R.string.usergroups_no_group;
        actionRes = 0;
      }//if

      if (completionCode == TLRequestCompletion.ERROR_NETWORK) {
        errMsgRes = R.string.error_network;
      } else if ((completionCode == TLRequestCompletion.ERROR_API) || (completionCode == TLRequestCompletion.ERROR_PARSE)) {
        errMsgRes = R.string.error_service_unavailable;
      }//if
      
    } while (false);

    // update
    
    if (!show) {
      errorPane.getErrorPane().setVisibility(View.GONE);
      return;
    }//if
    
    if (errMsgRes <= 0) {
      errMsgRes = R.string.error_internal;
    }//if
  
    errorPane.getErrorTextView().setText(errMsgRes);
    errorPane.setErrorStyle(errStyle);
    Button button = errorPane.getRetryButton();
    if (actionRes > 0) {
      button.setText(actionRes);
      // The button's tag records which action the retry listener should run.
      button.setTag(R.id.click_action, actionRes);
      button.setVisibility(View.VISIBLE);
    } else {
      button.setVisibility(View.GONE);
    }//if
    
    errorPane.getErrorPane().setVisibility(View.VISIBLE);
  }//updateErrorPane()
  
  
  /**
   * Does nothing while the fragment is not activated; otherwise refreshes progress, error pane,
   * options menu and hints together.
   */
  private void refreshState() {
    if (!isActivated()) { return; }//if
    
    updateProgress();
    updateErrorPane();
    getAppActivity().supportInvalidateOptionsMenu();
    hintHelper.requestShow();
  }//refreshState()
  
  
  /**
   * These lookups return null when the row layout lacks the view, and callers that may get such
   * rows check for it.
   */
  private static TextView getItemText(View view) {
    return (TextView)view.findViewById(R.id.usergroups_item_text);
  }//getItemText()
  
  private static View getItemButton(View view) {
    return view.findViewById(R.id.usergroups_item_btn);
  }//getItemButton()
  
  private static View getItemShadow(View view) {
    return view.findViewById(R.id.usergroups_item_shadow);
  }//getItemShadow()
  
  
  /**
   * Rebuilds all rows from groupEntries: each sorted group gets its row, then its sorted channel
   * rows, or one message row when channels are not complete yet or are empty. The share button
   * needs own mode, a MASTER or OWNER role and a non-empty invite code. For example a group with
   * two channels yields three rows with the shadow on the first channel, while a group still
   * loading yields the group row plus the "no channel" row.
   */
  private void rebuildList() {
    // Cancelling first means a rebuild already queued will not repeat this work.
    refreshHandler.cancelRebuild();
    itemAdapter.clear();
    // Without params or entries the adapter is still notified, so the emptied list is shown.
    if ((params == null) || (groupEntries == null)) {
      itemAdapter.notifyDataSetChanged();
      updateProgress();
      updateErrorPane();
      return;
    }//if
    
    boolean isOwnUserMode = this.isOwnUserMode;
    
    ArrayList <GroupEntry> groupList = new ArrayList<GroupEntry>();
    groupList.addAll(groupEntries.values());
    Collections.sort(groupList, GroupEntry.COMPARATOR);
    
    ArrayList <ListItem> channelItems;
    
    for (GroupEntry ge : groupList) {
      itemAdapter.addGroup(ge.group, (isOwnUserMode && (ge.group.mRole == TLGroupRole.MASTER || ge.group.mRole == TLGroupRole.OWNER) && (!CommonUtils.isEmpty(ge.group.mInviteCode))));
      
      // An incomplete result and an empty channel map both leave channelItems null, which selects
      // the message row below.
      if (!Response.isComplete(ge.channelsResult)) {
        channelItems = null;
      } else if (((TLApiRequestGetUserChannels.Response)ge.channelsResult.payload).mList.isEmpty()) {
        // have a "no channels" message, see below
        channelItems = null;
      } else {
        TLApiRequestGetUserChannels.Response channels = (TLApiRequestGetUserChannels.Response)ge.channelsResult.payload;
        channelItems = new ArrayList<ListItem>();
        channelItems.ensureCapacity(channels.mList.size());
        
        for (TLChannel ci : (Collection<TLChannel>) channels.mList.values()) {
          ListItem item = new ListItem();
          item.type = ViewType.CHANNEL;
          item.channel = ci;
          item.title = ci.mBrief.mTitle;
          
          channelItems.add(item);
        }//for
        
        
        Collections.sort(channelItems, ListItem.COMPARATOR);
        // The list is non-empty here because the empty case was handled above, so index 0 exists.
        channelItems.get(0).shadowVisible = true;
      }//if
      
      if (CommonUtils.isEmpty(channelItems)) {
        ListItem item = new ListItem();
        item.type = ViewType.MESSAGE;
        item.title = getString(R.string.usergroups_no_channel);
        item.shadowVisible = true;
        itemAdapter.items.add(item);
      } else {
        itemAdapter.items.addAll(channelItems);
      }//if
    }//for
  
    itemAdapter.notifyDataSetChanged();
    updateProgress();
    updateErrorPane();
  }//rebuildList()


  /**
   * Returns true when the groups request or any entry's channels request is still pending, and
   * false once nothing is loading.
   */
  final boolean hasGroupsData() {
    boolean hasPendingRequest = false;
    do {

      if (groupsRequest != null) {
        hasPendingRequest = true;
        break;
      }//if

      if (groupEntries != null) {
        for (Object o : groupEntries.values()) {
          GroupEntry ci;
          if ((o instanceof GroupEntry) && ((ci = (GroupEntry) o) != null) && (ci.channelsRequest != null)) {
            hasPendingRequest = true;
            break;
          }//if
        }//for
      }//if

    } while (false);

    return hasPendingRequest;
  }//hasGroupsData()


  /**
   * Running the Action cancels the request; the field is cleared so loadGroups may start again.
   */
  private void cancelGroupsRequest() {
    if (groupsRequest == null) { return; }

    groupsRequest.run();
    groupsRequest = null;
  }//cancelGroupsRequest()


  /**
   * Same pattern as GroupEntry.loadChannels: the immediate response is applied and a null request
   * means the load already ended, in which case the completion is set and every entry starts its
   * channels load. A rebuild is scheduled even when no request starts, so the list, progress and
   * error pane always refresh.
   */
  final void loadGroups() {
    if ((groupsRequest == null) && isActivated() && (params != null)) {
      LoadResult loadRes = getApp().getDataProvider().getUserGroups(params.user, groupsCallback);
      handleGroupsResponse(loadRes.response);
      groupsRequest = loadRes.request;
      if (groupsRequest == null) {
        groupsCompletion = (!Response.isComplete(groupsResult) ? TLRequestCompletion.ERROR_INTERNAL : TLRequestCompletion.SUCCESS);
        if (groupEntries != null) {
          GroupEntry ci;
          for (Object e : groupEntries.values()) {
            if ((e instanceof GroupEntry) && ((ci = (GroupEntry)e) != null)) {
              ci.loadChannels();
            }//if
          }//for
        }//if
      }//if
    }//if

    refreshHandler.scheduleRebuild();
  }//loadGroups()


  /**
   * Merges a new groups payload into groupEntries by key: existing entries are reused with their
   * channels state, new keys get fresh entries, and entries whose key disappeared have their
   * requests cancelled. For example old keys {a, b} and new {b, c} keep b, create c and cancel a,
   * then schedule a rebuild. When the keys stay the same this method schedules no rebuild itself.
   * Returns false for incomplete or unchanged payloads.
   */
  boolean handleGroupsResponse(Response resp) {
    Response groupsRes = Response.castTo(TLApiRequestGetUserGroups.Response.class, resp);
    if (!Response.isComplete(groupsRes)) { return false; }

    boolean update = (!Response.samePayload(groupsResult, groupsRes));
    groupsResult = groupsRes;
    if (!update) { return false; }

    TLApiRequestGetUserGroups.Response groups = (TLApiRequestGetUserGroups.Response)groupsResult.payload;
    HashMap oldGroups = groupEntries;
    groupEntries = new HashMap(groups.mList.size());

    boolean changedGoups = false;
    String key;
    TLGroup group;

    GroupEntry oldEntry, newEntry;
    for (Map.Entry groupsItem : (Set<Map.Entry>) groups.mList.entrySet()) {
      key = (String)groupsItem.getKey();
      // An empty key or a null group ends the loop, so the groups after it are not added to the
      // map.
      if (CommonUtils.isEmpty(key)) { break; }
      group = (TLGroup)groupsItem.getValue();
      if (group == null) { break; }

      oldEntry = null;
      if (oldGroups != null) {
        oldEntry = (GroupEntry)oldGroups.remove(key);
      }//if

      // A reused entry keeps its channels result and any pending request, but its group and brief
      // are replaced with the new values.
      newEntry = (oldEntry == null ? new GroupEntry(this) : oldEntry);
      if (oldEntry == null) { changedGoups = true; }
      newEntry.group = group;
      newEntry.brief = newEntry.group.mBrief;

      groupEntries.put(key, newEntry);
    }//for

    if (!CommonUtils.isEmpty(oldGroups)) {
      GroupEntry ci;
      for (Object e : oldGroups.values()) {
        if ((e instanceof GroupEntry) && ((ci = (GroupEntry)e) != null)) {
          changedGoups = true;
          ci.cancelAll();
        }//if
      }//for
    }//if

    if (changedGoups) {
      refreshHandler.scheduleRebuild();
    }//if

    return true;
  }//handleGroupsResponse()
  
  
  /**
   * Running the task cancels it without notifying the fragment.
   */
  private void cancelJoin() {
    if (joinRequest == null) { return; }
    
    joinRequest.run();
    joinRequest = null;
  }//cancelJoin()
  
  
  @SuppressLint("InflateParams")   // null as parament is legal
  void startJoin(String code, boolean alwaysAskCode) {
    TLALogger.debug("FragmentUserGroups::renameChannel: inv.c[" + code +"] ask=" + alwaysAskCode);
    
    do {
      if (!isActivated()) {
        TLALogger.debug("FragmentUserGroups::doScheduleJoining: not activated");
        break;
      }//if
      
      if (params == null) {
        TLALogger.debug("FragmentUserGroups::doScheduleJoining: no parameters");
        break;
      }//if
      
      if (joinRequest != null) {
        TLALogger.debug("FragmentUserGroups::doScheduleJoining: in progress");
        break;
      }//if
      
      dismissDialog();
      
      if (CommonUtils.isEmpty(code) || alwaysAskCode) {
        Builder builder = new Builder(getActivity());
        builder.setTitle(R.string.join_group);
        builder.setMessage(R.string.enter_invitecode);
  
        // Null listeners here; the real positive listener is attached to the button after the
        // dialog is shown, so a tap does not dismiss the dialog automatically and the listener can
        // keep it open to show an error.
        builder.setPositiveButton(R.string.join, null);
        builder.setNegativeButton(R.string.cancel, null);
        
        AlertDialog dialog = builder.create();
      
        LayoutInflater layoutInflater = LayoutInflater.from(dialog.getContext());
        View contentView = layoutInflater.inflate(R.layout.dialog_invitecode_accept, null, false);
        contentView = registerView(contentView);

        dialog.setView(contentView);
        
        EditText codeField = (EditText)contentView.findViewById(R.id.invitecode);
        TextView errorView = (TextView)contentView.findViewById(R.id.error);
        codeField.setText(code);
        codeField.setSelection(codeField.length());
        codeField.addTextChangedListener(new UserGroupsInviteTextWatcher(this, dialog));
        UserGroupsJoinClickListener positiveListener = new UserGroupsJoinClickListener(this, codeField, errorView);
        codeField.setOnEditorActionListener(new UserGroupsEditorActionListener(this, positiveListener));
  
        // The positive button exists only once the dialog is shown, so a failed show ends the
        // method here.
        if (!showDialog(dialog)) { break; }
  
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Joining starts disabled for an empty code field.
        btn.setEnabled(codeField.length() > 0);

        ViewUtils.setClickListenerCompat(btn, positiveListener);
        
        break;
      }//if

      // start() returns null when the provider gives no request, which leaves joinRequest null and
      // no progress shown.
      joinRequest = new JoinTask(this, code).start();
      
      if (joinRequest == null) {
        TLALogger.debug("FragmentUserGroups::doScheduleJoining: joining failed failed");
        break;
      }//if
      
    } while (false);
    
    refreshState();
  }//startJoin()


  /**
   * Releases the provider's user groups before loading, as the refresh menu item does.
   */
  private void reloadGroups() {
    getApp().getDataProvider().releaseUserGroups();
    loadGroups();
  }//reloadGroups()


  /**
   * Success needs a SUCCESS completion, a non-null response and response code SUCCEEDED.
   * joinRequest is cleared and the dialog dismissed first, so menus and progress reset on either
   * path. Failure reloads the groups, reports the error type to analytics and shows a message;
   * success reports two analytics events and names the joined group when its title is known.
   */
  private void onJoiningCompleted(TLRequestCompletion code, TLApiRequestInviteCodeAccept.Response resp, String title, String code2) {
    TLALogger.debug("FragmentUserGroups::onJoiningCompleted: code=" + code + " resp:" + CommonUtils.describe(resp) + " inv.c[" + code2 +"]");
    TLALogger.info("FragmentUserGroups::onJoiningCompleted: code=" + code + " resp:" + resp + " inv.c[" + code2 +"]");
    
    boolean succ = ((code == TLRequestCompletion.SUCCESS) && (resp != null) && (resp.code == TLApiRequestInviteCodeAccept.Response.Code.SUCCEEDED));

    joinRequest = null;
    dismissDialog();

    if (!succ) {
      TLALogger.debug("FragmentUserGroups::onJoiningCompleted: failed code=" + code + " resp:" + CommonUtils.describe(resp) + " inv.c[" + code2 +"]");
      TLALogger.info("FragmentUserGroups::onJoiningCompleted: failed code=" + code + " resp:" + resp + " inv.c[" + code2 +"]");
      reloadGroups();
  
      int errorMessageRes = 0;
      boolean askRetry = false;
      boolean serverFeedback = false;
      String errorType = "internal error";
      
      // A missing completion code is handled as an internal error.
      if (code == null) { code = TLRequestCompletion.ERROR_INTERNAL; }
      switch (code) {
        // Reaching SUCCESS here means the request completed but the response was missing or not
        // SUCCEEDED; a present response is treated as the invite code being refused, with a retry
        // offered.
        case SUCCESS:
          if (resp == null) {
            // we don't expect this ...
          } else {
            serverFeedback = true;
            errorMessageRes = R.string.error_signup_invitecode_invalid_backend;
            askRetry = true;
          }//if
          break;
          
        case ERROR_NETWORK:
          errorMessageRes = R.string.error_network;
          askRetry = true;
          errorType = "network error";
          break;
          
        case ERROR_API:
          errorMessageRes = R.string.error_service_unavailable;
          errorType = "API error";
          break;
          
        case ERROR_PARSE:
          errorMessageRes = R.string.error_service_unavailable;
          errorType = "parse error";
          break;
          
        // Internal errors keep errorMessageRes at 0, which falls back to the generic join-failed
        // message below.
        case ERROR_INTERNAL:
        default:
          break;
      }//switch
      
      EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
      if (analytics != null) {
        EngineReportAnalytics.EventRecord event = new EngineReportAnalytics.EventRecord();
        event.event = EngineReportAnalytics.Event.INVITECODE_FAILED;
        
        event.params.put("error", errorType);
        analytics.reportRecord(event);
      }//if
      
      if (errorMessageRes <= 0) {
        errorMessageRes = R.string.error_joingroup_failed;
      }//if
  
      Builder builder = new Builder(getActivity());
      builder.setTitle(R.string.join_group);
      builder.setMessage(errorMessageRes);
      if (!askRetry) {
        builder.setPositiveButton(android.R.string.ok, null);
      } else {
        // The retry listener receives the code that was tried and whether the server rejected it.
        builder.setPositiveButton(R.string.retry, new UserGroupsJoinRetryListener(this, code2, serverFeedback));
        builder.setNegativeButton(R.string.cancel, null);
      }//if

      AlertDialog dialog = builder.create();
      showDialog(dialog);
      
    } else {
      EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
      if (analytics != null) {
        analytics.reportEvent(EngineReportAnalytics.Event.INVITECODE_ACCEPTED);
        analytics.reportEvent(EngineReportAnalytics.Event.GROUP_JOINED);
      }//if
      
      String succ_msg = null;
      // Each link in the chain is checked, so a response without an invitation, group or title
      // gets the generic success text.
      if (resp.invitation != null && resp.invitation.mGroup != null && !CommonUtils.isEmpty(resp.invitation.mGroup.mBrief.mTitle)) {
        succ_msg = getString(R.string.usergroups_success_group_fmt, resp.invitation.mGroup.mBrief.mTitle);
      }//if
    
      if (CommonUtils.isEmpty(succ_msg)) {
        succ_msg = getString(R.string.usergroups_success_generic);
      }//if
    
      Builder builder = new Builder(getActivity());
      builder.setTitle(R.string.join_group);
      builder.setMessage(succ_msg);
      builder.setPositiveButton(android.R.string.ok, null);
  
      if (!showDialog(builder.create())) {
      }//if
    }//if

    refreshState();
  }//onJoiningCompleted()
  
  
  /**
   * Shares a group's invite code; the checks match the conditions under which rebuildList shows
   * the share button, and each failed check only logs and returns. Analytics is reported only
   * after the dialog was shown.
   */
  void shareGroup(ListItem item) {
    TLALogger.debug("FragmentUserGroups::doShareGroup: item:" + item);
    
    do {
      if (item == null) {
        TLALogger.debug("FragmentUserGroups::doShareGroup: no item");
        break;
      }//if
  
      if (!isOwnUserMode) {
        // logic error
        TLALogger.debug("FragmentUserGroups::doShareGroup: not in current user mode");
        break;
      }//if
      
      if (item.group == null) {
        // internal error
        TLALogger.debug("FragmentUserGroups::doShareGroup: no group");
        break;
      }//if
      
      if (item.group.mRole != TLGroupRole.MASTER && item.group.mRole != TLGroupRole.OWNER) {
        // not our group - can we get here?
        TLALogger.debug("FragmentUserGroups::doShareGroup: neither owner nor a master: " + CommonUtils.describe(item.group));
        break;
      }//if
      
      if (CommonUtils.isEmpty(item.group.mInviteCode)) {
        // logic error: we should not show share button if no code
        TLALogger.debug("FragmentUserGroups::doShareGroup: no invite code: " + CommonUtils.describe(item.group));
        break;
      }//if

      final TLGroup group = item.group;
      
      Builder builder = new Builder(getAppActivity());
      builder.setTitle(R.string.usergroups_share_group_title);
  
      // The message is rendered as HTML, so its newlines become <br> before the bold code is
      // inserted through String.format with Locale.US.
      String msg = getString(R.string.usergroups_share_group_fmt).replace("\n", "<br>");
      String code = "<b>" + item.group.mInviteCode + "</b>";
      msg = String.format(Locale.US, msg, code);
      
      builder.setMessage(ViewUtils.fromHtmlSafe(msg));
      builder.setPositiveButton(R.string.send, new UserGroupsShareGroupListener(this, group));
  
      if (!showDialog(builder.create())) {
        TLALogger.debug("FragmentUserGroups::doShareGroup: showDialog failed");
        break;
      }//if
        
      EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
      if (analytics != null) {
        EngineReportAnalytics.EventRecord event = new EngineReportAnalytics.EventRecord();
        event.event = EngineReportAnalytics.Event.GROUP_INVITECODE_SHOWN;
        analytics.reportRecord(event);
      }//if
    
    } while (false);
  }//shareGroup()
  
  
  /**
   * One invite-code acceptance; as an Action its run() cancels without notifying the fragment.
   * finish is the single exit: it clears owner, drops queued messages and cancels the provider
   * request, then notifies the fragment only when called from its own handler.
   */
  static class JoinTask implements Action {
  
    Action joinRequest;
    /**
     * Bound to this task so that completion is delivered through its message queue.
     */
    final Handler handler = new UserGroupsJoinHandler(this);
    /**
     * Held until finish passes it to onJoiningCompleted.
     */
    TLApiRequestInviteCodeAccept.Response response;
    
    FragmentUserGroups owner;
    /**
     * Captured at construction so start() does not need the owner.
     */
    final TLAApplication app;
  
    private final String code;
  
    private final Sender joinCallback = new UserGroupsJoinAcceptCallback(this);
  
  
    public JoinTask(FragmentUserGroups owner, String code) {
      this.owner = owner;
      this.app = owner.getApp();
      
      this.code = code;
    }//c'tor
  
  
    @Override
    public void run() { finish(null, null, false); }
  
    /**
     * owner is cleared before anything else, so a second finish call finds it null and reports
     * nothing; only calls with fromOwnHandler set reach onJoiningCompleted.
     */
    final void finish(TLRequestCompletion completionCode, String title, boolean fromOwnHandler) {
      FragmentUserGroups target = (fromOwnHandler ? owner : null);

      owner = null;

      handler.removeCallbacksAndMessages(null);
      if (joinRequest != null) {
        joinRequest.run();
        joinRequest = null;
      }//if
      
      if (target != null) {
        target.onJoiningCompleted(completionCode, response, title, code);
      }//if
    }//finish()


    /**
     * Returns the task itself so the fragment stores it as joinRequest and can cancel it; returns
     * null when the provider gave no request.
     */
    public Action start() {
      joinRequest = app.getDataProvider().acceptInviteCode(code, joinCallback);
      if (joinRequest == null) { return null; }

      return this;
    }//start()
  
  }//JoinTask
  
  
}//FragmentUserGroups
