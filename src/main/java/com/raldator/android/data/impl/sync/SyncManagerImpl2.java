/*
 * Runs background sync as a graph of SyncProperty objects. The constructor creates one property
 * per concern, registers all of them under a root, and wires which property rechecks which when it
 * changes. start registers the account and upload-on-WiFi listeners and rechecks the root; cancel
 * undoes that and empties the handler queue. Storage, connectivity and network-resume events go to
 * the matching property's recheck, and most public data calls are passed to the config property.
 */
package com.raldator.android.data.impl.sync;

import android.content.Intent;
import android.os.Handler;

import com.raldator.android.app.AppExternalEvent;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.BackendLogEvent;
import com.raldator.android.data.DataListenerHost;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.StatUploadingTags;
import com.raldator.android.data.impl.DataProviderImpl;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Sync manager built from a tree of dependent sync properties.
 */
public class SyncManagerImpl2 extends SyncManagerImpl {
    /**
     * Static, so every manager instance shares these executors; each is named from the class name
     * plus its own suffix.
     */
    final static Executor uploadExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#upload", 1, 1);
    final static Executor removeExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#remove", 1, 1);
    final static Executor cancelExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#cancel", 1, 1);
    final static Executor markExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#mark", 1, 1);
    final static Executor backExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#back", 1, 1);
    final static Executor eventAddExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#evt_add", 1, 1);
    final static Executor eventUploadExecutor = ExecutorFactory.create(SyncManagerImpl2.class.getName()+"#evt_upld", 1, 1);

    /**
     * isStarted exposes this flag, and SyncPropertyIdle reports idle whenever it is false.
     */
    private boolean started;     // when 'false' nothing gets posted to the handler
    private boolean paused;
    /**
     * SyncContext is an inner class, so through it the properties reach the manager's application,
     * components, local data and executors.
     */
    final SyncContext context = new SyncContext();
    /**
     * The root only forwards a recheck to each registered property; the constructor registers
     * fourteen of them.
     */
    private final SyncProperty syncRoot = new SyncStorageProperty(this);
    final SyncManagerImpl.SyncHost host = new SyncStateListener(this);
    /**
     * A Handler built without a looper argument binds to the looper of the thread constructing the
     * manager, so that thread needs one; posted runnables and messages run there.
     */
    Handler handler = new SyncHandler(this);
    /**
     * Created lazily by getSyncPrefs under the manager lock.
     */
    private SyncManagerImpl.SyncPrefs syncPrefs;

    final SyncPropertyStorage storage;
    final AccountPropertyUser accountUser;
    final SyncPropertyConfig config;
    final SyncPropertyNetwork network;
    final SyncPropertyNetworkPause networkPause;
    final SyncPropertyTokenAccess tokenAccess;
    final SyncPropertyQueueUpload queueUpload;
    final RemoveQueue removeQueue;
    final SyncPropertyQueueCancel queueCancel;
    final MarkQueue markQueue;
    final SyncPropertyQueueEventAdd eventAddQueue;
    final SyncPropertyQueueEventUpload eventUploadQueue;
    private final SyncPropertyIdle idle;
    final WorkNeededProperty workNeeded;

