/*
 * Queues backend log events in memory and stores them one by one through EventAddTask. addEvent
 * appends to the list and calls recheck. When the manager is started and the config belongs to the
 * current user, recheck runs a task for the head event on the shared event executor.
 * onTaskCompleted removes that event unless stopped, notifies the config when it was stored, and
 * rechecks, so the list drains one event per cycle. The list is dropped when the manager is not
 * started and emptied when the user is missing or changes.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.BackendLogEvent;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Cancelable;
import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;

/** A synchronization property that looks after the events adding. */
class SyncPropertyQueueEventAdd extends SyncProperty {
    private final SyncManagerImpl2 context;

    private StateQueue state = StateQueue.IDLE;
    private TLObjectBrief user;
    private SyncConfigData scenes;
    /**
     * Raw list of BackendLogEvent. It is null until the first addEvent, and null again after the
     * manager stops.
     */
    private ArrayList events;
    private EventAddTask task;

    public SyncPropertyQueueEventAdd(SyncManagerImpl2 context) {
        this.context = context;
    }

    @Override
    void recheck() {
        StateQueue state2 = StateQueue.IDLE;

        // When not started, a previously recorded user or scene data counts as a change because
        // the new values stay null.
        boolean user_changed = !CommonUtils.equalsNullSafe(user, null);
        boolean scenes_changed = scenes != null;

        TLObjectBrief user2 = null;
        SyncConfigData scenes2 = null;
        boolean drop_events = true;
        boolean clear_events = true;

        if (context.isStarted()) {
            drop_events = false;
            user2 = context.accountUser.getBrief();
            user_changed = !CommonUtils.equalsNullSafe(user, user2);
            if (user2 != null) {
                // With a user present, events are cleared only when the user differs from the
                // recorded one. With no user, clear_events stays true.
                clear_events = user_changed;
                if (context.config.getSyncData() != null) { // if there is config all per specific user
                    if (CommonUtils.equalsNullSafe(user2, context.config.getUser())) {
                        scenes2 = context.config.getSyncData();
                        scenes_changed = scenes != scenes2;

                        // Requiring an unchanged user means the run always uses events queued
                        // under the recorded user, since a user change has just emptied the list.
                        if (!user_changed && !CommonUtils.isEmpty(events)) { // we are in the scope of one user contex
                            state2 = StateQueue.RUNNING;
                        }
                    }
                }
            }
        }

        // queued events are dropped when inactive, cleared when there is no user or the user changed
        if (clear_events) {
            // Example: manager stopped, so the list is set to null. User switched from A to B, so
            // the list is emptied but kept.
            if (drop_events) {
                events = null;
            } else {
                if (events != null) {
                    events.clear();
                }
            }
        }

        boolean sign = false;
        if (state2 == StateQueue.RUNNING) {
            if (task != null) {
                // A change of user or scene data cancels the running task; its completion then
                // triggers a fresh recheck.
                if ((user_changed || scenes_changed) && task != null) {
                    sign = true;
                }
            }

            if (task == null) {
                // The field user equals user2 here because RUNNING requires no user change. Only
                // the head event is sent.
                EventAddTask task2 = new EventAddTaskImpl(this, context.host, context.context.getLocalData(), (BackendLogEvent) events.get(0), user.mUuidLocal);
                task2.execute(SyncManagerImpl2.eventAddExecutor);
                task = task2;
            }
        } else {
            if (task != null) {
                sign = true;
                // Reported until the cancelled task calls onTaskCompleted.
                state2 = StateQueue.STOPPING;
            }
        }

        // cancel only sets the task's stopped flag; the task still finishes and reports back.
        if (sign && !task.isStopped()) {
            task.cancel();
        }

        // Recorded values change only when state, user or scene data differ, and dependents are
        // notified only then.
        if (state != state2 || user_changed || scenes_changed) {
            TLALogger.debug("SyncPropertyQueueEventAdd::recheck: new=" + state2 + " was=" + state + " user.ch=" + user_changed + " cfg.ch=" + scenes_changed);

            state = state2;
            user = user2;
            scenes = scenes2;
            notifyDependents();
        }
    }

    void onTaskCompleted(BackendLogEvent event, boolean added, boolean exc, boolean stopped) {
        TLALogger.debug("SyncPropertyQueueEventAdd::onTaskCompleted: added=" + added + " exc=" + exc + " stopped=" + stopped);

        // Frees the slot so the closing recheck can start the next event.
        task = null;

        // A stopped event stays at the head of the list and is retried later, unless the list was
        // cleared.
        if (stopped) {
            TLALogger.debug("SyncPropertyQueueEventAdd::onTaskCompleted: stopped: added=" + added + " exc=" + exc + " stopped=" + stopped);
        } else {
            if (!CommonUtils.isEmpty(events)) {
                // The event is removed whether or not it was stored, so a run while the host is
                // not running discards it.
                events.remove(event);
            }

            if (added) {
                TLALogger.debug("SyncPropertyQueueEventAdd::onTaskCompleted: added: " + event);
                // A stored event is counted by the config, which rechecks the event upload queue.
                context.config.onEventAdded();
            }
        }

        recheck();
    }

    /**
     * Returns true only when the event was queued. This needs a user recorded by an earlier
     * recheck, so events offered before the manager starts with a user are refused.
     */
    public boolean addEvent(BackendLogEvent event) {
        boolean v = false;

        if (event == null) {
            TLALogger.debug("SyncPropertyQueueEventAdd::addEvent: no event");
        } else if (user == null) {
            TLALogger.debug("SyncPropertyQueueEventAdd::addEvent: no user");
        } else {
            if (events == null) {
                events = new ArrayList();
            }
            // A zero or negative timestamp is replaced with the current time before queueing.
            if (event.timestamp <= 0) {
                event.timestamp = BackendLogEvent.now();
            }
            events.add(event);

            TLALogger.debug("SyncPropertyQueueEventAdd::addEvent: added: " + event);
            v = true;

            // Starts a task right away if none is running.
            recheck();
        }

        return v;
    }

    public StateQueue getState() {
        return state;
    }

    /**
     * Background step that writes one event to the local database under the given uuid. cancel
     * only sets a flag the owner reads on completion.
     */
    static class EventAddTask extends BackgroundTask<Void, Void, Boolean> implements Cancelable {
        protected final SyncManagerImpl.SyncHost connection;
        private final DbLocalDataImpl db;
        protected final BackendLogEvent event;
        private final String uuid;

        /**
         * doInBackground never reads this flag, so a cancel does not stop the write; it only
         * changes how the owner handles the completion.
         */
        protected boolean stopped;

        public EventAddTask(SyncManagerImpl.SyncHost connection, DbLocalDataImpl db, BackendLogEvent event, String uuid) {
            this.connection = connection;
            this.db = db;
            this.event = event;
            this.uuid = uuid;
        }

        @Override
        final public void cancel() {
            stopped = true;
        }

        final public boolean isStopped() {
            return stopped;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean v = false;
            // When the host is not running nothing is written and false is returned.
            if (connection.isRunning()) {
                db.addEvent(event, uuid);
                v = true;
            }
            return Boolean.valueOf(v);
        }
    }
}
