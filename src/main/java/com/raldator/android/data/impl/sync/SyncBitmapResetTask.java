/*
 * Renders a local scene thumbnail for a SceneThumbnailItem, then clears the item's pending task
 * and marks it cancelled. It always completes the item with SUCCESS, using the rendered bitmap or
 * the app's empty bitmap.
 */
package com.raldator.android.data.impl.sync;

import android.graphics.Bitmap;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.LocalSceneThumbnailTask;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

class SyncBitmapResetTask extends LocalSceneThumbnailTask {
    final SceneThumbnailItem owner;

    SyncBitmapResetTask(SceneThumbnailItem owner, TLAApplication app, LocalScene scene, TLThumbnailSize size) {
        super(app, scene, size);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // The owner's pending slot is released before completing, so the owner no longer sees this
        // task as pending.
        owner.pendingTask.task = null;
        owner.pendingTask.cancelled = true;

        Bitmap bmp = result != null ? (Bitmap) result.value : null;
        // A missing result or null bitmap still completes with SUCCESS, using the empty
        // placeholder instead.
        if (bmp == null)
            bmp = AppConstants.EMPTY_BITMAP;

        ResourceMeta meta = new ResourceMeta();
        meta.uri = owner.key;
        meta.timestamp = ResourceMeta.currentTime();

        owner.onRequestCompleted(TLRequestCompletion.SUCCESS, new Response<>(meta, bmp), null);
    }
}