    /**
     * super runs first, so application is set before loadSettings needs it. Each property receives
     * this manager while the later final fields are still null, so property constructors must not
     * touch sibling properties.
     */
    public SyncManagerImpl2(DataProviderImpl componenets) {
        super(componenets);
        storage = new SyncPropertyStorage(this);
        accountUser = new AccountPropertyUser(this);
        config = new SyncPropertyConfig(this);
        network = new SyncPropertyNetwork(this);
        networkPause = new SyncPropertyNetworkPause(this);
        tokenAccess = new SyncPropertyTokenAccess(this);
        queueUpload = new SyncPropertyQueueUpload(this);
        removeQueue = new RemoveQueue(this);
        queueCancel = new SyncPropertyQueueCancel(this);
        markQueue = new MarkQueue(this);
        eventAddQueue = new SyncPropertyQueueEventAdd(this);
        eventUploadQueue = new SyncPropertyQueueEventUpload(this);
        idle = new SyncPropertyIdle(this);
        workNeeded = new WorkNeededProperty(this);
        // every property is rechecked when the root is
        syncRoot.addDependents(//
                storage, //
                accountUser,//
                config, //
                network, //
                networkPause, //
                tokenAccess,//
                queueUpload,//
                removeQueue,//
                queueCancel,//
                markQueue,//
                eventAddQueue,//
                eventUploadQueue,//
                idle,//
                workNeeded);
        // dependencies between the properties
        config.dependOn(storage, accountUser);
        // Restores the saved pause state from the lazily created prefs. It sends no notification,
        // so calling it in the middle of the wiring only sets networkPause's starting flag.
        networkPause.loadSettings();
        // dependOn registers tokenAccess as a dependent of each argument, so a change in any of
        // these four rechecks it. addDependents skips duplicates.
        tokenAccess.dependOn(accountUser, config, network, networkPause);
        queueUpload.dependOn(accountUser, config, network, networkPause, tokenAccess);
        removeQueue.dependOn(accountUser, config);
        queueCancel.dependOn(accountUser, config, network, networkPause, tokenAccess);
        markQueue.dependOn(storage);
        eventAddQueue.dependOn(accountUser, config);
        eventUploadQueue.dependOn(accountUser, config, network, networkPause);
        // Every dependency points to a property created earlier in the list, so no recheck chain
        // can loop back. idle hears from all twelve properties before it.
        idle.dependOn(storage, accountUser, config, network, networkPause,
                tokenAccess, queueUpload, removeQueue, queueCancel, markQueue,
                eventAddQueue, eventUploadQueue);
        // Because idle is a source, an idle change reaches workNeeded through idle's
        // notifyDependents. markQueue and eventAddQueue are not among its sources.
        workNeeded.dependOn(storage, accountUser, config, network, networkPause,
                tokenAccess, queueUpload, removeQueue, queueCancel,
                eventUploadQueue, idle);
    }

    @Override
    public void cancel() {
        TLALogger.debug("SyncManagerImpl2::stop:");
        // started is cleared first, under the manager lock, so postRunnableDelayed refuses new
        // work during teardown.
        synchronized (this) {
            started = false;
            // A null token drops every pending runnable and message, including a queued storage
            // timeout (code 1) and queued network results (code 2). That is why stopRequested is
            // reset by hand right after.
            handler.removeCallbacksAndMessages(null);
            storage.stopRequested = false;
            application.getPrefs().removeUploadOnWifiListener(queueUpload);
            application.getConnector().removeListener(accountUser);
            // The final root recheck lets every property see the stopped state; SyncPropertyIdle,
            // for example, then reports idle.
            syncRoot.recheck();
        }
    }

    @Override
    public void start() {
        TLALogger.debug("SyncManagerImpl2::start:");
        // started is set before the root recheck, so properties that post delayed runnables during
        // that recheck are accepted.
        started = true;
        application.getConnector().addListener(accountUser);
        application.getPrefs().addUploadOnWifiListener(queueUpload);
        syncRoot.recheck();
    }

    @Override
    public void onExternalEvent(final AppExternalEvent evt, Intent intent, boolean firstResume) {
        TLALogger.debug("SyncManagerImpl2::onAppEvent: evt=" + evt + " intent=" + intent + " extras=" + DeviceUtils.describeExtras(intent));
        if (evt == null) {
            TLALogger.debug("SyncManagerImpl2::onAppEvent: no event");
        } else if (evt == AppExternalEvent.STORAGE_STATE_CHANGED) {
            // Only an eject intent raises the flag; every other storage change goes straight to
            // the recheck below.
            if ((intent != null) && Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                // flag the storage as stopping; message 1 clears the flag after 5 seconds
                synchronized (this) {
                    storage.stopRequested = true;
                    // Removing the pending message first restarts the 5000 ms window. A second
                    // eject 3 s after the first keeps the flag until 5 s after the second.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 5000L);
                }
            }
            // Runs for every storage change, including just after the flag is set, so storage sees
            // the stop request at once.
            storage.recheck();
        } else if (evt == AppExternalEvent.CONNECTIVITY_STATE_CHANGED) {
            network.recheck();
        } else if (evt == AppExternalEvent.NETWORK_RESUME) {
            // The pause property lifts its pause only if the resume time has passed. Event types
            // other than these three are ignored.
            networkPause.recheck();
        }
    }

    @Override
    public boolean isLoaded() {
        // Computed fresh on each call, not read from the last recheck.
        return idle.isIdle();
    }

