/*
 * Remove task owned by RemoveQueue; on completion it reports the Integer result code, or 0 when
 * there is none, a flag that is true exactly when the result or its value is null, and isAborted()
 * as the stopped flag.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DataProviderImpl;
import com.raldator.android.data.impl.LocalSceneSyncRemove;
import com.raldator.android.data.impl.SyncManagerImpl;

class RemoveTask extends LocalSceneSyncRemove {
    final RemoveQueue owner;

    RemoveTask(RemoveQueue owner, DataProviderImpl dpi, SyncManagerImpl.SyncHost host, LocalScene scene, LocalContent content) {
        super(dpi, host, scene, content);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        owner.onTaskCompleted(scene, content, result != null && result.value != null ? (Integer)result.value : 0, result == null || result.value == null, isAborted());
    }
}
