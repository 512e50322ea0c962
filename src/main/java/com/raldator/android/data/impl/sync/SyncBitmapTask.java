/*
 * Renders a local scene thumbnail and completes the owning SceneThumbnailItem with SUCCESS,
 * carrying the rendered bitmap or the app's empty bitmap. Unlike the reset variant it leaves the
 * owner's pending task untouched.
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

class SyncBitmapTask extends LocalSceneThumbnailTask {
    final SceneThumbnailItem owner;

    SyncBitmapTask(SceneThumbnailItem owner, TLAApplication app, LocalScene scene, TLThumbnailSize size) {
        super(app, scene, size);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // A null task result or null value falls back to the placeholder, so the item is never
        // failed from here.
        Bitmap bmp = result != null ? (Bitmap) result.value : null;
        if (bmp == null)
            bmp = AppConstants.EMPTY_BITMAP;

        ResourceMeta meta = new ResourceMeta();
        meta.uri = owner.key;
        meta.timestamp = ResourceMeta.currentTime();

        owner.onRequestCompleted(TLRequestCompletion.SUCCESS, new Response<>(meta, bmp), null);
    }
}