    @Override
    public void addListener(DataListenerHost.Callback oneTimeListener) {
        // There is a single slot, so a later call replaces the earlier callback. SyncPropertyIdle
        // invokes it on every idle change it detects.
        idle.callback = oneTimeListener;
    }

    SyncPrefs getSyncPrefs() {
        // Locks the manager, the same monitor the properties take, so two threads cannot create
        // separate SyncPrefs.
        synchronized (this) {
            if (syncPrefs == null) {
                syncPrefs = new SyncPrefs(application);
            }
            return syncPrefs;
        }
    }

    @Override
    public LoadResult getUpstreamScenes(TLObjectBrief forScene, Sender cb) {
        return config.getUpstreamScenes(forScene, cb);
    }

    @Override
    public LoadResult getUpstreamSceneUploadData(TLObjectBrief forScene, TLObjectBrief forTag, Sender cb) {
        return config.getUpstreamSceneUploadData(forScene, forTag, cb);
    }

    @Override
    public LoadResult getUpstreamSceneThumbnail(TLObjectBrief forScene, TLObjectBrief info, TLThumbnailSize size, Sender cb) {
        return config.getUpstreamSceneThumbnail(forScene, info, size, cb);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
    }

    /**
     * Should be called when a scene is ready to upload.
     */
    @Override
    public void notifySceneScheduledToUpload(LocalScene scene) {
        // Analytics are optional; without them only the config property is told.
        EngineReportAnalytics analytics = application.getEngineReportAnalytics();
        if (analytics != null) {
            EngineReportAnalytics.EventRecord evt = new EngineReportAnalytics.EventRecord();
            evt.event = EngineReportAnalytics.Event.SCENE_UPLOAD_STARTED;
            setAnalyticsEventSceneParams(evt, scene);
            analytics.reportRecord(evt);
        }
        config.notifySceneScheduledToUpload(scene);
    }

    /**
     * Should be called to RESUME a scene's upload.
     */
    @Override
    public void resumeUpstreamScene(TLObjectBrief tagUuid) {
        queueUpload.resumeUpstreamScene(tagUuid);
    }

    @Override
    public void removeUpstreamScene(TLObjectBrief sceneBrief) {
        TLALogger.debug("SyncManagerImpl2::removeUpstreamScene: scene:" + CommonUtils.describe(sceneBrief));
        TLALogger.debugSensitive("SyncManagerImpl2::removeUpstreamScene: scene:" + sceneBrief);
        if (sceneBrief == null) {
            TLALogger.debug("SyncManagerImpl2::removeUpstreamScene: no scene");
        } else {
            // Both uuids from the brief are passed with a null target scene; a null brief is only
            // logged.
            config.removeUpstreamScene(sceneBrief.mUuidLocal, sceneBrief.mUuid, null);
        }
    }

    @Override
    public LoadResult editUpstreamScene(TLObjectBrief sceneBrief, Sender cb) {
        return config.editUpstreamScene(sceneBrief, cb);
    }

    @Override
    public boolean needToRefreshRemoteCache(TLObjectBrief info) {
        return config.needToRefreshRemoteCache(info);
    }

    @Override
    public String getRemoteSceneUuid(String localUuid, TLApiTarget target) {
        return config.getRemoteSceneUuid(localUuid, target);
    }

    @Override
    public void addEvent(BackendLogEvent bke) {
        eventAddQueue.addEvent(bke);
    }

    @Override
    protected void handleItems(List list) {
        config.notifyContentRemoved(list);
    }

    boolean isStarted() {
        return started;
    }

