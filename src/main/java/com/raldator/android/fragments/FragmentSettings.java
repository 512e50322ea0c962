/*
 * Builds the main settings list and handles taps on its rows: it opens sub-screens, clears search
 * history, opens the store page or gathers feedback logs for an email. Activation registers an
 * account listener and starts the profile and avatar loads. Deactivation removes the listener, and
 * stopAllTasks cancels the pending Actions. The loads are chained: a completed user response whose
 * payload differs from the last one triggers scheduleAvatarLoad, and a newly arrived bitmap
 * rebinds the profile row through refreshProfileView. prepareDataRequest, profileRequest and
 * avatarRequest each hold the cancel Action of one task and are set to null when its callback runs
 * or when it is cancelled.
 */
package com.raldator.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.raldator.android.R;
import com.raldator.android.SceneSearchRecentSuggestionProvider;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.login.HelperFeedbackEmail;
import com.raldator.android.views.CircleImageHelper;
import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.protocol.TLVideoQuality;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

public class FragmentSettings extends FragmentSettingsBase {
	//region Variables
	enum Item {PROFILE, GROUPS, CLEAR_SEARCH_SUGGESTIONS, UPLOAD_ON_WIFI, VIDEO_QUALITY, RATE_APP, CONTACT_US, ABOUT, LOGOUT, BETA_SETTINGS}
	
	/**
	 * Holds the debug-menu preference as it was at the last rebuildItems, so onActivate can tell
	 * whether the list needs rebuilding to add or drop the BETA_SETTINGS row.
	 */
	private boolean betaEnabled;
	
	private final HintHelper hintController;
	/**
	 * Added in onActivate and removed in onDeactivate, so account changes reach this fragment only
	 * while it is active.
	 */
	private final TLAConnector.AccountListener connectionListener = new AccountChangeListener(this);
		
