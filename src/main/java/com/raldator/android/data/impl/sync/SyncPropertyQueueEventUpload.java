/*
 * Drains the locally stored queue of backend log events by uploading them one at a time. recheck
 * decides whether the queue should run from the manager's started state, the signed-in user, the
 * sync config, the network and the storage. When it should, recheck starts an
 * UploadTaskWithCallback on the shared upload executor; when it should not, it cancels any live
 * task. When a task ends, onTaskCompleted posts a delayed RecheckRunnable that acts as a pause
 * between uploads, then calls recheck at once. brief, item, state, task and scheduled are the
 * state these calls share, and each change of state, user or config notifies dependents.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.BackendLogEvent;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.android.data.impl.LogEntryHolder;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestLogBase;
import com.raldator.common.protocol.TLApiSceneLogRequest;
import com.raldator.common.protocol.TLApiTagLogRequest;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Cancelable;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLRequestCompletion;

public class SyncPropertyQueueEventUpload extends SyncProperty {

    private final SyncManagerImpl2 manager;
    /**
     * Sync config committed together with brief by the last notifying recheck.
     */
    private SyncConfigData item;

    private StateQueue state;

    /**
     * The single in-flight upload; recheck starts another only while this is null.
     */
    private UploadTask task;

    /**
     * User committed by the last notifying recheck; compared with the account user to detect a
     * user change.
     */
    private TLObjectBrief brief;

    /**
     * True while a RecheckRunnable is posted; package-visible so RecheckRunnable can clear it.
     */
    boolean scheduled;

    private final Runnable runnable = new RecheckRunnable(this);

    public SyncPropertyQueueEventUpload(SyncManagerImpl2 manager) {
        this.state = StateQueue.IDLE;

        this.manager = manager;
    }

    /**
     * Unless the task was stopped, posts one delayed recheck with the pause clamped to 100..5000
     * ms: a pause of 0 waits 100, 500 after a network error stays 500, and 1000 after BUSY stays
     * 1000. Because scheduled is now set, the immediate recheck below keeps the queue idle unless
     * the user or config changed, so the next upload waits for the delay.
     */
    void onTaskCompleted(BackendLogEvent event, long pause, boolean exc, boolean stopped) {
        TLALogger.debug("SyncPropertyQueueEventUpload::onTaskCompleted: evt=" + (event != null) + " pause=" + pause + "ms exc=" + exc + " stopped=" + stopped);

        task = null;

        if (stopped) {
            TLALogger.debug("SyncPropertyQueueEventUpload::onTaskCompleted: stopped: evt=" + (event != null) + " pause=" + pause + "ms exc=" + exc + " stopped=" + stopped);
        } else {
            if (!scheduled && manager.postRunnableDelayed(runnable, Math.min(5000, Math.max(pause, 100)), "SyncPropertyQueueEventUpload::onTaskCompleted")) {
                // Set only when posting succeeded, since a set flag with no posted runnable would
                // hold the queue idle with nothing to clear it.
                scheduled = true;
            }

            if (event != null) {
                TLALogger.debug("SyncPropertyQueueEventUpload::onTaskCompleted: processed");
                // event is non-null only when the task removed an event from storage, so the
                // config hears once per removed event.
                manager.config.onEventProcessed();
            }
        }

        recheck();
    }

    @Override
    void recheck() {
        StateQueue nstate = StateQueue.IDLE;
        // nuser and config start as whether brief and item are set, so when both are about to
        // become null this counts as a change.
        boolean nuser = !CommonUtils.equalsNullSafe(brief, null);
        boolean config = (item != null);

        TLObjectBrief user;
        SyncConfigData config1;
        boolean nsegue;

        // nsegue means any pending delay must be dropped: the manager is stopped, there is no
        // user, the sync config is missing or belongs to another user, there is no network,
        // storage is not ready, or the user or config changed.
        if (!manager.isStarted()) {
            nsegue = true;
            user = null;
            config1 = null;
        } else {
            user = manager.accountUser.getBrief();

            nuser = !CommonUtils.equalsNullSafe(brief, user);

            if (user == null) {
                nsegue = true;
                config1 = null;
            } else if (manager.config.getSyncData() != null) {
                // Config belonging to another user is ignored and not committed.
                if (!CommonUtils.equalsNullSafe(user, manager.config.getUser())) {
                    nsegue = true;
                    config1 = null;
                } else {
                    config1 = manager.config.getSyncData();

                    // Reference comparison: a new SyncConfigData instance counts as a change even
                    // with equal content.
                    config = (item != config1);

                    final SyncManagerImpl.StateNetwork snetwork = manager.network.getCachedState();

                    if (snetwork == SyncManagerImpl.StateNetwork.NONE) {
                        nsegue = true;
                    } else {
                        if (!manager.storage.getReady()) {
                            nsegue = true;
                        } else {
                            // Example: with the same user, the same config and 3 queued events,
                            // nsegue is false; with scheduled false the state becomes RUNNING, and
                            // with scheduled true it stays IDLE.
                            nsegue = nuser || config;

                            // a pending delayed recheck with nothing changed keeps the queue from running
                            if (!(scheduled && !nsegue) && config1.eventCount > 0) {
                                nstate = StateQueue.RUNNING;
                            }
                        }
                    }
                }
            } else {
                nsegue = true;
                config1 = null;
            }
        }

        // A change or an unusable environment cancels the pending pause, so it cannot delay the
        // next decision.
        if (nsegue) {
            if (scheduled) {
                manager.removeRunnable(this.runnable);
                scheduled = false;
            }
        }

        boolean stop;

        // Not running while a task is alive gives STOPPING; the state returns to IDLE on the
        // recheck after that task completes.
        if (nstate != StateQueue.RUNNING) {
            if (task != null) {
                nstate = StateQueue.STOPPING;
                stop = true;
            } else {
                stop = false;
            }
        } else {
            // While running, a user or config change cancels the in-flight task rather than
            // starting one in this call; its completion rechecks and can then start a task for the
            // new user. user is non-null here because RUNNING is only set after the user check.
            stop = (nuser || config) && task != null;

            if (task == null) {
                final TLAApplication app = manager.context.getApplication();

                // The task captures the user's local uuid and API target now and keeps them, so a
                // later user change is handled by cancelling it.
                final UploadTask task = new UploadTaskWithCallback(this, manager.host, manager.context.getLocalData(), app.getEngineHttp(), app.getConnector().api, user.mUuidLocal, user.mTarget);
                task.execute(SyncManagerImpl2.eventUploadExecutor);
                this.task = task;
            }
        }

        // cancel only sets the task's flag; the upload in progress still finishes, and
        // UploadTaskWithCallback reports the flag as stopped.
        if (stop && !task.isCancelled())
            task.cancel();

        // Commits state, user and config together, so the next recheck compares against what
        // dependents were last told.
        if (state != nstate || nuser || config) {
            TLALogger.debug("SyncPropertyQueueEventUpload::recheck: new=" + nstate + " was=" + state + " user.ch=" + nuser + " cfg.ch=" + config);

            state = nstate;
            brief = user;
            item = config1;

            notifyDependents();
        }
    }

    public StateQueue getState() {
        return state;
    }

    /**
     * One pass over the queue: reads the first event for the user uuid, uploads it, and returns
     * true only when the event was removed from storage. lastEvent and retryDelay are left for the
     * completion callback; cancelled is never read during the pass.
     */
    static class UploadTask extends BackgroundTask<Void, Void, Boolean> implements Cancelable {

        protected final SyncManagerImpl.SyncHost listener;

        protected final TLHttpClient http;
        protected final ProtocolContext api;

        private final DbLocalDataImpl storage;
        private final String uuid;
        private final TLApiTarget target;

        protected boolean cancelled;
        protected BackendLogEvent lastEvent;
        protected long retryDelay;

        public UploadTask(SyncManagerImpl.SyncHost listener, DbLocalDataImpl storage, TLHttpClient http, ProtocolContext api, String uuid, TLApiTarget target) {
            this.listener = listener;
            this.storage = storage;
            this.http = http;
            this.api = api;

            this.uuid = uuid;
            this.target = target;
        }

        @Override
        public final void cancel() {
            cancelled = true;
        }

        public final boolean isCancelled() {
            return cancelled;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // failed: the event is done with and leaves the queue; retry: it stays for a later attempt
            boolean failed = false;
            boolean retry = false;
            LogEntryHolder evt = null;
            TLApiRequestLogBase elog = null;

            if (!listener.isRunning()) {
                TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: no storage");
            } else {
                // Each pass handles at most one event.
                evt = storage.getFirstEventAndIncreaseRetryCount(uuid);

                if (evt == null) {
                    TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: no events");
                } else {
                    lastEvent = evt.event;

                    // Dropped without sending: events rejected by acceptsAtLevel at level 0, and
                    // events whose read count exceeds 3.
                    if (!CommonUtils.acceptsAtLevel(evt.event, TLALogger.getLogger(), 0)) {
                        TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: invalid event");

                        failed = true;
                    } else if (evt.count > 3) {
                        TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: maximum retry count exeeded");

                        failed = true;
                    }  else {
                        final SyncManagerImpl.StateNetwork snetwork = listener.getNetworkState();

                        // With no network the event stays queued and nothing is sent; see the
                        // count write-back at the end.
                        if (snetwork == SyncManagerImpl.StateNetwork.NONE) {
                            retry = true;
                        } else {
                            // Scene events send content as the channel id, and tag events send
                            // targetId as the thing, each under its own event name.
                            switch (evt.event.type) {
                                case SCENE_VIEW:
                                    final TLApiSceneLogRequest eview = new TLApiSceneLogRequest(api, target);
                                    eview.setEventName("scene.view");
                                    eview.setChannelId(evt.event.content);
                                    elog = eview;
                                    break;

                                case SCENE_HOVER:
                                    final TLApiSceneLogRequest ehover = new TLApiSceneLogRequest(api, target);
                                    ehover.setEventName("scene.hover");
                                    ehover.setChannelId(evt.event.content);
                                    elog = ehover;
                                    break;

                                case TAG_HOVER:
                                    final TLApiTagLogRequest thover = new TLApiTagLogRequest(api, target);
                                    thover.setEventName("hover");
                                    thover.setThing(evt.event.targetId);
                                    elog = thover;
                                    break;

                                case TAG_CLICK:
                                    final TLApiTagLogRequest tclick = new TLApiTagLogRequest(api, target);
                                    tclick.setEventName("click");
                                    tclick.setThing(evt.event.targetId);
                                    elog = tclick;
                                    break;

                                case TAG_HOVER_END:
                                    final TLApiTagLogRequest tend = new TLApiTagLogRequest(api, target);
                                    tend.setEventName("hoverend");
                                    tend.setThing(evt.event.targetId);
                                    elog = tend;
                                    break;
                            }

                            elog.setUserId(evt.event.sceneId);
                            elog.setTimestamp(evt.event.durationMs);
                            elog.setDirty(evt.event.dwelled);

                            final TLRequestCompletion result = http.execute(elog);

                            listener.request(result);

                            // ERROR_NETWORK keeps the event and sets a 500 pause for the next
                            // recheck; any other error drops it.
                            if (result != TLRequestCompletion.SUCCESS) {
                                if (result == TLRequestCompletion.ERROR_NETWORK) {
                                    retryDelay = 500;
                                } else {
                                    failed = true;
                                }
                            } else {
                                final TLApiRequestLogBase.Response resp = (TLApiRequestLogBase.Response) elog.getResponse();
                                // SUCCEEDED, FAILED and any other reply remove the event; only
                                // BUSY keeps it, with a 1000 pause.
                                switch (resp) {
                                    case SUCCEEDED:
                                        TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: sent: " + evt.event);

                                        failed = true;
                                        break;

                                    case FAILED:
                                        TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: failed");

                                        failed = true;
                                        break;

                                    case BUSY:
                                        TLALogger.debug("SyncPropertyQueueEventUpload::Task::doInBackgroundOrFail: back-end is busy");

                                        retryDelay = 1000;
                                        break;

                                    default:
                                        failed = true;
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            // Storage is left as it is when there was no event, when the event is kept after a
            // network error or BUSY, or when the listener stopped during the pass.
            if (evt == null || (!failed && !retry) || !listener.isRunning()) {
                return false;
            }

            // Removal is keyed by the event's timestamp; true tells the callback that an event
            // left the queue.
            if (failed) {
                storage.removeEvent(evt.timestamp);
                return true;
            } else {
                // Offline pass: the retry count is written back as evt.count - 1, while
                // network-error and BUSY passes leave the count as it was read.
                storage.updateEventRetryCount(evt.timestamp, evt.count - 1);
                return false;
            }
        }
    }
}