    void setAnalyticsEventSceneParams(EngineReportAnalytics.EventRecord evt, LocalScene scene) {
        // Values come from the scene's stored num_upload extra and the application-wide upload
        // counter.
        evt.params.put("upload number", scene.getLongExtra("num_upload"));
        evt.params.put("total upld count", application.getCounters().getNumUpload());

        StatUploadingTags tags = scene.getUploadingTags(false);
        // A scene with no stored stats has them computed now and read again; the second read is
        // used without a further null check.
        if (tags == null) {
            TLALogger.debug("SyncManagerImpl2::setAnalyticsEventSceneParams: no statistics yet - guessing scene was created in previous version - will calculate");
            // old scene - calculate it now
            scene.updateUploadingStats();
            tags = scene.getUploadingTags(false);
        }
        // total count/size
        evt.params.put("tag count", tags.counts[StatUploadingTags.Item.CNT_TOTAL.ordinal()]);
        // image stats
        evt.params.put("total img tag count", tags.counts[StatUploadingTags.Item.CNT_IMAGE.ordinal()]);
        // Each value is read from tags.counts at the ordinal of a StatUploadingTags.Item, so the
        // array must follow that enum's declaration order.
        evt.params.put("gal img tag count", tags.counts[StatUploadingTags.Item.CNT_IMAGE_GALLERY.ordinal()]);
        evt.params.put("cam img tag count", tags.counts[StatUploadingTags.Item.CNT_IMAGE_CAMERA.ordinal()]);
        // video stats
        evt.params.put("video tag count", tags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]);
        evt.params.put("tl video tag count", tags.counts[StatUploadingTags.Item.CNT_VIDEO_TL_LOCAL.ordinal()]);
        evt.params.put("yt video tag count", tags.counts[StatUploadingTags.Item.CNT_VIDEO_YOUTUBE.ordinal()]);
        evt.params.put("total video len", tags.counts[StatUploadingTags.Item.LEN_VIDEO.ordinal()]);
        // link stats
        evt.params.put("link tag count", tags.counts[StatUploadingTags.Item.CNT_LINK.ordinal()]);
        evt.params.put("link img tag count", tags.counts[StatUploadingTags.Item.CNT_LINK_IMAGE.ordinal()]);
        // interaction stats
        evt.params.put("nonDefaultNubbinCnt", tags.counts[StatUploadingTags.Item.CNT_NUBBIN_NONDEFAULT.ordinal()]);
        evt.params.put("customNubbinCnt", tags.counts[StatUploadingTags.Item.CNT_NUBBIN_CUSTOM.ordinal()]);
        // addition stats
        evt.params.put("offered auto tags", tags.counts[StatUploadingTags.Item.CNT_AUTO_OFFERED.ordinal()]);
        evt.params.put("deleted auto tags", tags.counts[StatUploadingTags.Item.CNT_AUTO_DELETED.ordinal()]);
        evt.params.put("added non-auto tags", tags.counts[StatUploadingTags.Item.CNT_NONAUTO.ordinal()]);
        // visibility
        evt.params.put("unlisted", (scene.visibility == TLObjectVisibility.UNLISTED) ? EngineReportAnalytics.BooleanYesNo.YES : EngineReportAnalytics.BooleanYesNo.NO);
    }

    /**
     * Returns true only when the manager is started, the runnable is non-null and
     * Handler.postDelayed accepted it. Each refusal is logged with debugName.
     */
    boolean postRunnableDelayed(Runnable r, long delayMillis, String debugName) {
        boolean rv = true;
        do {
            if (!started) {
                rv = false;
                TLALogger.debug("SyncManagerImpl2::postRunnableDelayed: [" + debugName + "] not started");
                break;
            }
            if (r == null) {
                rv = false;
                TLALogger.debug("SyncManagerImpl2::postRunnableDelayed: [" + debugName + "] no runnable");
                break;
            }
            // Delays under 1 ms are raised to 1; for example, 0 or -200 both become 1 ms.
            if (!handler.postDelayed(r, Math.max(1L, delayMillis))) {
                rv = false;
                TLALogger.debug("SyncManagerImpl2::postRunnableDelayed: [" + debugName + "] postDelayed failed");
                break;
            }
        } while (false);
        return rv;
    }

    void removeRunnable(Runnable r) {
        // A null runnable is skipped; otherwise pending posts of r are removed whether or not the
        // manager is started.
        if (r != null) {
            handler.removeCallbacks(r);
        }
    }

    /**
     * Gives the sync properties access to the manager's internals.
     */
    class SyncContext {
        /**
         * Each accessor reads the enclosing manager's member at call time, so properties always
         * see its current value.
         */
        TLAApplication getApplication() {
            return application;
        }

        DataProviderImpl getDataProvider() {
            return components;
        }

        DbLocalDataImpl getLocalData() {
            return SyncManagerImpl2.this.getLocalData();
        }

        void putPreference(String key, String value) {
            SyncManagerImpl2.this.putPreference(key, value);
        }

        Executor getWorkExecutor() {
            return SyncManagerImpl2.this.getWorkExecutor();
        }

        protected final Executor getSerialExecutor() {
            return SyncManagerImpl2.this.getSerialExecutor();
        }
    }
}
