/*
 * Serves the app's data reads and writes. Most read methods check the input brief with
 * CommonUtils.acceptsAtLevel, require an active account whose API target matches, build a string
 * key, and then reuse or create a request item in the cache for that kind of data before calling
 * get with the caller's Sender. Read methods turn a null result into an empty LoadResult. Write
 * methods start a task and return it, or return null when a check fails. Caches, databases and the
 * sync and draft managers are created on first use, and only some of those creations hold the
 * instance lock. cancel() tears the request caches down, and onAccountChanged drops pending token
 * refresh, feature and own-profile work.
 */
package com.raldator.android.data.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.AppExternalEvent;
import com.raldator.android.app.AppExternalEventListener;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.DataListenerHost;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.ObjectRepository;
import com.raldator.android.data.SampleContent;
import com.raldator.android.data.ThingApi;
import com.raldator.android.data.cache.memory.MemoryCacheImpl;
import com.raldator.android.data.files.FileCache;
import com.raldator.android.data.files.impl.FileCacheImpl;
import com.raldator.android.data.impl.sync.SyncManagerImpl2;
import com.raldator.common.protocol.AppFeatures;
import com.raldator.common.protocol.TLApiRequestGenericObjectTouchBase;
import com.raldator.common.protocol.TLApiRequestGetGroupMembers;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLGroupRole;
import com.raldator.common.protocol.TLGroupUser;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLScope;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.protocol.TLStreamCommon;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.RefreshTokenRequest;
import com.raldator.common.protocol.UserProfileRequest;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosSearch;
import com.raldator.common.root.Action;
import com.raldator.common.root.Cancelable;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResponseStore;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Listens to account changes through the connector and to external app events. cancel() releases
 * the request caches but leaves thumbnailCounts, the local databases, the memory and file caches,
 * visitTasks and the sample content in place.
 */