	//endregion
	//region Constructor
	public FragmentSettings() {
		// hintListener is declared further down, but every field initializer runs before this
		// constructor body, so it is already set here.
		hintController = new HintHelper(hintListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setSticky(true);
		setSideMenuItemId(SideMenu.ItemIdSimple.SETTINGS);

		actionBar.setTitleRes(R.string.settings_screen_title);

		// Builds the rows once on create; later activations rebuild them only when the debug-menu
		// preference has changed.
		rebuildItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return registerView(inflater.inflate(R.layout.fragment_settings, container, false));
	}

	@Override
	public void onActivate(Class oldFragmentClass, Object oldParams) {
		super.onActivate(oldFragmentClass, oldParams);

		getApp().getConnector().addListener(connectionListener);

		scheduleProfileLoad();
		// Called directly as well, because onUserLoaded schedules the avatar only when the user
		// payload changes. After stopAllTasks has cancelled avatarRequest, this call restarts the
		// bitmap load for the unchanged URL.
		scheduleAvatarLoad();
		
		// Example: betaEnabled was stored as false and the debug menu has since been turned on, so
		// the values differ and the rebuild adds the beta row.
		if(  getApp().getPrefs().isShowDebugMenu() != betaEnabled ) {
			rebuildItems();
		}
		
		// Rebinds the visible rows so values changed on the sub-screens, such as upload network or
		// video quality, show on return.
		getListView().invalidateViews();
		hintController.requestShow();
	}

	@Override
	protected void onActivated() {
		hintController.requestShow();
	}

	@Override
	public void onDeactivate(Class newFragmentClass) {

		// Removed before super.onDeactivate, which keeps the listener pairing symmetric with
		// onActivate.
		getApp().getConnector().removeListener(connectionListener);

		super.onDeactivate(newFragmentClass);
	}

	@Override
	protected void stopAllTasks() {

		// Running a pending Action cancels it. prepareDataRequest is then cleared, so a later
		// contactUs() starts collecting the data again.
		hintController.stop();
		cancelAvatarRequest();
		cancelProfileRequest();

		if( prepareDataRequest != null ) {
			prepareDataRequest.run();
			prepareDataRequest = null;
		}

		super.stopAllTasks();
	}
	//endregion
	//region View callbacks
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// position indexes itemAdapter.items directly. Divider rows carry null data and fail the
		// instanceof check, and PROFILE and LOGOUT have no case here, so taps on those rows do
		// nothing.
		ItemEntry ent = itemAdapter.items.get(position);
		if( ent.data instanceof Item ) {
			Item item = (Item)ent.data;
			TLALogger.debug("FragmentSettings::onListItemClick:: item=" + item);
			switch( item ) {
				case GROUPS:
					getAppActivity().getNavigator().go(FragmentUserGroups.class, 0,
									   FragmentUserGroups.Params.of( getApp().getConnector().getBriefIfActive( false ) ), null);
					break;
				    
				case RATE_APP:
					try {
						// If no activity can handle the market URI, startActivity throws and the
						// catch only logs it, so the analytics event is reported only after the
						// store page was actually launched.
						Uri uri = Uri.parse("market://details?id=" + getApp().getPackageName());
						startActivity(new Intent(Intent.ACTION_VIEW, uri));

						EngineReportAnalytics analytics = getApp().getEngineReportAnalytics();
						if( analytics != null ) {
							EngineReportAnalytics.EventRecord eventRecord = new EngineReportAnalytics.EventRecord();
							eventRecord.event = EngineReportAnalytics.Event.APP_RATE_CLICKED;
							eventRecord.params.put("total upld count", getApp().getCounters().getCntUploaded());
							analytics.reportRecord(eventRecord);
						}
					} catch(Throwable cause) {
						TLALogger.error("FragmentSettings::onListItemClick:: rate app - failed", cause);
					}
					break;
				case CONTACT_US:
					contactUs();
					break;
				case CLEAR_SEARCH_SUGGESTIONS:
					// Clears the stored recent-search history and then confirms with a short
					// toast.
					SceneSearchRecentSuggestionProvider.getSuggestions(getAppContext()).clearHistory();
					Toast.makeText(getAppContext(),
								   getString(R.string.settings_item_clear_search_suggestions_done), Toast.LENGTH_SHORT).show();
					break;
				case UPLOAD_ON_WIFI:
					getAppActivity().getNavigator().go(FragmentSettingsUploadOnWiFi.class, 0, null, null);
					break;
				case VIDEO_QUALITY:
					getAppActivity().getNavigator().go(FragmentSettingsVideoQuality.class, 0, null, null);
					break;
				case ABOUT:
					getAppActivity().getNavigator().go(FragmentAbout.class, 0, null, null);
					break;
				case BETA_SETTINGS:
					((TLActivityBase)getAppActivity()).showDebugMenu(FragmentDebugMenu.Mode.BETA);
					break;
			}
		}
	}

	//endregion
	//region Item adapter
	protected void rebuildItems() {
		itemAdapter.clearItems();
		itemAdapter.addDivider();
		// The profile row uses the avatar layout only when the preference asks for it.
		// bindProfileItem copes with a row where the avatar view is not found.
		itemAdapter.addItem(getApp().getPrefs().isSettingsShowAvatar() ? ViewType.PROFILE : ViewType.SIMPLE, Item.PROFILE);
		
		itemAdapter.addDivider();
		
		itemAdapter.addItem(ViewType.SIMPLE, Item.CLEAR_SEARCH_SUGGESTIONS);
		itemAdapter.addItem(ViewType.PROP, Item.UPLOAD_ON_WIFI);
		// JELLY_BEAN_MR2 is API level 18, so the video quality row is left out on older devices.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			itemAdapter.addItem(ViewType.PROP, Item.VIDEO_QUALITY);
		}
		
		itemAdapter.addDivider();

		itemAdapter.addItem(ViewType.SIMPLE, Item.RATE_APP);
		itemAdapter.addItem(ViewType.SIMPLE, Item.CONTACT_US);
		
		itemAdapter.addItem(ViewType.SIMPLE, Item.ABOUT);
		
