/*
 * Scene save task owned by MarkQueue; on completion it reports success only when the result value
 * is Boolean true, counting a null result as failure, and passes isDone() as the stopped flag.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DbLocalDataImpl;

class MarkTask extends SceneSaveTask {
    final MarkQueue owner;

    MarkTask(MarkQueue owner, SyncManagerImpl2 manager, DbLocalDataImpl dldi, LocalScene scene) {
        super(manager, dldi, scene);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        owner.onTaskCompleted(scene, result != null && result.value != null && (Boolean)result.value, isDone());
    }

}
