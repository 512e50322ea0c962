/*
 * Drains the scenes in the sync config's cancelUploadScenes map, one CancelSyncTask at a time.
 * recheck works out the wanted state from the manager: started flag, current user, that user's
 * sync data, network, pause and token account. It starts a task for the first eligible scene on
 * the shared cancel executor, or cancels the running task when conditions no longer hold. The task
 * reports back through onTaskCompleted, which clears the task, updates the map or token state and
 * calls recheck again. Each recheck compares its results with the recorded fields and calls
 * notifyDependents only when something differs.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.LocalSceneSyncUploadCancel;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

/** A synchronization property that looks after the scene uploads cancelations. */
class SyncPropertyQueueCancel extends SyncProperty {
    /**
     * Source of every input recheck reads, and of the host and the data provider the task uses.
     */
    private final SyncManagerImpl2 context;

    /**
     * The value recorded at the last recheck that saw a change; the next recheck compares against
     * these fields to decide whether to log and notify.
     */
    private StateQueue state = StateQueue.IDLE;
    private boolean paused;
    private TLObjectBrief user;
    private SyncConfigData scenes;
    private TLAAccount account;
    /**
     * At most one task exists; it is set when launched and cleared only in onTaskCompleted, so a
     * cancelled task still blocks a new launch until it reports back.
     */
    private LocalSceneSyncUploadCancel task;

    public SyncPropertyQueueCancel(SyncManagerImpl2 context) {
        this.context = context;
    }

