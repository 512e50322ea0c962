/*
 * Hands the outcome of an event-add background task back to its SyncPropertyQueueEventAdd.
 * onPostExecute reports the event, whether it was stored (true only when the result holds
 * Boolean.TRUE), whether the result was missing (treated as an exception), and whether cancel()
 * had been called.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.BackendLogEvent;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.android.data.impl.SyncManagerImpl;

class EventAddTaskImpl extends SyncPropertyQueueEventAdd.EventAddTask {
    final SyncPropertyQueueEventAdd owner;

    EventAddTaskImpl(SyncPropertyQueueEventAdd owner, SyncManagerImpl.SyncHost connection, DbLocalDataImpl db, BackendLogEvent event, String uuid) {
        super(connection, db, event, uuid);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult r) {
        owner.onTaskCompleted(event, r != null && r.value != null && (Boolean) r.value, r == null || r.value == null, isStopped());
    }
}
