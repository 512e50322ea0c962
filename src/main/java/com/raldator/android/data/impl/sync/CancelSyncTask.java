/*
 * Hands the outcome of a scene-upload cancel task back to its SyncPropertyQueueCancel.
 * onPostExecute turns the TaskResult into a result code, an exception flag and an aborted flag,
 * then passes them with the scene and access token to onTaskCompleted.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DataProviderImpl;
import com.raldator.android.data.impl.LocalSceneSyncUploadCancel;
import com.raldator.android.data.impl.SyncManagerImpl;

class CancelSyncTask extends LocalSceneSyncUploadCancel {
    final SyncPropertyQueueCancel owner;

    CancelSyncTask(SyncPropertyQueueCancel owner, DataProviderImpl data, SyncManagerImpl.SyncHost conn, LocalScene scene, TLAAccount account) {
        super(data, conn, scene, account);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult r) {
        // The code is 0 when the result or its value is null, and exc is true in exactly that
        // case. So a missing value makes the owner drop the scene from its cancel list, unless the
        // task was aborted.
        owner.onTaskCompleted(scene, accessToken, r != null && r.value != null ? ((Integer) r.value).intValue() : 0, r == null || r.value == null, isAborted());
    }
}
