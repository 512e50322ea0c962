/*
 * Upload task that reports its outcome to SyncPropertyQueueEventUpload when it finishes.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiTarget;

class UploadTaskWithCallback extends SyncPropertyQueueEventUpload.UploadTask {

    final SyncPropertyQueueEventUpload owner;

    UploadTaskWithCallback(SyncPropertyQueueEventUpload owner, SyncManagerImpl.SyncHost listener, DbLocalDataImpl storage, TLHttpClient http, ProtocolContext api, String uuid, TLApiTarget target) {
        super(listener, storage, http, api, uuid, target);

        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // Passes the event only when doInBackground returned true, retryDelay as the pause (0
        // unless a network error or BUSY set it), a missing result or value as exc, and the cancel
        // flag as stopped.
        owner.onTaskCompleted(result != null && Boolean.TRUE.equals(result.value) ? lastEvent : null, retryDelay, result == null || result.value == null, isCancelled());
    }
}
