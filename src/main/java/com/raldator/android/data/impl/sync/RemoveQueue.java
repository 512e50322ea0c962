/*
 * Drives deletion of the scenes and content listed in the current user's sync config: recheck
 * takes the first pending entry of removeScenes and of removedContent, runs one RemoveTask for
 * them on the shared remove executor, and onTaskCompleted drops the handled entries from the
 * remembered snapshot before rechecking for the next pair. The queue runs only while the manager
 * is started and the config belongs to the signed-in user. It remembers the last user brief and
 * config object, and a change in either aborts the running task and notifies dependents even if
 * the state stays the same.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.LocalSceneSyncRemove;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

import java.util.Map;

class RemoveQueue extends SyncProperty {
    private StateQueue state = StateQueue.IDLE;
    private final SyncManagerImpl2 manager;
    private LocalSceneSyncRemove currentTask;
    private TLObjectBrief lastBrief;
    /**
     * Config object seen at the last notifying recheck; onTaskCompleted edits its maps in place.
     */
    private SyncConfigData lastSnapshot;

    public RemoveQueue(SyncManagerImpl2 manager) {
        this.manager = manager;
    }

    @Override
    void recheck() {
        StateQueue currentState = StateQueue.IDLE;

        // Defaults for a stopped manager, where the new user and config stay null: each counts as
        // changed only if something was remembered before, e.g. lastBrief set and lastSnapshot
        // null gives userChanged true and configChanged false.
        boolean userChanged = !CommonUtils.equalsNullSafe(lastBrief, null);
        boolean configChanged = lastSnapshot != null;
        TLObjectBrief newUser = null;
        SyncConfigData newConfig = null;

        if (manager.isStarted()) {
            newUser = manager.accountUser.getBrief();
            userChanged = !CommonUtils.equalsNullSafe(lastBrief, newUser);

            if (newUser != null) {
                // The config data is only used when it belongs to the current user
                if (manager.config.getSyncData() != null && CommonUtils.equalsNullSafe(newUser, manager.config.getUser())) {
                    newConfig = manager.config.getSyncData();
                    // Identity comparison: only a different SyncConfigData object counts as a
                    // change, so entries removed from the same object by onTaskCompleted do not
                    // abort anything.
                    configChanged = newConfig != lastSnapshot;

                    if (newConfig != null
                            && (!newConfig.removeScenes.isEmpty() || !newConfig.removedContent.isEmpty())) {
                        currentState = StateQueue.RUNNING;
                    }
                }
            }
        }

        // A running task was built from the old user or config, so it is canceled when either
        // changes, even if the queue stays RUNNING.
        boolean abort = (userChanged || configChanged)  && currentTask != null;
        LocalScene scene = null;
        LocalContent content = null;
        if (currentState == StateQueue.RUNNING) {
            if (currentTask == null) {
                // One task may carry both a scene and a content item; RUNNING guarantees at least
                // one of them is non-null. Each is the first entry in its map's iteration order.
                if (!newConfig.removeScenes.isEmpty()) {
                    scene  = (LocalScene) ((Map.Entry) newConfig.removeScenes.entrySet().iterator().next()).getValue();
                } else {
                    scene = null;
                }

                if (!newConfig.removedContent.isEmpty()) {
                    content  = (LocalContent) ((Map.Entry) newConfig.removedContent.entrySet().iterator().next()).getValue();
                } else {
                    content = null;
                }

                LocalSceneSyncRemove task = new RemoveTask(this, manager.context.getDataProvider(),
                        manager.host, scene, content);
                task.execute(SyncManagerImpl2.removeExecutor, new Void[0]);
                currentTask = task;
            }
        } else if (currentTask != null) {
            currentState = StateQueue.STOPPING;
            abort = true;
        }

        // A task that is already aborted is not canceled again on later rechecks.
        if (abort && !currentTask.isAborted()) {
            currentTask.cancel();
        }

        // The remembered user and config are assigned only here, so they always match what
        // dependents were last told.
        if (state != currentState || userChanged || configChanged) {
            TLALogger.debug("SyncPropertyQueueRemove::recheck: new=" + currentState + " was=" + state
                    + " user.ch=" + userChanged + " cfg.ch=" + configChanged);
            state = currentState;
            lastBrief = newUser;
            lastSnapshot = newConfig;
            notifyDependents();
        }
    }

    void onTaskCompleted(LocalScene scene, LocalContent content, int res, boolean success, boolean stopped) {
        TLALogger.debug("SyncPropertyQueueRemove::onTaskCompleted: scene: " + CommonUtils.describe(scene)
                + " content=" + CommonUtils.describe(content)
                + " res=" + Integer.toHexString(res) + " exc=" + success + " stopped=" + stopped);
        TLALogger.debugSensitive("SyncPropertyQueueRemove::onTaskCompleted: scene: " + scene
                + " content=" + content
                + " res=" + Integer.toHexString(res) + " exc=" + success + " stopped=" + stopped);

        currentTask = null;

        // A stopped task leaves its entries in the config, so the next running recheck picks them
        // again.
        if (stopped) {
            TLALogger.debug("SyncPropertyQueueRemove::onTaskCompleted: stopped: scene: " + CommonUtils.describe(scene)
                    + " content=" + CommonUtils.describe(content)
                    + " res=" + Integer.toHexString(res) + " exc=" + success + " stopped=" + stopped);
            TLALogger.debugSensitive("SyncPropertyQueueRemove::onTaskCompleted: stopped: scene: " + scene
                    + " content=" + content
                    + " res=" + Integer.toHexString(res) + " exc=" + success + " stopped=" + stopped);
        } else {
            // An entry leaves the queue when its item reached REMOVED or when the task returned no
            // value (the success flag from RemoveTask); otherwise it stays and is retried on the
            // next recheck.
            if (content != null) {
                if (content.state == LocalObject.State.REMOVED) {
                    TLALogger.debug("SyncPropertyQueueRemove::onTaskCompleted: completed with "
                            + "removing: content=" + CommonUtils.describe(content)
                            + " res=" + Integer.toHexString(res) + " exc=" + success);
                    TLALogger.debugSensitive("SyncPropertyQueueRemove::onTaskCompleted: completed with "
                            + "removing: content=" + content
                            + " res=" + Integer.toHexString(res) + " exc=" + success);
                    lastSnapshot.removedContent.remove(content.uuid);
                } else if (success) {
                    TLALogger.debug("SyncPropertyQueueRemove::onTaskCompleted: failed due to "
                            + "exception: content=" + CommonUtils.describe(content)
                            + " res=" + Integer.toHexString(res));
                    TLALogger.debugSensitive("SyncPropertyQueueRemove::onTaskCompleted: failed due to "
                            + "exception: content=" + content
                            + " res=" + Integer.toHexString(res));
                    lastSnapshot.removedContent.remove(content.uuid);
                }
            }

            if (scene != null) {
                if (scene.state == LocalObject.State.REMOVED) {
                    TLALogger.debug("SyncPropertyQueueRemove::onTaskCompleted: completed with "
                            + "removing: scene: " + CommonUtils.describe(scene)
                            + " res=" + Integer.toHexString(res) + " exc=" + success);
                    TLALogger.debugSensitive("SyncPropertyQueueRemove::onTaskCompleted: completed with "
                            + "removing: scene: " + scene
                            + " res=" + Integer.toHexString(res) + " exc=" + success);
                    lastSnapshot.removeScenes.remove(scene.uuid);
                } else if (success) {
                    TLALogger.debug("SyncPropertyQueueRemove::onTaskCompleted: failed due to "
                            + "exception: scene: " + CommonUtils.describe(scene)
                            + " res=" + Integer.toHexString(res));
                    TLALogger.debugSensitive("SyncPropertyQueueRemove::onTaskCompleted: failed due to "
                            + "exception: scene: " + scene
                            + " res=" + Integer.toHexString(res));
                    lastSnapshot.removeScenes.remove(scene.uuid);
                }
            }
        }

        // Starts the next pending pair, or settles to IDLE once both maps are empty.
        recheck();
    }

    public StateQueue getState() {
        return state;
    }
}