		// Updated here on every rebuild so the check in onActivate compares against the list that
		// is actually shown.
		this.betaEnabled = getApp().getPrefs().isShowDebugMenu();
		if( betaEnabled ) {
			itemAdapter.addDivider();
			itemAdapter.addItem(ViewType.SIMPLE, Item.BETA_SETTINGS);
		}
		
		itemAdapter.addDivider();
		
		itemAdapter.addItem(ViewType.LOGOUT, Item.LOGOUT);
		itemAdapter.addDivider();
		
		// Tells the ListView that the rows were replaced, so it re-queries the count and rebinds
		// them.
		itemAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void bindItemView(int position, ItemEntry ent, View v) {
		// The cast relies on getView skipping SECTION_DIVIDER rows, which are the only entries
		// with non-Item (null) data.
		Item item = (Item)ent.data;
		switch( item ) {
			case PROFILE:
				bindProfileItem(v);
				break;
			case GROUPS:
				titleView(v).setText(R.string.settings_item_groups);
				break;
			    
			case CLEAR_SEARCH_SUGGESTIONS:
				titleView(v).setText(R.string.settings_item_clear_search_suggestions);
				break;
			case UPLOAD_ON_WIFI:
				titleView(v).setText(R.string.settings_upload_network_title);
				rightValueView( v ).setText(
						getString( getApp().getPrefs().isUploadOnWifi() ? R.string.settings_upload_network_wifi : R.string.settings_upload_network_any ) );
				break;
			case VIDEO_QUALITY:
				titleView(v).setText(R.string.settings_videoquality_title);
				rightValueView(v).setText( getString(
						getApp().getPrefs().getVideoQualityOrDefault() == TLVideoQuality.LOW ? R.string.settings_videoquality_faster : R.string.settings_videoquality_higher ) );
				break;
			case RATE_APP:
				titleView(v).setText(R.string.settings_item_rate_app);
				break;
			case CONTACT_US:
				titleView(v).setText(R.string.settings_item_contact_us);
				break;
			case ABOUT:
				titleView(v).setText(R.string.settings_item_about);
				break;
			case LOGOUT:
				// The logout row is handled by its own button, not by onListItemClick.
				ViewUtils.setClickListenerCompat(buttonView(v), new LogoutClickListener2(this));
				break;
			case BETA_SETTINGS:
				titleView(v).setText( "Beta settings" );
				break;
		}
	}

	/**
	 * Shows the "preparing data" message while a feedback collection is pending. Otherwise it
	 * hides the progress and asks the hint helper to show again.
	 */
	final void updateProgress() {
		int request = 0, operation = 0;
		boolean pending = false;

		if( prepareDataRequest == null ) {
			request = 0;
			operation = 0;
			pending = false;
		} else {
			operation = 1;
			request = R.string.progress_preparing_data;
			pending = true;
		}

		if( operation != 0 ) {
			setProgressMessage(getString(request), pending);
		} else {
			hideProgress();
			hintController.requestShow();
		}
	}

	//endregion
	//region Action handlers
	@Nullable Action prepareDataRequest;

	/**
	 * Receives the end of feedback-log collection started by contactUs.
	 */
	private static class ContactUsCallback extends CallbackBase<FragmentSettings>
			implements HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback {
		public ContactUsCallback(FragmentSettings owner) {
			super(owner);
		}

		/** The collection has ended: its result goes to safeHandleCallback as the payload. */
		@Override
		public void onCompleted( boolean succ, HelperFeedbackEmail.FeedbackLogs result ) {
			send( null, new Response( null, result ) );
		}

		@Override
		protected void safeHandleCallback( FragmentSettings owner, Response future ) {
			TLALogger.debug( "FragmentSettings::ContactUsCallback::safeHandleCallback: f=" + future );

			// prepareDataRequest is cleared before updateProgress so the progress message is
			// hidden, and a later tap on Contact Us can start a new collection.
			owner.prepareDataRequest = null;
			owner.updateProgress();
			HelperFeedbackEmail.send(owner.getAppActivity(), (HelperFeedbackEmail.FeedbackLogs)future.payload);
		}
	}

