/*
 * Serializes mark requests for local scenes: markToCancel and markToRemove set a scene's state and
 * timestamp, append it to a pending list and call recheck, which starts at most one MarkTask at a
 * time on the shared mark executor. When the task posts back, onTaskCompleted drops the scene from
 * both lists unless it was stopped, informs the config and calls recheck again to start the next
 * one. recheck also derives the queue state (IDLE, RUNNING or STOPPING), cancels the running task
 * once the manager or storage is no longer ready, and notifies dependents whenever that state
 * changes.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;

import java.util.ArrayList;

class MarkQueue extends SyncProperty {
    private StateQueue state = StateQueue.IDLE;
    private final SyncManagerImpl2 manager;
    private SceneSaveTask currentTask;
    /**
     * Scenes waiting for their upload to be canceled; these are always served before anything in
     * toRemove.
     */
    private final ArrayList<LocalScene> toCancel = new ArrayList<>();
    private final ArrayList<LocalScene> toRemove = new ArrayList<>();

    public MarkQueue(SyncManagerImpl2 manager) {
        this.manager = manager;
    }

    @Override
    void recheck() {
        // Recomputed on every call; the queue runs only while the manager is active, the storage
        // is ready and a request is pending.
        StateQueue currentState = StateQueue.IDLE;

        if (manager.isStarted() && manager.storage.getReady()
                && (!toCancel.isEmpty()  || !toRemove.isEmpty())) {
            currentState = StateQueue.RUNNING;
        }

        boolean abort = false;
        if (currentState == StateQueue.RUNNING) {
            // Only one task runs at a time; while currentTask is set, new requests just wait in
            // the lists until onTaskCompleted clears it and rechecks.
            if (currentTask == null) {
                LocalScene scene = null;

                // Cancel requests are handled before remove requests
                if (!toCancel.isEmpty()) {
                    scene = toCancel.get(0);
                } else if (!toRemove.isEmpty()) {
                    scene = toRemove.get(0);
                }

                SceneSaveTask task = new MarkTask(this, manager, manager.context.getLocalData(), scene);
                task.execute(SyncManagerImpl2.markExecutor, new Void[0]);
                currentTask = task;
            }
        } else if (currentTask != null) {
            currentState = StateQueue.STOPPING;
            abort = true;
        }

        if (abort && !currentTask.isDone()) {
            currentTask.cancel();
        }

        if (state != currentState) {
            TLALogger.debug("SyncPropertyQueueMark::recheck: new=" + currentState + " was=" + state);
            state = currentState;
            notifyDependents();
        }
    }

    void onTaskCompleted(LocalScene scene, boolean res, boolean stopped) {
        TLALogger.debugSensitive("SyncPropertyQueueMark::onTaskCompleted: scene: " + scene + " succeeded=" + res + " stopped=" + stopped);
        TLALogger.debug("SyncPropertyQueueMark::onTaskCompleted: scene: " + CommonUtils.describe(scene) + " succeeded=" + res + " stopped=" + stopped);

        currentTask = null;
        // A stopped task leaves its scene queued, so the same scene is picked again from the head
        // of its list the next time the queue runs.
        if (stopped) {
            TLALogger.debug("SyncPropertyQueueMark::onTaskCompleted: stopped: scene: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("SyncPropertyQueueMark::onTaskCompleted: stopped: scene: " + scene);
        } else {
            // A scene marked for both cancel and remove sits in both lists, and one completed task
            // clears it from both.
            toCancel.remove(scene);
            toRemove.remove(scene);
            manager.config.removeUpstreamScene(null, null, scene);
        }

        recheck();
    }

    public boolean markToCancel (LocalScene scene) {
        if (scene == null) {
            TLALogger.debug("SyncPropertyQueueMark::markToCancel: no scene");
            return false;
        } else if (scene.state == LocalObject.State.CANCELING_UPLOAD) {
            TLALogger.debug("SyncPropertyQueueMark::markToCancel: already marked");
            return false;
        }

        // The new state is what the guard above checks, so a second call for the same scene is
        // rejected while this state is unchanged.
        scene.state = LocalObject.State.CANCELING_UPLOAD;
        scene.timestamp = ResourceMeta.currentTime();
        toCancel.add(scene);
        recheck();
        return true;
    }

    public boolean markToRemove (LocalScene scene) {
        if (scene == null) {
            TLALogger.debug("SyncPropertyQueueMark::markToRemove: no scene");
            return false;
        } else if (scene.state == LocalObject.State.REMOVING ||  scene.state == LocalObject.State.REMOVED) {
            TLALogger.debug("SyncPropertyQueueMark::markToRemove: already marked");
            return false;
        }

        scene.state = LocalObject.State.REMOVING;
        scene.timestamp = ResourceMeta.currentTime();
        toRemove.add(scene);
        recheck();
        return true;
    }

    public StateQueue getState() {
        return state;
    }
}