public class DataProviderImpl
implements
		AppExternalEventListener,
		TLAConnector.AccountListener,
		ThingApi,
		DataListenerHost,
		Cancelable
{

	private static final String TAG = "DataProviderImpl::";

	/* Executors */
	private static final Executor refreshTokenExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#refresh_token", 1, 1);

	/**
	 * These executors are static, so every instance shares them. The package-private ones can be
	 * handed to tasks by other classes in this package, and each one is labelled with this class
	 * name plus a suffix. Only refreshTokenExecutor, visitsExecutor and saveLogsExecutor are used
	 * directly in this class.
	 */
	final static Executor generalExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#get_general", 1, 16);

	final static Executor imageExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#get_image", 4, 64);

	final static Executor fileCacheExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#file_cache", 40, 128);

	final static Executor opengraphExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#get_opengraph", 1, 5);

	final static Executor suggestExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#get_suggest", 1, 5);

	/**
	 * VisitRecordTask instances started by doAddObjectGenericVisit run here.
	 */
	final static Executor visitsExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#obj_visits", 1, 5);

	/**
	 * SaveLogsTask instances started by saveLogs run here.
	 */
	final static Executor saveLogsExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#save_logs", 1, 1);

	final static Executor paletteExecutor = ExecutorFactory.create(
			DataProviderImpl.class.getName() + "#palette", 16, 128);

	/**
	 * Holds scene existence items looked up by ExistenceDataItem.buildKey(target, uuid). It is
	 * created by the first getSceneExistsInternal call. cancel() releases its item but keeps the
	 * holder, so later existence checks reuse it.
	 */
	private DataItemHolder sceneCache;
	/**
	 * Plain maps, keyed by URI or request key, that are each created lazily by their getter.
	 * cancel() sets each field to null before cancelling the map's values, so a getter called
	 * after cancel() starts a fresh map instead of reusing cancelled items.
	 */
	HashMap bitmapResourceCache, //
			networkBitmapCache, //
			localBitmapCache, //
			opengraphCache, //
	        suggestSearchCache, //
	        youtubeSuggestCache;
	private HashMap adCache;

	private DbLocalDataImpl localDb;
	private DbSceneVisits sceneVisitsDb;

	/**
	 * Created by getSyncManagerImpl together with a RefreshCallback listener. cancel() stops this
	 * instance but keeps it, so startSync and getSettingsStore keep working with the same object.
	 */
	private SyncManagerImpl syncManager;
	private DraftManagerImpl draftManagerImpl;
	/**
	 * Holds a single callback; addListener replaces any earlier one rather than adding to a list.
	 */
	private DataListenerHost.Callback featuresListener;
	/**
	 * The in-flight features task for the user in featuresRequest.brief. While it is non-null and
	 * belongs to the current user, refreshAppFeatures does not start another one.
	 */
	private TaskUserSpecificBase featuresRequest;

	/**
	 * Every VisitRecordTask that doAddObjectGenericVisit starts is appended here after it has been
	 * handed to its executor.
	 */
	ArrayList visitTasks;

	/**
	 * One BitmapCache shared by every BitmapItem that uploadBitmap creates; onLowMemory clears it.
	 */
	private BitmapCache bitmapHelper;
	/**
	 * Palette items keyed by the Bitmap object passed to uploadBitmap, so a second call with the
	 * same bitmap reuses the pending or finished item.
	 */
	HashMap bitmapCache;

	private SampleContent dataStore;

	/* Flickr Api */
	private FlickrPhotoLicensesDataItem geoCache;

	/* Generic cache */
	private MemoryCacheImpl memoryCache;
	private FileCacheImpl fileCache;
	final TLAApplication app;

	/**
	 * One RefreshTokenItem per account brief. The map is null before the first refresh and again
	 * after cancel(); RefreshTokenItem.onIdle removes entries.
	 */
	private HashMap refreshRequests;
	// pending token refresh of the account being validated
	Action refreshTask;

	/**
	 * Counts thumbnail requests per TLThumbnailSize ordinal since the last flushPending. The array
	 * is sized to the enum on the first thumbnail request.
	 */
	private int[] thumbnailCounts;

	/* Requests cache */
	final DataItemCache thumbnailRequests = new DataItemCache(), //
			userScenesRequests = new DataItemCache(), //
			userVideosRequests = new DataItemCache(), //
			userTouchesRequests = new DataItemCache(), //
			streamCommonSceneRequests = new DataItemCache(), //
			userChannelsRequests = new DataItemCache(), //
			userGroupsRequests = new DataItemCache(), //
			groupMembersRequests = new DataItemCache(), //
			channelObjsRequests = new DataItemCache(), //
			searchScenesRequests = new DataItemCache(), //
			sceneRequests = new DataItemCache(), //
			tagViewRequests = new DataItemCache(), //
			userNubbinsRequests = new DataItemCache();

	/**
	 * Own and other users' profiles are kept apart so that onAccountChanged(ALL) can reload only
	 * the signed-in user's own profile items.
	 */
	private final DataItemCache ownUserProfileRequests = new DataItemCache();
	private final DataItemCache otherUserProfileRequests = new DataItemCache();
	/**
	 * Touched-state items are shared by both hideObject overload paths and by
	 * onGenericObjectTouchedSet. cancel() empties this cache with clearAll, whereas the other
	 * request caches use releaseAll.
	 */
	private final LruDataItemCache genericTouchedRequests = new LruDataItemCache(
			128);
	final DataItemCache videoRequests = new DataItemCache();
	final DataItemCache flickrSearchRequests = new DataItemCache();

	private final NetworkChecker networkChecker = new NetworkChecker();

	public NetworkChecker getNetworkChecker()
	{
		return networkChecker;
	}

	/**
	 * Registers with the connector first, so from then on account changes reach onAccountChanged.
	 * Caches, databases and managers are not built here; each one is created by its own getter on
	 * first use.
	 */
	public DataProviderImpl(TLAApplication app_)
	{
		super();

		app = app_;

		app.getConnector().addListener(this);
	}

	/**
	 * Clears only the memory cache and the bitmap helper, and only if they already exist; it never
	 * creates them. The request caches and the file cache are left untouched.
	 */
	public void onLowMemory()
	{
		TLALogger.debug(TAG + "onLowMemory: ");

		synchronized (this)
		{
			if (memoryCache != null)
				memoryCache.clear();
			if (bitmapHelper != null)
				bitmapHelper.clear();
		}
	}

	@Override
	@TargetApi(11)
	public ResponseStore getSyncState()
	{
		// The lock makes concurrent first callers share one MemoryCacheImpl instead of each
		// building their own.
		synchronized (this)
		{
			if (memoryCache == null)
			{
				ActivityManager mgr = (ActivityManager) app
						.getSystemService(Context.ACTIVITY_SERVICE);
				// API 11 and later use the large memory class that ActivityManager reports for the
				// app; older versions use the normal class. Both values are in megabytes.
				int memClass = Build.VERSION.SDK_INT >= 11 ? mgr
						.getLargeMemoryClass() : mgr.getMemoryClass();
				TLALogger.debug(TAG + "getCacheMemory: mem.cls=" + memClass);

				// The cache gets a quarter of the memory class; for example, a memory class of 256
				// gives 64, and 130 gives 32 after integer division.
				memoryCache = new MemoryCacheImpl(memClass / 4);
			}

			return memoryCache;
		}
	}

	@Override
	public FileCache getFileStore()
	{
		// Built once under the lock and then returned on every call; cancel() does not reset it.
		synchronized (this)
		{
			if (fileCache == null)
				fileCache = new FileCacheImpl(app, 20L, 40L);

			return fileCache;
		}
	}

	@Override
	public void cancel()
	{
		// Tears down pending work in the same order as the fields: the account and features
		// requests first, then the per-kind request caches, the raw maps and the single items, and
		// finally the sync and draft managers.
		TLALogger.debug(TAG + "stop:");

		// Account, Prefs, Scene resources
		{
			// A null user makes cancelAppFeatures cancel any features request, whichever user it
			// belongs to.
			cancelAppFeatures(null);

			if (refreshRequests != null)
			{
				// The map is detached before its items are cancelled, so RefreshTokenItem.onIdle
				// calls triggered by those cancels see a null map and leave it alone.
				HashMap map = refreshRequests;
				refreshRequests = null;

				for (Object obj : map.values())
					((RefreshTokenItem) obj).cancel();

				// refreshTask is cleared only when a refresh map existed; the pending validation
				// action was taken from an item in that map.
				refreshTask = null;
			}
		}

		thumbnailRequests.releaseAll();
		userScenesRequests.releaseAll();
		userVideosRequests.releaseAll();
		userTouchesRequests.releaseAll();

		streamCommonSceneRequests.releaseAll();
		userChannelsRequests.releaseAll();
		userGroupsRequests.releaseAll();
		groupMembersRequests.releaseAll();
		channelObjsRequests.releaseAll();
		searchScenesRequests.releaseAll();

		sceneRequests.releaseAll();

		// Only the held existence item is released; the holder itself stays, and
		// getSceneExistsInternal fills it again later.
		if (sceneCache != null)
			sceneCache.releaseItem();

		genericTouchedRequests.clearAll();

		if (bitmapResourceCache != null)
		{
			// Same pattern for each map below: take the map, null the field, then cancel each
			// value. A getter that runs afterwards builds a new map instead of reaching cancelled
			// items.
			HashMap map = bitmapResourceCache;
			bitmapResourceCache = null;

			for (Object obj : map.values())
				((LocalSceneTask) obj).cancel();
		}

		if (networkBitmapCache != null)
		{
			HashMap map = networkBitmapCache;
			networkBitmapCache = null;

			for (Object obj : map.values())
				((DataItemBitmapFromNetwork) obj).cancel();
		}

		if (localBitmapCache != null)
		{
			HashMap map = localBitmapCache;
			localBitmapCache = null;

			for (Object obj : map.values())
				((AppDataItem) obj).cancel();
		}

		if (opengraphCache != null)
		{
			HashMap map = opengraphCache;
			opengraphCache = null;

			for (Object obj : map.values())
				((OpenGraphDataItem) obj).cancel();
		}

		tagViewRequests.releaseAll();

		if (suggestSearchCache != null)
		{
			HashMap map = suggestSearchCache;
			suggestSearchCache = null;

			for (Object obj : map.values())
				((DataItemSuggestions) obj).cancel();
		}

		if (adCache != null)
		{
			HashMap map = adCache;
			adCache = null;

			for (Object obj : map.values())
				((SuggestionRequest) obj).cancel();
		}

		if (youtubeSuggestCache != null)
		{
			HashMap map = youtubeSuggestCache;
			youtubeSuggestCache = null;

			for (Object obj : map.values())
				((DataItemSuggestVideo) obj).cancel();
		}

		userNubbinsRequests.releaseAll();

		{
			if (bitmapCache != null)
			{
				HashMap map = bitmapCache;
				bitmapCache = null;

				for (Object obj : map.values())
					((PaletteDataItem) obj).cancel();
			}
		}

		ownUserProfileRequests.releaseAll();
		otherUserProfileRequests.releaseAll();

		videoRequests.releaseAll();
		flickrSearchRequests.releaseAll();

		if (geoCache != null)
		{
			FlickrPhotoLicensesDataItem obj = geoCache;
			geoCache = null;

			obj.cancel();
		}

		// The sync and draft managers are stopped but kept. startSync() calls start() on the same
		// sync manager instance again.
		if (syncManager != null)
			syncManager.cancel();

		if (draftManagerImpl != null)
			draftManagerImpl.cancel();
	}

	@Override
	public void startSync()
	{
		TLALogger.debug(TAG + "start:");

		// getSyncManagerImpl creates the manager if this is the first use, so startSync also works
		// before any data call has been made.
		getSyncManagerImpl().start();
	}

	@Override
	public void onAccountChanged(TLAConnector.AccountChange ch)
	{
		TLALogger.debug(TAG + "onAccountChanged: ch=" + ch);

		// restart is true only when a token validation is pending and either every account detail
		// changed or the state changed with no active account left. For example, a PROFILE change
		// with a pending refresh leaves restart false.
		boolean restart;

		// Read once so that the restart decision and cancelAppFeatures below both see the same
		// active account, which is null when nobody is logged in.
		TLObjectBrief user = app.getConnector().getBriefIfActive(false);
		{
			restart = false;

			if (refreshTask != null)
				if (ch == TLAConnector.AccountChange.ALL)
					restart = true;
				else if (ch == TLAConnector.AccountChange.STATE)
					if ((user == null))
						restart = true;
		}

		if (restart && (refreshTask != null))
		{
			// Runs the stored validation action and clears it, so the next get(account, handler)
			// that has to create a refresh item starts with no older action on hand.
			refreshTask.run();

			refreshTask = null;
		}

		{
			// Profile-only changes keep the features request. Any other change cancels it, unless
			// it belongs to the current user; with no user logged in, it is cancelled whatever its
			// owner.
			if (ch != TLAConnector.AccountChange.PROFILE)
				cancelAppFeatures(user);
		}

		// A full account change means the cached own-profile items may describe another user, so
		// they are reloaded.
		if (ch == TLAConnector.AccountChange.ALL)
			ownUserProfileRequests.releaseAll();
	}

	@Override
	public LoadResult get(TLObjectBrief account,
			Sender handler)
	{
		LoadResult rv;

		// A brief that fails the check gets an empty LoadResult with neither a response nor a
		// request.
		if (!CommonUtils.acceptsAtLevel(account, TLALogger.getLogger(), 6))
			rv = null;
		else
		{
			TLAAccount acc = app.getConnector().getAccountFor(account);
			if (acc == null)
				rv = null;
			else if (acc.state == TLAAccountState.LOGGED_IN)
			{
				// Suggest that account just already validated
				ResourceMeta meta = new ResourceMeta();
				meta.uri = "account:///refresh";

				rv = new LoadResult(new Response(meta, acc), null);
			}
			else
			{
				// The map is created lazily here. It is null both before the first refresh and
				// after cancel(), and this line covers both cases.
				if (refreshRequests == null)
					refreshRequests = new HashMap();

				// Keyed by the account's brief, so repeated calls for the same account while a
				// refresh is pending share one RefreshTokenItem.
				RefreshTokenItem req = (RefreshTokenItem) refreshRequests
						.get(acc.brief);
				if (req == null)
				{
					// Only one validation action is kept at a time. Before a new item is created
					// for another account, the previous one's action is run and dropped.
					if (refreshTask != null)
					{
						refreshTask.run();
						refreshTask = null;
					}

					req = new RefreshTokenItem(this, acc);
					refreshRequests.put(req.account.brief, req);

					TLAAccount reqAccount = req.account;
					// The first get registers TokenValidationCallback and stores the action it
					// returns as refreshTask. The caller's own handler is registered by the second
					// get below.
					refreshTask = req.get(
							new TokenValidationCallback(this, reqAccount)).request;
				}

				// Runs for both new and existing items, so every caller is attached to the same
				// pending refresh.
				rv = req.get(handler);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult get(TLObjectBrief object,
			TLThumbnailSize style,
			boolean isSticker,
			Sender handler)
	{
		LoadResult rv;

		// Checks run in order: the scene brief, the thumbnail size, an active account, then a
		// matching API target. The first one that fails yields an empty LoadResult.
		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "getSceneThumbnail: invalid scene "
					+ CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "getSceneThumbnail: invalid scene " + object);

			rv = null;
		}
		else if (style == null)
		{
			TLALogger.debug(TAG + "getSceneThumbnail: no thumbnail size");

			rv = null;
		}
		else
		{
			TLObjectBrief account = app.getConnector().getBriefIfActive(false);
			if (account == null)
			{
				TLALogger.debug(TAG + "getSceneThumbnail: no user logged in");

				rv = null;
			}
			else if (account.mTarget != object.mTarget)
			{
				TLALogger.debug(TAG + "getSceneThumbnail: invalid target of scene "
						+ CommonUtils.describe(object) + " (user: "
						+ CommonUtils.describe(account) + ")");
				TLALogger.debugSensitive(TAG + "getSceneThumbnail: invalid target of scene "
						+ object + " (user: " + account + ")");

				rv = null;
			}
			else
			{
				if (thumbnailCounts == null)
					thumbnailCounts = new int[TLThumbnailSize.values().length];

				// Every request that passes the checks is counted, whatever path it takes next.
				// For example, three requests for the size with ordinal 2 leave thumbnailCounts[2]
				// at 3 until flushPending.
				thumbnailCounts[style.ordinal()]++;

				// Scenes without a UUID exist only on the device, so their thumbnails come from
				// the sync manager, which getSettingsStore returns.
				if (!object.hasUuid())
					rv = getSettingsStore().getUpstreamSceneThumbnail(account, object,
							style, handler);
				else
				{
					// The key combines the account, scene UUID, size and sticker flag, so each
					// combination has its own item, and repeated requests for it share that item.
					String url = DataItemSceneThumbnail.getRequestUrl(account,
							object.mUuid, style, isSticker);

					DataItemSceneThumbnail req = (DataItemSceneThumbnail) thumbnailRequests
							.getOrCreate(url, new ThumbnailItemFactory(this,
									account, object, style, isSticker));

					rv = req.get(handler);
				}
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public int[] getSelectionIds()
	{
		// Returns a copy so callers cannot change the counters; before any thumbnail request, it
		// returns an all-zero array of the enum's length.
		return thumbnailCounts != null ? Arrays.copyOf(thumbnailCounts,
				thumbnailCounts.length) : new int[TLThumbnailSize.values().length];
	}

	@Override
	public void flushPending()
	{
		// Zeroes the counters in place; when no thumbnail has been requested yet, there is nothing
		// to reset.
		if (thumbnailCounts != null)
			Arrays.fill(thumbnailCounts, 0);
	}

	@Override
	public LoadResult get(TLObjectBrief account,
			Sender handler,
			boolean more)
	{
		TLALogger.debug(TAG + "getUserScenes: user=" + CommonUtils.describe(account) + " more=" + more);
		TLALogger.debugSensitive(TAG + "getUserScenes: user=" + account  + " more=" + more);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(account, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserScenes: invalid user " + CommonUtils.describe(account));
			TLALogger.debugSensitive(TAG + "getUserScenes: invalid user " + account);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getUserScenes: no user logged in");

				rv = null;
			}
			else if (user.mTarget != account.mTarget)
			{
				TLALogger.debug(TAG + "getUserScenes: invalid target of user "
						+ CommonUtils.describe(account) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getUserScenes: invalid target of user "
						+ account + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				// The key is built from the signed-in user and the viewed account's UUID, so the
				// same account seen by different signed-in users gets separate stream items.
				String url = DataItemSceneStream.buildSceneStreamUrl(user,
						account.mUuid);
				DataItemSceneStream sceneStream = (DataItemSceneStream) userScenesRequests
						.getOrCreate(url, new SceneStreamItemFactory(this, user,
								account));
				// more asks the existing stream item for its next page; without it, null options
				// are passed.
				rv = sceneStream.get(handler, more ? TLDataItem.GetOptions.MORE : null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserScenes()
	{
		// Reloads the cached stream items rather than dropping them; onSceneDeleted calls this so
		// scene lists reflect a deletion.
		userScenesRequests.reloadAll();
	}

	@Override
	public LoadResult getUserVideos(TLObjectBrief account,
			Sender handler,
			boolean more)
	{
		TLALogger.debug(TAG + "getUserVideos: user=" + CommonUtils.describe(account) + " more=" + more);
		TLALogger.debugSensitive(TAG + "getUserVideos: user=" + account  + " more=" + more);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(account, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserVideos: invalid user " + CommonUtils.describe(account));
			TLALogger.debugSensitive(TAG + "getUserVideos: invalid user " + account);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getUserVideos: no user logged in");

				rv = null;
			}
			else if (user.mTarget != account.mTarget)
			{
				TLALogger.debug(TAG + "getUserVideos: invalid target of user "
						+ CommonUtils.describe(account) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getUserVideos: invalid target of user "
						+ account + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				// Same checks as getUserScenes, but the items live in userVideosRequests and are
				// built by PendingContentItemFactory.
				String url = SceneListStreamItem.buildSceneListUrl(user,
						account.mUuid);
				SceneListStreamItem sceneStream = (SceneListStreamItem) userVideosRequests
						.getOrCreate(url, new PendingContentItemFactory(this, user,
								account));
				rv = sceneStream.get(handler, more ? TLDataItem.GetOptions.MORE : null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserVideos()
	{
		userVideosRequests.reloadAll();
	}

	@Override
	public LoadResult getUserTouches(TLObjectBrief account,
			Sender handler,
			boolean more)
	{
		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(account, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserTouches: invalid user " + CommonUtils.describe(account));
			TLALogger.debugSensitive(TAG + "getUserTouches: invalid user " + account);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getUserTouches: no user logged in");

				rv = null;
			}
			else if (user.mTarget != account.mTarget)
			{
				TLALogger.debug(TAG + "getUserTouches: invalid target of user "
						+ CommonUtils.describe(account) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getUserTouches: invalid target of user "
						+ account + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				// Touched-object streams for an account; onGenericObjectTouchedSet reloads these
				// through releaseUserTouches.
				String url = SceneBriefStreamItem.buildSceneUrl(user,
						account.mUuid);
				SceneBriefStreamItem sceneStream = (SceneBriefStreamItem) userTouchesRequests
						.getOrCreate(url, new PendingUserItemFactory(this, user,
								account));
				rv = sceneStream.get(handler, more ? TLDataItem.GetOptions.MORE : null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserTouches()
	{
		userTouchesRequests.reloadAll();
	}

	@Override
	public LoadResult getStreamCommonScenes(TLStreamCommon stream,
			Sender handler,
			boolean more)
	{
		TLALogger.debug(TAG + "getStreamCommonScenes: stream=" + stream + " more=" + more);

		LoadResult rv;

		// There is no brief check here: only a null stream and a missing login are rejected, and
		// the stream itself carries no API target to compare.
		if (stream == null)
		{
			TLALogger.debug(TAG + "getStreamCommonScenes: no stream");

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getStreamCommonScenes: no user logged in");

				rv = null;
			}
			else
			{
				String url = StreamSceneRequest.buildUrl(user, stream);
				StreamSceneRequest list = (StreamSceneRequest) streamCommonSceneRequests
						.getOrCreate(url, new StreamItemFactory(this, user, stream));
				rv = list.get(handler, more ? TLDataItem.GetOptions.MORE : null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseStreamCommonScenes()
	{
		streamCommonSceneRequests.reloadAll();
	}

	@Override
	public LoadResult getUserChannels(TLObjectBrief account,
			Sender handler)
	{
		TLALogger.debug(TAG + "getUserChannels: user=" + CommonUtils.describe(account));
		TLALogger.debugSensitive(TAG + "getUserChannels: user=" + account);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(account, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserChannels: invalid user " + CommonUtils.describe(account));
			TLALogger.debugSensitive(TAG + "getUserChannels: invalid user " + account);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getUserChannels: no user logged in");

				rv = null;
			}
			else if (user.mTarget != account.mTarget)
			{
				TLALogger.debug(TAG + "getUserChannels: invalid target of user "
						+ CommonUtils.describe(account) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getUserChannels: invalid target of user "
						+ account + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				// Channel lists are not paged, so get receives null options.
				String url = DataItemUserChannels.buildUserChannelsUrl(user,
						account.mUuid);
				DataItemUserChannels channels = (DataItemUserChannels) userChannelsRequests
						.getOrCreate(url, new UserChannelsItemFactory(this, user,
								account));
				rv = channels.get(handler, null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserChannels()
	{
		userChannelsRequests.reloadAll();
	}

	@Override
	public LoadResult getUserGroups(TLObjectBrief account,
			Sender handler)
	{
		TLALogger.debug(TAG + "getUserGroups: user=" + CommonUtils.describe(account));
		TLALogger.debugSensitive(TAG + "getUserGroups: user=" + account);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(account, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserGroups: invalid user " + CommonUtils.describe(account));
			TLALogger.debugSensitive(TAG + "getUserGroups: invalid user " + account);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getUserGroups: no user logged in");

				rv = null;
			}
			else if (user.mTarget != account.mTarget)
			{
				TLALogger.debug(TAG + "getUserGroups: invalid target of user "
						+ CommonUtils.describe(account) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getUserGroups: invalid target of user "
						+ account + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				String url = DataItemUserGroups.buildUserGroupsUrl(user,
						account.mUuid);
				DataItemUserGroups groups = (DataItemUserGroups) userGroupsRequests
						.getOrCreate(url, new ItemFactory(this, user,
								account));
				rv = groups.get(handler, null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserGroups()
	{
		userGroupsRequests.reloadAll();
	}

	/**
	 * Also used by getChannelPermissions with the channel owner's brief; in that case the handler
	 * is a ChannelPermissionsCallback.
	 */
	public LoadResult getGroupMembers(TLObjectBrief group,
			Sender handler)
	{
		TLALogger.debug(TAG + "getGroupMembers: group=" + CommonUtils.describe(group));
		TLALogger.debugSensitive(TAG + "getGroupMembers: group=" + group);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(group, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getGroupMembers: invalid group " + CommonUtils.describe(group));
			TLALogger.debugSensitive(TAG + "getGroupMembers: invalid group " + group);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if ((user == null))
			{
				TLALogger.debug(TAG + "getGroupMembers: no user logged in");

				rv = null;
			}
			else if (user.mTarget != group.mTarget)
			{
				TLALogger.debug(TAG + "getGroupMembers: invalid target of group "
						+ CommonUtils.describe(group) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getGroupMembers: invalid target of group "
						+ group + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				String url = DataItemGroupMembers.buildKey(user, group.mUuid);
				DataItemGroupMembers members = (DataItemGroupMembers) groupMembersRequests
						.getOrCreate(url, new MessageItemFactory(this, user,
								group));
				rv = members.get(handler, null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseGroupMembers()
	{
		groupMembersRequests.reloadAll();
	}

	@Override
	public LoadResult getChannelPermissions(TLChannel channel,
			Sender handler)
	{
		TLALogger.debug(TAG + "getChannelPermissions: channel=" + CommonUtils.describe(channel));
		TLALogger.debugSensitive(TAG + "getChannelPermissions: channel=" + channel);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "getChannelPermissions: invalid channel");

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
			{
				TLALogger.debug(TAG + "getChannelPermissions: no user logged in");

				rv = null;
			}
			else if (user.mTarget != channel.mBrief.mTarget)
			{
				TLALogger.debug(TAG + "getChannelPermissions: invalid target of channel "
						+ CommonUtils.describe(channel) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getChannelPermissions: invalid target of channel "
						+ channel + " (user: " + user + ")");

				rv = null;
			}
			else if (!CommonUtils.acceptsAtLevel(channel.mOwner,
					TLALogger.getLogger(), 0))
			{
				TLALogger.debug(TAG + "getChannelPermissions: no valid channel owner - suppose minimal permissions: "
						+ CommonUtils.describe(channel));
				TLALogger.debugSensitive(TAG + "getChannelPermissions: no valid channel owner - suppose minimal permissions: "
						+ channel);

				ResourceMeta meta = new ResourceMeta();
				TLChannelPermissions permissions = new TLChannelPermissions();

				rv = new LoadResult(new Response(meta, permissions), null);

			}
			else if (CommonUtils.matchesItem(channel.mOwner.mBrief,
					user, 8))
			{
				TLALogger.debug(TAG + "getChannelPermissions: current user is channel owner - suppose maxmimum permissions: "
						+ CommonUtils.describe(channel));
				TLALogger.debugSensitive(TAG + "getChannelPermissions: current user is channel owner - suppose maxmimum permissions: "
						+ channel);

				ResourceMeta meta = new ResourceMeta();
				// EnumSet.allOf grants every TLChannelPermissions.Item, including OWNER, which
				// calcChannelPermissions never grants to group members.
				TLChannelPermissions permissions = new TLChannelPermissions(
						EnumSet.allOf(TLChannelPermissions.Item.class));

				rv = new LoadResult(new Response(meta, permissions), null);

			}
			else
			{
				// If the members are still loading, only the pending request is returned, and
				// ChannelPermissionsCallback delivers the permissions later. If they are already
				// cached, the permissions are computed here at once.
				LoadResult lr = getGroupMembers(channel.mOwner.mBrief,
						new ChannelPermissionsCallback(this, handler, user));

				if (lr.request != null)
					rv = new LoadResult(null, lr.request);
				else
					rv = new LoadResult(new Response(
							new ResourceMeta(),
							calcChannelPermissions(user,
									lr.response)), null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	/**
	 * Despite its name, the owner parameter is the user whose role is looked up in the members
	 * response. A missing response, no matching member, or a member without a role all give new
	 * TLChannelPermissions().
	 */
	static TLChannelPermissions calcChannelPermissions(TLObjectBrief owner,
			Response data)
	{
		TLALogger.debug(TAG + "calcChannelPermissions: user: " + owner + " data: " + data);

		Response resp = Response
				.castTo(TLApiRequestGetGroupMembers.Response.class, data);

		TLChannelPermissions rv;

		if (Response.isPresent(resp))
		{
			Iterable list = ((TLApiRequestGetGroupMembers.Response) resp.payload).mList;

			TLGroupRole role;

			TLGroupUser item = null;
			// The first member whose brief matches the user ends the search; later duplicates are
			// ignored.
			for (Object obj : list)
			{
				TLGroupUser user = (TLGroupUser) obj;
				if (CommonUtils.matchesItem(user.mBrief, owner, 8))
				{
					item = user;
					break;
				}
			}

			role = item != null ? item.mRole : null;
			if (role == null)
				rv = null;
			else
			{
				rv = new TLChannelPermissions();

				switch (role)
				{
					case MASTER:
					case OWNER:
						// For a MASTER or OWNER role, every item except OWNER is granted; a member
						// with any other role gets a fresh TLChannelPermissions with no items set
						// here.
						rv.mItems = EnumSet.complementOf(EnumSet.of(TLChannelPermissions.Item.OWNER));
						break;
					default:
						break;
				}
			}
		}
		else
			rv = null;

		return rv != null ? rv : new TLChannelPermissions();
	}

	@Override
	public LoadResult getChannelObjs(TLChannel channel,
			Sender handler,
			boolean more)
	{
		TLALogger.debug(TAG + "getChannelObjs: channel=" + CommonUtils.describe(channel) + " more=" + more);
		TLALogger.debugSensitive(TAG + "getChannelObjs: channel=" + channel + " more=" + more);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "getChannelObjs: invalid channel");

			rv = null;
		}
		else
		{
			TLObjectBrief account = app.getConnector().getBriefIfActive(false);
			if ((account == null))
			{
				TLALogger.debug(TAG + "getChannelObjs: no user logged in");

				rv = null;
			}
			else if (account.mTarget != channel.mBrief.mTarget)
			{
				TLALogger.debug(TAG + "getChannelObjs: invalid target of channel "
						+ CommonUtils.describe(channel) + " (user: "
						+ CommonUtils.describe(account) + ")");
				TLALogger.debugSensitive(TAG + "getChannelObjs: invalid target of channel "
						+ channel + " (user: " + account + ")");

				rv = null;
			}
			else
			{
				// The key uses the channel brief's UUID, so different TLChannel objects for the
				// same channel share one item.
				String url = SceneStreamDataItem.buildCacheKey(account,
						channel.mBrief.mUuid);
				SceneStreamDataItem req = (SceneStreamDataItem) channelObjsRequests
						.getOrCreate(url, new ChannelItemFactory(this, account,
								channel));
				rv = req.get(handler, more ? TLDataItem.GetOptions.MORE : null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseChannelObjs()
	{
		channelObjsRequests.reloadAll();
	}

	@Override
	public LoadResult getSearchScenes(String query,
			TLSearchArea area,
			Sender handler,
			boolean more)
	{
		TLALogger.debug(TAG + "getSearchScenes: q[" + query + "] a=" + area + " more=" + more);

		LoadResult rv;

		TLObjectBrief user = app.getConnector().getBriefIfActive(false);
		if (user == null)
		{
			TLALogger.debug(TAG + "getSearchScenes: no user logged in");

			rv = null;
		}
		else if ((query == null) || (query.length() < 3))
		{
			TLALogger.debug(TAG + "getSearchScenes: too short query[" + query + "]");

			ResourceMeta meta = new ResourceMeta();
			TLApiRequestGetSceneStreamBase.Response body = new TLApiRequestGetSceneStreamBase.Response();

			rv = new LoadResult(new Response(meta, body), null);
		}
		else
		{
			// The key includes the query and the area, so the same text in two areas gives two
			// separate items.
			String url = SearchSceneRequest.buildUrl(user, query, area);
			
			SearchSceneRequest list = (SearchSceneRequest) searchScenesRequests
					.getOrCreate(url, new SearchAreaItemFactory(this, user,
							query, area));
			rv = list.get(handler, more ? TLDataItem.GetOptions.MORE : null);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseSearchScenes()
	{
		// Search results are released rather than reloaded, unlike most other release methods
		// here.
		searchScenesRequests.releaseAll();
	}

	@Override
	public LoadResult getScene(TLObjectBrief object,
			Sender handler)
	{
		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getScene: invalid scene " + CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "getScene: invalid scene " + object);

			rv = null;
		}
		else
		{
			TLObjectBrief account = app.getConnector().getBriefIfActive(false);
			if (account == null)
			{
				TLALogger.debug(TAG + "getScene: no user logged in");

				rv = null;
			}
			else if (account.mTarget != object.mTarget)
			{
				TLALogger.debug(TAG + "getScene: invalid target of scene "
						+ CommonUtils.describe(object) + " (user: "
						+ CommonUtils.describe(account) + ")");
				TLALogger.debugSensitive(TAG + "getScene: invalid target of scene " + object
						+ " (user: " + account + ")");

				rv = null;
			}
			else
			{
				// The scene item is keyed by account and scene UUID and is fetched without paging
				// options.
				String url = TagsDataItem.buildKey(account,
						object.mUuid);
				TagsDataItem req = (TagsDataItem) sceneRequests
						.getOrCreate(url, new ObjectItemFactory(this, account,
								object));

				rv = req.get(handler);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getSceneExists(String uuid,
			Sender handler,
			boolean forceRefresh)
	{
		LoadResult rv;

		// The UUID overload has no brief and so skips the target comparison; it only needs a
		// non-empty UUID and an active account.
		if (CommonUtils.isEmpty(uuid))
		{
			TLALogger.debug(TAG + "getSceneExists: no scene UUID");

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
			{
				TLALogger.debug(TAG + "getSceneExists: no user logged in");

				rv = null;
			}
			else
			{
				rv = getSceneExistsInternal(user, uuid, handler, forceRefresh);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getSceneExists(TLObjectBrief object,
			Sender handler,
			boolean forceRefresh)
	{
		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getSceneExists: invalid scene " + CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "getSceneExists: invalid scene " + object);

			rv = null;
		}
		else
		{
			TLObjectBrief account = app.getConnector().getBriefIfActive(false);
			if (account == null)
			{
				TLALogger.debug(TAG + "getSceneExists: no user logged in");

				rv = null;
			}
			else if (account.mTarget != object.mTarget)
			{
				TLALogger.debug(TAG + "getSceneExists: invalid target of scene "
						+ CommonUtils.describe(object) + " (user: "
						+ CommonUtils.describe(account) + ")");
				TLALogger.debugSensitive(TAG + "getSceneExists: invalid target of scene " + object
						+ " (user: " + account + ")");

				rv = null;
			}
			else
			{
				rv = getSceneExistsInternal(account, object.mUuid, handler, forceRefresh);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}
	
	private LoadResult getSceneExistsInternal(TLObjectBrief account, String sceneUuid,
			Sender handler,
			boolean forceRefresh)
	{
		LoadResult rv;

		// The key joins the API target and the scene UUID. onSceneDeleted rebuilds this same key
		// to find the item.
		String url = ExistenceDataItem.buildKey(account.mTarget, sceneUuid);
		if (sceneCache == null)
			sceneCache = new DataItemHolder();

		ExistenceDataItem item = (ExistenceDataItem) sceneCache
				.getItem(url);

		// If the holder returns nothing for this key, a new SceneExistsDataItem is created and
		// stored in it.
		if (item == null)
		{
			item = new SceneExistsDataItem(this, url, app, account, sceneUuid);

			sceneCache.setItem(item);
		}

		// The refresh flag is set before get so that this very call fetches again instead of
		// answering from the cache.
		if (forceRefresh)
			item.forceRefresh();

		rv = item.get(handler);

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void ignoreUpdateTimeNextGetSceneExists()
	{
		TLALogger.debug(TAG + "ignoreUpdateTimeNextGetSceneExists: ");

		// Does nothing if no existence check has been made yet, since the holder does not exist
		// before that.
		if (sceneCache != null)
			sceneCache.refreshItem();
	}

	void onSceneDeleted(TLObjectBrief scene)
	{
		TLALogger.debug(TAG + "onSceneDeleted: sc=" + CommonUtils.describe(scene));
		TLALogger.debugSensitive(TAG + "onSceneDeleted: sc=" + scene);

		// Forwards a valid brief to the target/UUID overload; an invalid brief is only logged.
		if (!CommonUtils.acceptsAtLevel(scene, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "onSceneDeleted: invalid scene " + CommonUtils.describe(scene));
			TLALogger.debugSensitive(TAG + "onSceneDeleted: invalid scene " + scene);
		}
		else
			onSceneDeleted(scene.mTarget, scene.mUuid);
	}

	void onSceneDeleted(TLApiTarget target,
			String sceneUuid)
	{
		TLALogger.debug(TAG + "onSceneDeleted: t=" + target + " uuid[" + sceneUuid + "]");

		if (target == null)
			TLALogger.debug(TAG + "onSceneDeleted: no api target");
		else if (CommonUtils.isEmpty(sceneUuid))
			TLALogger.debug(TAG + "onSceneDeleted: no scene uuid");
		else
		{
			// Tells the existing existence item to publish to the cache, then reloads the user
			// scene lists. If no existence check was ever made, only the lists are reloaded.
			if (sceneCache != null)
			{
				ExistenceDataItem existence = (ExistenceDataItem) sceneCache
						.getItem(ExistenceDataItem.buildKey(target, sceneUuid));

				if (existence != null)
					existence.publishToCache();
			}

			releaseUserScenes();
		}
	}

	@Override
	public Action deleteScene(TLObjectBrief scene,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(scene, TLALogger.getLogger(), 2))
			TLALogger.debug(TAG + "deleteScene: invalid scene: "
					+ CommonUtils.describe(scene));
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
				TLALogger.debug(TAG + "deleteScene: no user logged in");
			else if (scene.mTarget != user.mTarget)
				TLALogger.debug(TAG + "deleteScene: alien user");

			else
			{
				// The task is started first; the scene is then removed from the sync manager's
				// upstream set as well. The method returns the started task, or null when any
				// check failed.
				rv = new DeleteSceneTask(this, user, scene, handler).start();

				getSyncManagerImpl().removeUpstreamScene(scene);
			}
		}

		return rv;
	}

	@Override
	public LoadResult hideObject(TLObjectBrief object,
			Sender handler,
			boolean force)
	{
		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getGenericObjectTouched: invalid obj " + CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "getGenericObjectTouched: invalid obj " + object);

			rv = null;
		}
		else if (TLApiRequestGenericObjectTouchBase.toApi(object.mType) == null)
		{
			TLALogger.debug(TAG + "getGenericObjectTouched: unsupported type obj " + CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "getGenericObjectTouched: unsupported type obj " + object);

			rv = null;
		}
		else
		{
			TLObjectBrief account = app.getConnector().getBriefIfActive(false);
			if ((account == null))
			{
				TLALogger.debug(TAG + "getGenericObjectTouched: no user logged in");

				rv = null;
			}
			else if (account.mTarget != object.mTarget)
			{
				TLALogger.debug(TAG + "getGenericObjectTouched: invalid target of obj "
						+ CommonUtils.describe(object) + " (user: "
						+ CommonUtils.describe(account) + ")");
				TLALogger.debugSensitive(TAG + "getGenericObjectTouched: invalid target of obj "
						+ object + " (user: " + account + ")");

				rv = null;
			}
			else
			{
				String url = ObjectTouchDataItem.buildCacheKey(
						account.mTarget, object.mType, object.mUuid);
				ObjectTouchDataItem req = (ObjectTouchDataItem) genericTouchedRequests
						.getOrCreate(url, new TypedItemFactory(this, account,
								object));

				// With force, the cached touched state is refetched on this get call instead of
				// being served from the cache.
				if (force)
					req.forceRefresh();
				rv = req.get(handler);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public Action hideObject(TLObjectBrief object,
			boolean explicitly,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
			TLALogger.debug(TAG + "setGenericObjectTouched: invalid obj: "
					+ CommonUtils.describe(object));
		else if (TLApiRequestGenericObjectTouchBase.toApi(object.mType) == null)
		{
			TLALogger.debug(TAG + "setGenericObjectTouched: unsupported type obj "
					+ CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "setGenericObjectTouched: unsupported type obj " + object);
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "setGenericObjectTouched: no user logged in");
			else if (object.mTarget != user.mTarget)
				TLALogger.debug(TAG + "setGenericObjectTouched: alien user");
			else
				rv = new TouchObjectTask(this, user, object, explicitly,
						handler).start();
		}

		return rv;
	}

	void onGenericObjectTouchedSet(TLObjectBrief object,
			TLApiRequestGenericObjectTouchBase.Response body)
	{
		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "onGenericObjectTouchedSet: invalid obj "
					+ CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "onGenericObjectTouchedSet: invalid obj " + object);
		}
		else if (TLApiRequestGenericObjectTouchBase.toApi(object.mType) == null)
		{
			TLALogger.debug(TAG + "onGenericObjectTouchedSet: unsupported type obj "
					+ CommonUtils.describe(object));
			TLALogger.debugSensitive(TAG + "onGenericObjectTouchedSet: unsupported type obj " + object);
		}
		else if (body == null)
			TLALogger.debug(TAG + "onGenericObjectTouchedSet: no value");
		else
		{
			String url = ObjectTouchDataItem.buildCacheKey(object.mTarget,
					object.mType, object.mUuid);
			// No factory is passed, so this step is meant only to update an item that is already
			// cached; the null check covers the case where no item comes back.
			ObjectTouchDataItem item = (ObjectTouchDataItem) genericTouchedRequests
					.getOrCreate(url, null);
			if (item != null)
				item.deliverResponse(body);

			// The touches lists are reloaded even when no cached touched item was updated.
			releaseUserTouches();
		}
	}

	@Override
	public Action showObject(
			TLObjectBrief object,
			TLChannel channel,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		// The object and the channel must be valid and share an API target, and the signed-in user
		// must be on that target as well, before ObjectChannelLinkTask starts.
		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
			TLALogger.debug(TAG + "getObjectGenericChannelStatus: invalid obj: "
					+ CommonUtils.describe(object));
		else if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
			TLALogger.debug(TAG + "getObjectGenericChannelStatus: invalid channel: "
					+ CommonUtils.describe(channel));
		else if (object.mTarget != channel.mBrief.mTarget)
			TLALogger.debug(TAG + "getObjectGenericChannelStatus: alien channel");
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "getObjectGenericChannelStatus: no user logged in");
			else if (object.mTarget != user.mTarget)
				TLALogger.debug(TAG + "getObjectGenericChannelStatus: alien user");
			else
				rv = new ObjectChannelLinkTask(this, user, object,
						channel, handler).start();
		}

		return rv;
	}

	@Override
	public Action postObjectToChannel(
			TLObjectBrief object,
			TLChannel channel,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
			TLALogger.debug(TAG + "removeObjectGenericFromChannel: invalid obj: "
					+ CommonUtils.describe(object));
		else if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
			TLALogger.debug(TAG + "removeObjectGenericFromChannel: invalid channel: "
					+ CommonUtils.describe(channel));
		else if (object.mTarget != channel.mBrief.mTarget)
			TLALogger.debug(TAG + "removeObjectGenericFromChannel: alien channel");
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "removeObjectGenericFromChannel: no user logged in");
			else if (object.mTarget != user.mTarget)
				TLALogger.debug(TAG + "removeObjectGenericFromChannel: alien user");
			else
				rv = new AddObjectsToChannelTask(this, user,
						object, channel, handler).start();
		}

		return rv;
	}

	@Override
	public Action addObjectsToChannel(
			Collection objects,
			TLChannel channel,
			Sender handler)
	{
		Action rv;

		if (!CommonUtils.acceptsAtLevel(channel,
				TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "removeObjectGenericsFromChannel: invalid channel: "
					+ CommonUtils.describe(channel));

			rv = null;
		}
		else if (CommonUtils.isEmpty(objects))
		{
			TLALogger.debug(TAG + "removeObjectGenericsFromChannel: no object");

			rv = null;
		}
		else
		{
			boolean valid = true;
			// Every object must pass the brief check and share the channel's API target. The loop
			// stops at the first object that fails, and the whole call then returns null with no
			// task started.
			for (Object obj : objects)
			{
				TLObjectBrief object = (TLObjectBrief) obj;
				
				if (!CommonUtils.acceptsAtLevel(object,
						TLALogger.getLogger(), 2))
				{
					TLALogger.debug(TAG + "removeObjectGenericsFromChannel: invalid obj: "
							+ CommonUtils.describe(object));
					
					valid = false;
					break;
				}
				else if (object.mTarget != channel.mBrief.mTarget) 
				{
					TLALogger.debug(TAG + "removeObjectGenericsFromChannel: alien obj: "
							+ CommonUtils.describe(object));
					valid = false;
					break;
				}
			}
			
			if (!valid)
				rv = null;
			else
			{
				TLObjectBrief user = app.getConnector().getBriefIfActive(
						false);

				if (user == null)
				{
					TLALogger.debug(TAG + "removeObjectGenericsFromChannel: no user logged in");

					rv = null;
				}
				else if (channel.mBrief.mTarget != user.mTarget)
				{
					TLALogger.debug(TAG + "removeObjectGenericsFromChannel: alien user");

					rv = null;
				}
				else
					rv = new AddObjectsToChannelTask(this, user, objects,
							channel, handler).start();
			}
		}

		return rv;
	}

	@Override
	public Action moveObjectsInChannel(Collection objects,
			TLObjectBrief objAfter,
			TLObjectBrief objBefore,
			TLChannel channel,
			Sender handler)
	{
		Action rv;

		if (!CommonUtils.acceptsAtLevel(channel,
				TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "moveObjectGenericInChannel: invalid channel: "
					+ CommonUtils.describe(channel));

			rv = null;
		}
		else if (CommonUtils.isEmpty(objects))
		{
			TLALogger.debug(TAG + "moveObjectGenericInChannel: no objects");

			rv = null;
		}
		else
		{
			boolean valid = true;
			for (Object obj : objects)
			{
				TLObjectBrief object = (TLObjectBrief) obj;
				
				if (!CommonUtils.acceptsAtLevel(object,
						TLALogger.getLogger(), 2))
				{
					TLALogger.debug(TAG + "moveObjectGenericInChannel: invalid obj: "
							+ CommonUtils.describe(object));
					
					valid = false;
					break;
				}
				else if (object.mTarget != channel.mBrief.mTarget) 
				{
					TLALogger.debug(TAG + "moveObjectGenericInChannel: alien obj: "
							+ CommonUtils.describe(object));
					valid = false;
					break;
				}
			}
			
			if (!valid)
				rv = null;
			else
			{
				// objAfter and objBefore are each optional, but any anchor that is given must be
				// valid and on the channel's target.
				if (objAfter != null)
					if (!CommonUtils.acceptsAtLevel(objAfter,
							TLALogger.getLogger(), 2))
					{
						TLALogger.debug(TAG + "moveObjectGenericInChannel: invalid after obj: "
								+ CommonUtils.describe(objAfter));
						
						valid = false;
					}
					else if (objAfter.mTarget != channel.mBrief.mTarget)
					{
						TLALogger.debug(TAG + "moveObjectGenericInChannel: alien after obj: "
								+ CommonUtils.describe(objAfter));
						
						valid = false;
					}
				
				if (!valid)
					rv = null;
				else
				{
					if (objBefore != null)
						if (!CommonUtils.acceptsAtLevel(objBefore,
								TLALogger.getLogger(), 2))
						{
							TLALogger.debug(TAG + "moveObjectGenericInChannel: invalid before obj: "
									+ CommonUtils.describe(objBefore));
							
							valid = false;
						}
						else if (objBefore.mTarget != channel.mBrief.mTarget)
						{
							TLALogger.debug(TAG + "moveObjectGenericInChannel: alien before obj: "
									+ CommonUtils.describe(objBefore));
							
							valid = false;
						}
					
					if (!valid)
						rv = null;
					else
					{
						// At least one anchor is needed. For example, objAfter set and objBefore
						// null is accepted, while both null returns null.
						if ((objAfter == null) && (objBefore == null))
						{
							TLALogger.debug(TAG + "moveObjectGenericInChannel: no move constraints");
	
							rv = null;
						}
						else
						{
							TLObjectBrief user = app.getConnector()
									.getBriefIfActive(false);
		
							if (user == null)
							{
								TLALogger.debug(TAG + "moveObjectGenericInChannel: no user logged in");
		
								rv = null;
							}
							else if (channel.mBrief.mTarget != user.mTarget)
							{
								TLALogger.debug(TAG + "moveObjectGenericInChannel: alien user");
		
								rv = null;
							}
							else
								rv = new ObjectsMoveInChannelTask(this, user,
										objects, objAfter, objBefore, channel,
										handler).start();
						}
					}
				}
			}
		}

		return rv;
	}

	@Override
	public Action postObject(TLObjectBrief object,
			TLChannel channel,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(object, TLALogger.getLogger(), 2))
			TLALogger.debug(TAG + "addObjectGenericToChannel: invalid obj: "
					+ CommonUtils.describe(object));
		else if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
			TLALogger.debug(TAG + "addObjectGenericToChannel: invalid channel: "
					+ CommonUtils.describe(channel));
		else if (object.mTarget != channel.mBrief.mTarget)
			TLALogger.debug(TAG + "addObjectGenericToChannel: alien channel");
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "addObjectGenericToChannel: no user logged in");
			else if (object.mTarget != user.mTarget)
				TLALogger.debug(TAG + "addObjectGenericToChannel: alien user");
			else
				rv = new ObjectAddToChannelTask(this, user, object,
						channel, handler).start();
		}

		return rv;
	}

	@Override
	public Action postObjectWithName(TLObjectBrief parent,
			String title,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		// The parent brief must be valid and on the signed-in user's target, and the title must be
		// non-empty.
		if (!CommonUtils.acceptsAtLevel(parent, TLALogger.getLogger(), 2))
			TLALogger.debug(TAG + "createUserChannel: invalid channel user: "
					+ CommonUtils.describe(parent));
		else if (CommonUtils.isEmpty(title))
			TLALogger.debug(TAG + "createUserChannel: no title");
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "createUserChannel: no user logged in");
			else if (parent.mTarget != user.mTarget)
				TLALogger.debug(TAG + "createUserChannel: alien user");
			else
				rv = new CreateUserChannelTask(this, user, parent, title,
						handler).start();
		}

		return rv;
	}

	@Override
	public Action postChannel(TLChannel channel,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
			TLALogger.debug(TAG + "removeChannel: invalid channel: "
					+ CommonUtils.describe(channel));
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
				TLALogger.debug(TAG + "removeChannel: no user logged in");
			else if (channel.mBrief.mTarget != user.mTarget)
				TLALogger.debug(TAG + "removeChannel: alien user");
			else
			{
				// Removing a channel goes through RemoveChannelTask; onChannelRemoved then reloads
				// the channel lists.
				rv = new RemoveChannelTask(this, user, channel, handler)
						.start();
			}
		}

		return rv;
	}

	void onChannelRemoved(TLChannel channel)
	{
		TLALogger.debug(TAG + "onChannelRemoved: ch:" + CommonUtils.describe(channel));
		TLALogger.debugSensitive(TAG + "onChannelRemoved: ch:" + channel);

		if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "onChannelRemoved: invalid channel " + CommonUtils.describe(channel));
			TLALogger.debugSensitive(TAG + "onChannelRemoved: invalid channel " + channel);
		}
		else
			releaseUserChannels();
	}

	@Override
	public Action fetchChannelByName(TLChannel channel,
			String title,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
			TLALogger.debug(TAG + "renameChannel: invalid channel: "
					+ CommonUtils.describe(channel));
		else if (CommonUtils.isEmpty(title))
			TLALogger.debug(TAG + "renameChannel: no title");
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
				TLALogger.debug(TAG + "renameChannel: no user logged in");
			else if (channel.mBrief.mTarget != user.mTarget)
				TLALogger.debug(TAG + "renameChannel: alien user");
			else
				rv = new RenameChannelTask(this, user, channel, title,
						handler).start();
		}

		return rv;
	}

	void onChannelRenamed(TLChannel channel)
	{
		TLALogger.debug(TAG + "onChannelRenamed: ch:" + CommonUtils.describe(channel));
		TLALogger.debugSensitive(TAG + "onChannelRenamed: ch:" + channel);

		if (!CommonUtils.acceptsAtLevel(channel, TLALogger.getLogger(), 0))
		{
			TLALogger.debug(TAG + "onChannelRenamed: invalid channel " + CommonUtils.describe(channel));
			TLALogger.debugSensitive(TAG + "onChannelRenamed: invalid channel " + channel);
		}
		else
			releaseUserChannels();
	}

	@Override
	public Action postByName(TLObjectBrief owner,
			String uuid,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		if (!CommonUtils.acceptsAtLevel(owner, TLALogger.getLogger(), 0))
			TLALogger.debug(TAG + "checkUriInUse: invalid user: "
					+ CommonUtils.describe(owner));
		else if (CommonUtils.isEmpty(uuid))
			TLALogger.debug(TAG + "checkUriInUse: no uri");
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "checkUriInUse: no user logged in");
			else if (owner.mTarget != user.mTarget)
				TLALogger.debug(TAG + "checkUriInUse: alien user");
			else
				rv = new CheckUriInUseTask(this, user, owner, uuid,
						handler).start();
		}

		return rv;
	}

	// internal

	DbLocalDataImpl getLocalDb()
	{
		// Created under the lock so that concurrent first callers share one database helper.
		synchronized (this)
		{
			if (localDb == null)
				localDb = new DbLocalDataImpl(app);

			return localDb;
		}
	}

	final DbSceneVisits getSceneVisitsDb()
	{
		synchronized (this)
		{
			if (sceneVisitsDb == null)
				sceneVisitsDb = new DbSceneVisits(app);

			return sceneVisitsDb;
		}
	}

	@Override
	public ObjectRepository getSettingsStore()
	{
		// The sync manager doubles as the object repository, so settings reads and upstream
		// thumbnails come from the same instance.
		return getSyncManagerImpl();
	}

	SyncManagerImpl getSyncManagerImpl()
	{
		synchronized (this)
		{
			if (syncManager == null)
			{
				// The RefreshCallback listener is attached only when the manager is first built,
				// so it is registered once per instance.
				syncManager = new SyncManagerImpl2(this);
				syncManager.addListener(new RefreshCallback(this));
			}

			return syncManager;
		}
	}

	@Override
	public DraftManager getDrafts()
	{
		return getDraftManagerImpl();
	}

	DraftManagerImpl getDraftManagerImpl()
	{
		synchronized (this)
		{
			// The draft manager is built on first use under the lock; cancel() stops it but keeps
			// the instance.
			if (draftManagerImpl == null)
				draftManagerImpl = new DraftManagerImpl(this);

			return draftManagerImpl;
		}
	}

	@Override
	public void onExternalEvent(AppExternalEvent evt,
			Intent intent,
			boolean controlApp)
	{
		TLALogger.debug(TAG + "onAppEvent: evt=" + evt + " intent=" + intent
				+ " extras=" + DeviceUtils.describeExtras(intent));

		synchronized (this)
		{
			// Events are forwarded only to a sync manager that already exists; an event never
			// creates one.
			if (syncManager != null)
				syncManager.onExternalEvent(evt, intent, controlApp);
		}
	}

	public static boolean isSyncAvailable(Context context_)
	{
		// Static, so it can be asked without an instance; it delegates to
		// SyncManagerImpl.needsWork.
		return SyncManagerImpl.needsWork(context_);
	}

	@Override
	public boolean isLoaded()
	{
		synchronized (this)
		{
			// With no sync manager created yet, the data counts as loaded.
			return (syncManager == null) ? true : syncManager.isLoaded();
		}
	}

	@Override
	public void addListener(DataListenerHost.Callback l)
	{
		featuresListener = l;
	}

	final void notifyFeaturesListener()
	{
		// Passes the current isLoaded value to the single registered callback, if one is set.
		if (featuresListener != null)
			featuresListener.onResult(isLoaded());
	}

	// Common resources

	@Override
	public LoadResult getBitmapFromResources(int resId,
			Sender handler)
	{
		// The public overload uses no folder, so the URI is the package plus the resource ID.
		return getBitmapFromResources(null, resId, handler);
	}

	private LoadResult getBitmapFromResources(String folder,
			int resId,
			Sender handler)
	{
		LoadResult rv;

		TLALogger.debug(TAG + "getBitmapFromResources: folder[" + folder + "] id=" + resId);

		if (TextUtils.isEmpty(folder))
		{
			folder = "";
		}
		else
		{
			folder += "/";
		}

		// IDs of zero or below are rejected before any map or item is created.
		if (resId <= 0)
		{
			TLALogger.debug(TAG + "getBitmapFromResources: invalid ID(" + resId + ")");

			rv = null;
		}
		else
		{
			String url = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
					+ app.getPackageName() + "/" + folder + resId;

			if (bitmapResourceCache == null)
				bitmapResourceCache = new HashMap();

			LocalSceneTask req = (LocalSceneTask) bitmapResourceCache
					.get(url);

			if (req == null)
			{
				// Each resource URI gets one item for as long as the map lives; later calls for
				// the same URI reuse it.
				req = new CollectionRemovalItemC(this, url, app);
				bitmapResourceCache.put(url, req);
			}

			rv = req.get(handler);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getBitmapFromNetwork(String uri,
			Sender handler)
	{
		LoadResult rv;

		if (TextUtils.isEmpty(uri))
		{
			TLALogger.debug(TAG + "getBitmapFromNetwork: no uri");

			rv = null;
		}
		else
		{
			if (networkBitmapCache == null)
				networkBitmapCache = new HashMap();

			// Items are keyed by the raw URI string, so two spellings of the same address make two
			// items.
			DataItemBitmapFromNetwork req = (DataItemBitmapFromNetwork) networkBitmapCache
					.get(uri);

			if (req == null)
			{
				req = new CollectionRemovalItemD(this, uri, app);
				networkBitmapCache.put(uri, req);
			}

			rv = req.get(handler);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getFileCacheLocalItemBitmap(String uri,
			Sender handler)
	{
		LoadResult rv;

		TLALogger.debug(TAG + "getFileCacheLocalItemBitmap: uri[" + uri + "]");

		if (TextUtils.isEmpty(uri))
		{
			TLALogger.debug(TAG + "getFileCacheLocalItemBitmap: no uri");

			rv = null;
		}
		else if (!uri.startsWith("tmp:///"))
		{
			TLALogger.debug(TAG + "getFileCacheLocalItemBitmap: not local item uri["
					+ uri + "]");

			rv = null;
		}
		else
		{
			if (localBitmapCache == null)
				localBitmapCache = new HashMap();

			AppDataItem req = (AppDataItem) localBitmapCache
					.get(uri);

			if (req == null)
			{
				req = new CollectionRemovalItemE(this, uri, app);
				localBitmapCache.put(uri, req);
			}

			rv = req.get(handler);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getLinkOpenGraphInfo(String link,
			boolean force,
			Sender handler)
	{
		LoadResult rv;

		TLALogger.debug(TAG + "getLinkOpenGraphInfo: uri[" + link + "] d=" + force);

		if (TextUtils.isEmpty(link))
		{
			TLALogger.debug(TAG + "getLinkOpenGraphInfo: no uri");

			rv = null;
		}
		else
		{
			if (opengraphCache == null)
				opengraphCache = new HashMap();

			// The key includes the force flag, so a forced and a normal lookup of the same link
			// are separate items.
			String key = OpenGraphDataItem.buildKey(link, force);

			OpenGraphDataItem req = (OpenGraphDataItem) opengraphCache
					.get(key);

			if (req == null)
			{
				req = new CollectionRemovalItemF(this, key, app, link,
						force);
				opengraphCache.put(key, req);
			}

			rv = req.get(handler);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getTagView(String tag,
			Sender handler)
	{
		TLALogger.debug(TAG + "getTagView: uri[" + tag + "]");

		LoadResult rv;

		if (CommonUtils.isEmpty(tag))
		{
			TLALogger.debug(TAG + "getTagView: no uri");

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
			{
				TLALogger.debug(TAG + "getTagView: no user logged in");

				rv = null;
			}
			else
			{
				// The key combines the signed-in user and the tag, so tag views are not shared
				// between users.
				String url = DataItemTagView.buildTagViewUrl(user, tag);
				DataItemTagView req = (DataItemTagView) tagViewRequests
						.getOrCreate(url, new StringKeyItemFactory(this, user, tag));

				rv = req.get(handler);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getSuggestSearch(String service,
			String query,
			int max,
			Sender handler)
	{
		TLALogger.debug(TAG + "getSuggestSearch: q[" + service + "] s[" + query + "] mc=" + max);

		LoadResult rv;

		// These three checks only log; the request is still built and the result does not change.
		if (TextUtils.isEmpty(service))
			TLALogger.debug(TAG + "getSuggestSearch: no query");
		if (TextUtils.isEmpty(query))
			TLALogger.debug(TAG + "getSuggestSearch: no scope");
		if (max <= 0)
			TLALogger.debug(TAG + "getSuggestSearch: invalid max.count=" + max);

		TLObjectBrief user = app.getConnector().getBriefIfActive(false);
		if (user == null)
		{
			TLALogger.debug(TAG + "getSuggestSearch: no user logged in");

			rv = null;
		}
		else
		{
			String url = DataItemSuggestions.buildSuggestionsUrl(service, query,
					max);

			if (suggestSearchCache == null)
				suggestSearchCache = new HashMap();

			DataItemSuggestions req = (DataItemSuggestions) suggestSearchCache
					.get(url);

			// A cached item is reused only if it was made for the same local user UUID. For
			// example, after switching accounts the old entry is removed and a new item is built
			// for the same key.
			if (req != null)
				if (!CommonUtils.equalsNullSafe(user.mUuidLocal,
						req.brief.mUuidLocal))
				{
					suggestSearchCache.remove(url);

					req = null;
				}

			if (req == null)
			{
				req = new CollectionRemovalItemH(this, url, app, user,
						service, query, max);
				suggestSearchCache.put(url, req);
			}

			rv = req.get(handler);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getSuggestItemYouTube(String id,
			Sender handler)
	{
		TLALogger.debug(TAG + "getSuggestItemYouTube: id[" + id + "]");

		LoadResult rv;

		// An empty ID is only logged; the key is still built from it and the item is still
		// created.
		if (TextUtils.isEmpty(id))
			TLALogger.debug(TAG + "getSuggestItem: no video ID");

		String url = DataItemSuggestVideo.buildYoutubeUrl(id);

		if (youtubeSuggestCache == null)
			youtubeSuggestCache = new HashMap();

		DataItemSuggestVideo req = (DataItemSuggestVideo) youtubeSuggestCache
				.get(url);

		if (req == null)
		{
			req = new CollectionRemovalItemJ(this, url, app, id);
			youtubeSuggestCache.put(url, req);
		}

		rv = req.get(handler);

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void refreshAppFeatures()
	{
		TLObjectBrief user = app.getConnector().getBriefIfActive(false);
		if (user == null)
			TLALogger.debug(TAG + "refreshAppFeatures: no user logged in");
		else
		{
			// First drops a features request that belongs to another user, so the in-progress
			// check below only sees a request for the current user.
			cancelAppFeatures(user);

			if (featuresRequest != null)
				TLALogger.debug(TAG + "refreshAppFeatures: in progress");
			else
			{
				// start may return null, in which case nothing is pending and a later call can try
				// again.
				featuresRequest = new BriefRequestTask(this, user).start();
				if (featuresRequest == null)
					TLALogger.debug(TAG + "refreshAppFeatures: failed");
				else
				{
					// With the debug menu shown, analytics stay in debug mode while the request
					// runs; cancelAppFeatures and onGettingAppFeaturesCompleted switch it off
					// again.
					if (app.getPrefs().isShowDebugMenu())
					{
						EngineReportAnalytics analytics = app.getEngineReportAnalytics();
						if (analytics != null)
							analytics.setDebugMode(true);
					}
				}
			}
		}
	}

	private void cancelAppFeatures(TLObjectBrief user)
	{
		// A null user cancels any pending request, while a non-null user cancels only a request
		// for someone else. For example, a request for user A survives refreshAppFeatures for A
		// but is run and dropped for B.
		if ((featuresRequest != null)
				&& ((user == null) || !CommonUtils.equalsNullSafe(user,
						featuresRequest.brief)))
		{
			featuresRequest.run();
			featuresRequest = null;

			EngineReportAnalytics analytics = app.getEngineReportAnalytics();
			if (analytics != null)
				analytics.setDebugMode(false);
		}
	}

	void onGettingAppFeaturesCompleted(TLRequestCompletion code,
			AppFeatures value,
			TLObjectBrief user)
	{
		TLALogger.debug(TAG + "onGettingAppFeaturesCompleted: code=" + code + " value="
				+ value + " user:" + CommonUtils.describe(user));
		TLALogger.debugSensitive(TAG + "onGettingAppFeaturesCompleted: code=" + code + " value=" + value
				+ " user:" + user);

		// Cleared before any check, so a new refresh can start even when this result is thrown
		// away.
		featuresRequest = null;

		TLObjectBrief acc = app.getConnector().getBriefIfActive(false);
		if (acc == null)
			TLALogger.debug(TAG + "onGettingAppFeaturesCompleted: no user logged in");
		else if (!CommonUtils.equalsNullSafe(acc, user))
			TLALogger.debug(TAG + "onGettingAppFeaturesCompleted: different user");
		else if (value != null)
		{
			TLALogger.debug(TAG + "onGettingAppFeaturesCompleted: got features: "
					+ value + " for user " + CommonUtils.describe(user));
			TLALogger.debugSensitive(TAG + "onGettingAppFeaturesCompleted: got features: "
					+ value + " for user " + user);

			app.getPrefs().setAppFeatures(value);
		}

		// Debug mode is switched off in every outcome, matching the switch-on in
		// refreshAppFeatures.
		EngineReportAnalytics analytics = app.getEngineReportAnalytics();
		if (analytics != null)
			analytics.setDebugMode(false);
	}

	// Object visits

	@Override
	public void recordSource(
			ObjectGenericSourceType method,
			TLObjectType type,
			String uuid)
	{
		// A plain source visit has no area, channel or permissions.
		doAddObjectGenericVisit(method, null, type, uuid, null, null);
	}

	/**
	 * Channel visits always use the CHANNEL source type and carry the channel and its permissions.
	 */
	@Override
	public void recordPermissions(
			TLObjectType type,
			String uuid,
			TLChannel channel,
			TLChannelPermissions permissions)
	{
		doAddObjectGenericVisit(ObjectGenericSourceType.CHANNEL, null,
				type, uuid, channel, permissions);
	}

	/**
	 * Search visits use the SEARCH source type and record the search area.
	 */
	@Override
	public void recordSearch(
			TLSearchArea area,
			TLObjectType type,
			String uuid)
	{
		doAddObjectGenericVisit(ObjectGenericSourceType.SEARCH, area,
				type, uuid, null, null);
	}

	private void doAddObjectGenericVisit(
			ObjectGenericSourceType method,
			TLSearchArea area,
			TLObjectType type,
			String uuid,
			TLChannel channel,
			TLChannelPermissions permissions)
	{
		// A visit needs a source type, a non-empty UUID and an object type; if any is missing, the
		// visit is only logged and no task runs.
		if (method == null)
			TLALogger.debug(TAG + "doAddObjectGenericVisit: no source type");
		else if (CommonUtils.isEmpty(uuid))
			TLALogger.debug(TAG + "doAddObjectGenericVisit: no uuid");
		else if (type == null)
			TLALogger.debug(TAG + "doAddObjectGenericVisit: no object type");
		else
		{
			VisitRecordTask task = new VisitRecordTask(this,
					method, type, uuid, channel, permissions, area);

			// The task is submitted before it is stored, so storing it does not delay the work.
			task.execute(visitsExecutor);

			if (visitTasks == null)
				visitTasks = new ArrayList();

			visitTasks.add(task);
		}
	}

	// Saving logs

	@Override
	@SuppressLint("SimpleDateFormat")
	public Action saveLogs(Sender handler)
	{
		// A handler is required, because the task reports back through it; without one, null is
		// returned and no task starts.
		Action rv;

		if (handler == null)
		{
			TLALogger.debug(TAG + "saveLogs: no data handler");

			rv = null;
		}
		else
		{
			SaveLogsTask task = new SaveLogsTask(this, handler);

			task.execute(saveLogsExecutor);

			rv = task;
		}

		return rv;
	}

	@Override
	public LoadResult getUserNubbins(TLObjectBrief user,
			Sender handler,
			boolean more)
	{
		TLALogger.debug(TAG + "getUserNubbins: user=" + CommonUtils.describe(user) + " more=" + more);
		TLALogger.debugSensitive(TAG + "getUserNubbins: user=" + user + " more=" + more);

		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(user, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserNubbins: invalid user " + CommonUtils.describe(user));
			TLALogger.debugSensitive(TAG + "getUserNubbins: invalid user " + user);

			rv = null;
		}
		else
		{
			TLObjectBrief profile = app.getConnector().getBriefIfActive(false);
			if ((profile == null))
			{
				TLALogger.debug(TAG + "getUserNubbins: no user logged in");

				rv = null;
			}
			else if (profile.mTarget != user.mTarget)
			{
				TLALogger.debug(TAG + "getUserNubbins: invalid target of user "
						+ CommonUtils.describe(user) + " (user: "
						+ CommonUtils.describe(profile) + ")");
				TLALogger.debugSensitive(TAG + "getUserNubbins: invalid target of user "
						+ user + " (user: " + profile + ")");

				rv = null;
			}
			else
			{
				// The key uses the signed-in profile and the viewed user's UUID, and more asks for
				// the next page.
				String url = DataItemUserNubbins.buildUserNubbinsUrl(profile,
						user.mUuid);
				DataItemUserNubbins req = (DataItemUserNubbins) userNubbinsRequests
						.getOrCreate(url, new BriefItemFactory(this, profile, user));
				rv = req.get(handler, more ? TLDataItem.GetOptions.MORE : null);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserNubbins()
	{
		userNubbinsRequests.reloadAll();
	}

	// Bitmap Helper

	BitmapCache getBitmapHelper()
	{
		// Built once under the lock and shared by every BitmapItem; onLowMemory clears it.
		synchronized (this)
		{
			if (bitmapHelper == null)
				bitmapHelper = new BitmapCache();

			return bitmapHelper;
		}
	}

	@Override
	public LoadResult uploadBitmap(Bitmap bitmap,
			Sender data)
	{
		LoadResult rv;

		if (bitmap == null)
			rv = null;
		else if (bitmap == AppConstants.EMPTY_BITMAP)
			rv = null;
		else
		{
			if (bitmapCache == null)
				bitmapCache = new HashMap();

			PaletteDataItem req = (PaletteDataItem) bitmapCache
					.get(bitmap);

			if (req == null)
			{
				req = new BitmapItem(this, bitmap,
						getBitmapHelper());
				bitmapCache.put(bitmap, req);
			}

			rv = req.get(data);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getUserProfile(TLObjectBrief context,
			boolean refresh,
			Sender handler)
	{
		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(context, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getUserProfile: invalid user "
					+ CommonUtils.describe(context));
			TLALogger.debugSensitive(TAG + "getUserProfile: invalid user " + context);

			rv = null;
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);
			if (user == null)
			{
				TLALogger.debug(TAG + "getUserProfile: no user logged in");

				rv = null;
			}
			else if (user.mTarget != context.mTarget)
			{
				TLALogger.debug(TAG + "getUserProfile: invalid target of user "
						+ CommonUtils.describe(context) + " (user: "
						+ CommonUtils.describe(user) + ")");
				TLALogger.debugSensitive(TAG + "getUserProfile: invalid target of user "
						+ context + " (user: " + user + ")");

				rv = null;
			}
			else
			{
				// own is true when the requested UUID equals the signed-in user's UUID.
				boolean own = CommonUtils.equalsNullSafe(user.mUuid, context.mUuid);

				TLScope[] reserved;

				// Scopes are requested for the user's own profile or when refresh is asked for.
				// For example, viewing another user without refresh passes null scopes, and with
				// refresh passes UserProfileRequest.defaultScopes.
				if (refresh || own)
					reserved = UserProfileRequest.defaultScopes;
				else
					reserved = null;

				DataItemCache requests = own ? ownUserProfileRequests
						: otherUserProfileRequests;

				// The scopes are part of the key, so refreshed and plain lookups of another user's
				// profile are separate items.
				String url = DataItemUserProfile.buildUserProfileUrl(user,
						context.mUuid, reserved);

				DataItemUserProfile req = (DataItemUserProfile) requests
						.getOrCreate(url, new ScopedItemFactory(this, user,
								context, reserved, own, requests));

				rv = req.get(handler);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseUserProfiles()
	{
		ownUserProfileRequests.reloadAll();
		otherUserProfileRequests.reloadAll();
	}

	@Override
	public Action acceptInviteCode(String code,
			Sender handler)
	{
		TaskUserSpecificBase rv = null;

		// Unlike most actions here, there is no API target check; a non-empty code and an active
		// account are enough.
		if (CommonUtils.isEmpty(code))
		{
			TLALogger.debug(TAG + "acceptInviteCode: no invite code");
		}
		else
		{
			TLObjectBrief user = app.getConnector().getBriefIfActive(false);

			if (user == null)
				TLALogger.debug(TAG + "acceptInviteCode: no user logged in");
			else
				rv = new InviteCodeAcceptTask(this, user, code, handler)
						.start();
		}

		return rv;
	}

	@Override
	public SampleContent getSampleContent()
	{
		// Created on first call without taking the lock, and kept across cancel().
		if (dataStore == null)
			dataStore = new SampleContent();

		return dataStore;
	}

	@Override
	public LoadResult getVideo(TLObjectBrief video,
			Sender handler)
	{
		LoadResult rv;

		if (!CommonUtils.acceptsAtLevel(video, TLALogger.getLogger(), 2))
		{
			TLALogger.debug(TAG + "getVideo: invalid video " + CommonUtils.describe(video));
			TLALogger.debugSensitive(TAG + "getVideo: invalid video " + video);

			rv = null;
		}
		else
		{
			TLObjectBrief account = app.getConnector().getBriefIfActive(false);
			if (account == null)
			{
				TLALogger.debug(TAG + "getVideo: no user logged in");

				rv = null;
			}
			else if (account.mTarget != video.mTarget)
			{
				TLALogger.debug(TAG + "getVideo: invalid target of video "
						+ CommonUtils.describe(video) + " (user: "
						+ CommonUtils.describe(account) + ")");
				TLALogger.debugSensitive(TAG + "getVideo: invalid target of video " + video
						+ " (user: " + account + ")");

				rv = null;
			}
			else
			{
				// Video items are keyed by account and video UUID and come from
				// PendingDataItemFactory.
				String url = AccountRequestDataItem.buildAccountUrl(account,
						video.mUuid);
				AccountRequestDataItem req = (AccountRequestDataItem) videoRequests
						.getOrCreate(url, new PendingDataItemFactory(this, account, video));

				rv = req.get(handler);
			}
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public LoadResult getFlickrPhotosSearch(String query,
			String minDate,
			boolean skipOwn,
			Sender handler)
	{
		TLALogger.debug(TAG + "getFlickrPhotosSearch: q[" + query + "]");

		LoadResult rv;

		// Only an empty query is rejected, despite the log text; it returns an empty photo search
		// response at once and caches nothing.
		if (CommonUtils.isEmpty(query))
		{
			TLALogger.debug(TAG + "getFlickrPhotosSearch: too short query[" + query + "]");

			ResourceMeta meta = new ResourceMeta();
			TLFlickrApiRequestPhotosSearch.Response body = new TLFlickrApiRequestPhotosSearch.Response();

			rv = new LoadResult(new Response(meta, body), null);
		}
		else
		{
			// The key covers the query, minDate and skipOwn, so changing either option gives a
			// separate item.
			String url = FlickrSearchPhotosDataItem.buildSearchUrl(query,
					minDate, skipOwn);
			FlickrSearchPhotosDataItem list = (FlickrSearchPhotosDataItem) flickrSearchRequests
					.getOrCreate(url, new TextItemFactory(this, query,
							minDate, skipOwn));
			rv = list.get(handler);
		}

		return rv != null ? rv : new LoadResult(null, null);
	}

	@Override
	public void releaseFlickrSearch()
	{
		flickrSearchRequests.releaseAll();
	}

	@Override
	public LoadResult getFlickrPhotoLicenses(Sender handler)
	{
		// A single licenses item is shared by all callers. cancel() cancels it and clears the
		// field, so the next call builds a new one.
		if (geoCache == null)
			geoCache = new FlickrPhotoLicensesDataItem(FlickrPhotoLicensesDataItem.getRequestUrl(), app);

		LoadResult rv = geoCache.get(handler);

		return rv != null ? rv : new LoadResult(null, null);
	}

	/**
	 * Performs one account's token refresh as a data item. It stays in refreshRequests under the
	 * account's brief until it goes idle.
	 */
	static class RefreshTokenItem
			extends
			TLDataItemImpl
	{
		public DataProviderImpl provider;
		public TLAAccount account;

		public RefreshTokenItem(DataProviderImpl provider,
				TLAAccount account)
		{
			super("account:///refresh", 0, null, TLALogger.getLogger());

			this.provider = provider;
			this.account = account;

			name = new StringBuilder("DataItemRefreshToken#")
					.append(account.brief.mUuid).toString();
		}

		@Override
		protected Action createDefaultReader()
		{
			// The request is built from the connector's API, the account's target and its stored
			// refresh token, and is tagged with ApiCallCounter.tokenCounts.
			RefreshTokenRequest req = new RefreshTokenRequest(provider.app.getConnector().api,
					account.brief.mTarget);
			req.setExtraFlags(ApiCallCounter.tokenCounts);
			req.setRefreshToken(account.refreshToken);

			LoginResponseHandler task = new LoginResponseHandler(
					this, provider.app.getEngineHttp(), req);

			// All token refreshes go through the single refresh executor, and the returned task
			// serves as the item's reader.
			task.execute(refreshTokenExecutor);

			return task;
		}

		/**
		 * Removes the entry under account.brief, the same key that get(account, handler) used when
		 * it stored this item, so the next validation for that account builds a new
		 * RefreshTokenItem.
		 */
		@Override
		protected void onIdle()
		{
			// refreshRequests can already be null at this point, because cancel() detaches the map
			// before releasing its items. The null check lets an item that goes idle during
			// shutdown finish without touching a map that is gone.
			if (provider.refreshRequests != null)
				provider.refreshRequests.remove(account.brief);
		}
	}
}