	/**
	 * Repeated taps are ignored while a collection is pending. start returns the cancel Action of
	 * the running task, or null, in which case the email is sent at once with whatever result the
	 * task holds.
	 */
	private void contactUs() {
		TLALogger.debug( "FragmentSettings::doContactUs: " );

		if( prepareDataRequest != null ) {
			TLALogger.debug( "FragmentSettings::doContactUs: saving logs is in progress" );
			return;
		}

		HelperFeedbackEmail.FeedbackDataTask dataTask = new HelperFeedbackEmail.FeedbackDataTask(
				new ContactUsCallback(this), getApp());
		prepareDataRequest = dataTask.start(null);

		// Runs before the null check so the progress message matches whether a task is now
		// pending.
		updateProgress();
		if( prepareDataRequest != null ) {
			TLALogger.debug( "FragmentSettings::doContactUs: started prepading data" );
		} else {
			TLALogger.debug( "FragmentSettings::doContactUs: prepading data failed" );

			HelperFeedbackEmail.send(getAppActivity(), dataTask.getResult());
		}
	}

	//endregion
	//region Account listener
	private static class AccountChangeListener extends CallbackBase<FragmentSettings>
			implements TLAConnector.AccountListener {
		public AccountChangeListener(FragmentSettings settings) {
			super(settings);
		}

		@Override
		protected void safeHandleCallback( FragmentSettings owner, Response future ) {
		}

		@Override
		public void onAccountChanged( TLAConnector.AccountChange change ) {
			// The owner may be gone, in which case the change is ignored.
			FragmentSettings settings = getOwner();
			if( settings != null ) {
				// The title is rebound at once from the new brief. scheduleProfileLoad then drops
				// the old user data if the brief changed and loads the new profile.
				settings.refreshProfileView();
				settings.scheduleProfileLoad();
			}
		}
	}
	//endregion
	//region Hint
	private final BaseFragment.FragmentHintHost hintListener = new SettingsHintRule(this);
	//endregion
	//region Profile
	private TLObjectBrief profileBrief;
	Action profileRequest;
	/**
	 * The last complete TLUser response; its payload drives the choice of avatar URL.
	 */
	private Response userFuture;

	/**
	 * Rebinds only when the profile row is currently on screen; findItemView returns null
	 * otherwise.
	 */
	final void refreshProfileView() {
		if( isActivated() ) {
			View v = findItemView( Item.PROFILE );
			if( v != null )
				bindProfileItem( v );
		}
	}

	private void bindProfileItem( @Nullable View v ) {
		if( v != null ) {
			TLObjectBrief object = getApp().getConnector().getBriefIfActive( false );

			titleView( v ).setText( object != null ? object.mTitle : null );

			View avatarView = v.findViewById( R.id.settings_item_avatar );
			if( avatarView != null ) {
				// The helper is looked up in the view's tag. When none is found, one is created,
				// attached and given the default avatar bitmap.
				CircleImageHelper avatar = (CircleImageHelper)avatarView.getTag();
				if( avatar == null ) {
					avatar = new CircleImageHelper();
					avatar.attach( avatarView );
					avatar.setBitmap( ((TLActivityBase)getAppActivity()).getImageAvatarDefault() );
				}

				avatar.setDiameter( getResources().getDimensionPixelSize( R.dimen.sceneitem_complex_avatar_size ) );
				// Until a complete bitmap response is held, the override is null and the default
				// avatar shows.
				avatar.setOverrideBitmap( Response.isComplete( avatarFuture ) ? (Bitmap)avatarFuture.payload : null );
			}
		}
	}

	private void cancelProfileRequest() {
		if( profileRequest != null ) {
			profileRequest.run();
			profileRequest = null;
		}
	}