    @Override
    void recheck() {
        StateQueue state2 = StateQueue.IDLE;

        // These defaults cover the not-started case. Any previously recorded user, scene data or
        // account counts as changed because the new values stay null.
        boolean user_changed = !CommonUtils.equalsNullSafe(user, null);
        boolean scenes_changed = scenes != null;
        boolean account_changed = account != null;

        TLObjectBrief user2 = null;
        SyncConfigData scenes2 = null;
        boolean paused2 = false;
        TLAAccount account2 = null;

        if (context.isStarted()) {
            user2 = context.accountUser.getBrief();
            user_changed = !CommonUtils.equalsNullSafe(user, user2);
            if (user2 != null && context.config.getSyncData() != null) { // if there is scenes synchronization data and is for right user
                if (CommonUtils.equalsNullSafe(user2, context.config.getUser())) {
                    scenes2 = context.config.getSyncData();
                    // Reference comparison: a new SyncConfigData object counts as a change even if
                    // its contents are equal.
                    scenes_changed = scenes != scenes2;
                    // Test things in the order data flows. If we have no object then we obviously have nothing to do.
                    // Thereafter, check are there new scenes in the cfg that needs to be canceled.
                    boolean scene_found = false;
                    if (scenes2 != null && !scenes2.cancelUploadScenes.isEmpty()) { // if have scenes to cancel
                        for (LocalScene scene : scenes2.cancelUploadScenes.values()) {
                            synchronized (scene) {
                                // Scenes with flag 1 never count as pending work here or in the
                                // launch loop below.
                                if ((scene.tagFlags & 1) != 0) {
                                    continue;
                                }
                                // got scene that is in need to be canceled
                                scene_found = true;
                                break;
                            }
                        }
                        // pending work that is not run is reported as paused
                        paused2 = scene_found;

                        // The first condition that fails leaves state2 IDLE, while paused2 stays
                        // true when a pending scene exists.
                        if (!scene_found) {
                            // no scene to cancel yet
                        } else if (context.network.getCachedState() == SyncManagerImpl.StateNetwork.NONE) {
                            // won't cancel, if there is no active network
                        } else if (context.networkPause.isPaused()) {
                            // do not run while sync is restricted
                        } else if (context.tokenAccess.getAccount() == null) {
                            // got no server account to use
                        } else if (!CommonUtils.equalsNullSafe(user2, context.tokenAccess.getScene())) {
                            // got not account of that user
                        } else {
                            account2 = context.tokenAccess.getAccount();
                            // Also a reference comparison, so an equal but new account object is
                            // reported as changed.
                            account_changed = account != account2;
                            if (account2 != null) {
                                // runs on any network while some scene lacks flag 4, otherwise only on Wi-Fi
                                boolean scene_canceled = true;
                                // One scene without flag 1 and flag 4 is enough to allow running off Wi-Fi.
                                for (LocalScene scene : scenes2.cancelUploadScenes.values()) {
                                    synchronized (scene) {
                                        if ((scene.tagFlags & 1) != 0 || (scene.tagFlags & 4) != 0) {
                                            continue;
                                        }
                                    }
                                    scene_canceled = false;
                                    break;
                                }
                                // Example: with one pending scene that has flag 4, scene_canceled
                                // stays true, so the queue runs only on WIFI. Add a pending scene
                                // without flag 4 and it runs on any active network.
                                if (!scene_canceled || context.network.getCachedState() == SyncManagerImpl.StateNetwork.WIFI) {
                                    state2 = StateQueue.RUNNING;
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean sign = false;
        if (state2 == StateQueue.RUNNING) {
            if (task != null) {
                // user or scene list changed -> stop the running task; an account change alone does not
                if ((user_changed || scenes_changed) && task != null) {
                    sign = true;
                }
            }

            if (task == null) {
                final LocalScene scene2;
                {
                    LocalScene scene = null;
                    // Applies the same flag-1 and flag-4 rules as the RUNNING test above. That
                    // test is what lets scene2 be used without a null check.
                    for (LocalScene s : scenes2.cancelUploadScenes.values()) {
                        if ((s.tagFlags & 1) != 0) {
                            continue;
                        }
                        if ((s.tagFlags & 4) != 0 &&
                                context.network.getCachedState() != SyncManagerImpl.StateNetwork.WIFI) {
                            continue;
                        }
                        scene = s;
                        break;
                    }
                    scene2 = scene;
                }

                // A scene still uploading when its cancel starts is reported to analytics as a
                // failed upload with reason "canceled", but only if an analytics engine is
                // available.
                if (scene2.state == LocalObject.State.UPLOADING) {
                    final EngineReportAnalytics an = context.context.getApplication().getEngineReportAnalytics();
                    if (an != null) {
                        final EngineReportAnalytics.EventRecord r = new EngineReportAnalytics.EventRecord();
                        r.event = EngineReportAnalytics.Event.SCENE_UPLOAD_FAILED;
                        r.params.put("reason", "canceled");
                        context.setAnalyticsEventSceneParams(r, scene2);
                        an.reportRecord(r);
                    }
                }

                LocalSceneSyncUploadCancel task2 = new CancelSyncTask(this, context.context.getDataProvider(), context.host, scene2, account2);
                task2.execute(SyncManagerImpl2.cancelExecutor);
                // Storing the task keeps later rechecks from launching a second one until
                // onTaskCompleted clears it.
                task = task2;
            }
            // Work is not reported as paused while the queue is running.
            paused2 = false;
        } else {
            if (task != null) {
                sign = true;
                // The task is no longer wanted but has not reported back, so the queue reports
                // STOPPING until onTaskCompleted runs.
                state2 = StateQueue.STOPPING;
            }
        }

        // The isAborted check stops a task from being cancelled again on every recheck that
        // happens before it finishes.
        if (sign && !task.isAborted()) {
            task.cancel();
        }

        boolean paused_changed = paused != paused2;
        if (state != state2 || paused_changed || user_changed || scenes_changed || account_changed) {
            TLALogger.debug("SyncPropertyQueueCancel::recheck: new=" + state2
                + " was=" + state + " pause=" + paused2 + " (was="
                + paused + ")"
                + " user.ch=" + user_changed + " cfg.ch="
                + scenes_changed + " acc.ch=" + account_changed);

            state = state2;
            paused = paused2;
            user = user2;
            scenes = scenes2;
            account = account2;
            notifyDependents();
        }
    }

    /**
     * Completion callback from CancelSyncTask. result is the task's code, exc marks a missing
     * result, and stopped marks an aborted task.
     */
    void onTaskCompleted(LocalScene scene, TLAAccount requestAccount, int result, boolean exc, boolean stopped) {
        TLALogger.debug("SyncPropertyQueueCancel::onTaskCompleted: " +
                "scene: " + CommonUtils.describe(scene) + " res=" + Integer.toHexString(result) + " exc=" + exc + " stopped=" + stopped);
        TLALogger.debugSensitive("SyncPropertyQueueCancel::onTaskCompleted: " +
                "scene: " + scene + " res=" + Integer.toHexString(result) + " exc=" + exc + " stopped=" + stopped);

        // Cleared before the final recheck so that recheck can launch the task for the next scene.
        task = null;

        // A stopped task leaves the scene in cancelUploadScenes so it is retried on a later
        // recheck.
        if (stopped) {
            TLALogger.debug("SyncPropertyQueueCancel::onTaskCompleted: stopped: " +
                    "scene: " + CommonUtils.describe(scene) + " res=" + Integer.toHexString(result) + " exc=" + exc + " stopped=" + stopped);
            TLALogger.debugSensitive("SyncPropertyQueueCancel::onTaskCompleted: stopped: " +
                    "scene: " + scene + " res=" + Integer.toHexString(result) + " exc=" + exc + " stopped=" + stopped);
        } else {
            // The cancel took effect, so the scene leaves the queue.
            if (scene.state == LocalObject.State.REMOVED) { // removed in the meantime
                TLALogger.debug("SyncPropertyQueueCancel::onTaskCompleted: completed with canceling: " +
                        "scene: " + CommonUtils.describe(scene) + " res=" + Integer.toHexString(result) + " exc=" + exc);
                TLALogger.debugSensitive("SyncPropertyQueueCancel::onTaskCompleted: completed with canceling: " +
                        "scene: " + scene + " res=" + Integer.toHexString(result) + " exc=" + exc);

                scenes.cancelUploadScenes.remove(scene.uuid);
            } else if (exc) {
                TLALogger.debug("SyncPropertyQueueCancel::onTaskCompleted: failed due to exception: " +
                        "scene: " + CommonUtils.describe(scene) + " res=" + Integer.toHexString(result));
                TLALogger.debugSensitive("SyncPropertyQueueCancel::onTaskCompleted: failed due to exception: " +
                        "scene: " + scene + " res=" + Integer.toHexString(result));
                // A failed task also removes the scene, so it is not retried on every recheck.
                scenes.cancelUploadScenes.remove(scene.uuid);
            } else {
                // Otherwise the scene stays in the map and may be picked again. Result bit 8 (for
                // example 0x8) marks a copy of the request account as TOKEN_INVALID for the
                // connector.
                if ((result & 8) != 0) {
                    TLALogger.debug("SyncPropertyQueueCancel::onTaskCompleted: token became invalid");
                    TLAAccount updated = new TLAAccount(requestAccount);
                    updated.state = TLAAccountState.TOKEN_INVALID;
                    context.context.getApplication().getConnector().markTokensInvalid(updated);
                }
            }
        }

        // Picks the next scene or updates state now that the task slot is free.
        recheck();
    }

    public StateQueue getState() {
        return state;
    }
}