	/**
	 * Example: after switching from account A to account B, the briefs differ, so userFuture is
	 * dropped, A's request is cancelled and a load for B starts. A response that is already
	 * available in r.response is applied first, and r.request is kept so the load can be
	 * cancelled.
	 */
	private void scheduleProfileLoad() {
		if( isActivated() ) {
			TLObjectBrief userBrief = getApp().getConnector().getBriefIfActive( false );
			if( !CommonUtils.equalsNullSafe( profileBrief, userBrief ) ) {
				this.profileBrief = userBrief;
				this.userFuture = null;
				cancelProfileRequest();
			}

			if( profileRequest == null) {
				if( userBrief == null ) {
					TLALogger.debug( "FragmentSettings::scheduleGettingProfile: no user!" );
				} else {
					LoadResult r = getApp().getDataProvider().getUserProfile(userBrief, true, new ProfileCompletion(this));
					onUserLoaded( r.response );
					profileRequest = r.request;
				}
			}
		}
	}

	private static class ProfileCompletion extends CallbackBase<FragmentSettings> {
		public ProfileCompletion( FragmentSettings settings ) {
			super( settings );
		}

		@Override
		protected void safeHandleCallback( FragmentSettings owner, Response future ) {
			// Cleared before onUserLoaded, so a reload scheduled from there is not blocked by a
			// stale request.
			owner.profileRequest = null;
			owner.onUserLoaded( future );
		}
	}

	/**
	 * Only complete responses that cast to TLUser are used. The avatar is rescheduled only when
	 * the payload differs from the stored one, which avoids refetching an unchanged user's image.
	 */
	private void onUserLoaded( Response future ) {
		Response loaded = Response.castTo( TLUser.class, future );
		if( Response.isComplete( loaded ) ) {
			boolean avatarChanged = !Response.samePayload( userFuture, loaded );

			userFuture = loaded;

			if( avatarChanged )
				scheduleAvatarLoad();
		}
	}
	//endregion
	//region Avatar
	private String avatarUrl;
	private Response avatarFuture;
	Action avatarRequest;

	private void cancelAvatarRequest() {
		if( avatarRequest != null ) {
			avatarRequest.run();
			avatarRequest = null;
		}
	}

	/**
	 * Takes the first avatar size, in TLAvatarSize declaration order, whose URL is non-empty. An
	 * empty user payload leaves url null.
	 */
	private void scheduleAvatarLoad() {
		if( isActivated() ) {
			String url = null;
			if( Response.isComplete( userFuture ) && userFuture.payload != TLUser.EMPTY ) {
				for( TLAvatarSize s : TLAvatarSize.values() ) {
					url = ((TLUser)userFuture.payload).mAvatarUrls.get( s );
					if( !CommonUtils.isEmpty( url ) )
						break;
				}
			}

			// A changed URL, for example after a user switch, discards the old bitmap and cancels
			// its download.
			if( !CommonUtils.equalsNullSafe( avatarUrl, url ) ) {
				this.avatarUrl = url;
				this.avatarFuture = null;

				cancelAvatarRequest();
			}

			// Starts a download only when none is in flight and a URL is known. An immediately
			// available response is applied before the request handle is stored.
			if( avatarRequest == null && avatarUrl != null ) {
				LoadResult r = getApp().getDataProvider().getBitmapFromNetwork( url, new AvatarCompletion(this));
				onAvatarLoaded( r.response );
				avatarRequest = r.request;
			}
		}
	}

	private static class AvatarCompletion extends CallbackBase<FragmentSettings> {
		public AvatarCompletion( FragmentSettings settings ) {
			super( settings );
		}

		@Override
		protected void safeHandleCallback( FragmentSettings owner, Response future ) {
			// Cleared first so scheduleAvatarLoad can start a new download later.
			owner.avatarRequest = null;
			owner.onAvatarLoaded( future );
		}
	}

	private void onAvatarLoaded( Response future ) {
		Response loaded = future = Response.castTo( Bitmap.class, future );

		if( Response.isComplete( loaded ) ) {
			// Only a complete bitmap response that differs from the stored one updates
			// avatarFuture and rebinds the row.
			if( !Response.samePayload( avatarFuture, loaded ) ) {
				this.avatarFuture = future;
				refreshProfileView();
			}
		}
	}
	//endregion
}
