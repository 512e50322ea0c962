/*
 * Loads a bitmap asset for a LocalSceneTask and hands it back through the owner's
 * onRequestCompleted, stamped with the owner's key and the current time.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class ImageLoadTask extends AssetBitmapTask
{
    final LocalSceneTask owner;

    ImageLoadTask(LocalSceneTask owner, Context context, String path)
    {
        super(context, path);

        this.owner = owner;
    }

    @Override
    protected void onPostExecute(TaskResult result)
    {
        // A null TaskResult is treated like a failed decode.
        Bitmap bitmap = (result != null)
                ? (Bitmap)result.value
                : null;

        // Metadata is built on every path, even when no bitmap was decoded, so the owner always
        // receives a timestamped SUCCESS response.
        ResourceMeta meta = new ResourceMeta();
        meta.uri = owner.key;
        meta.timestamp = ResourceMeta.currentTime();

        // A missing or failed bitmap is replaced by AppConstants.EMPTY_BITMAP, so the owner
        // never receives a null bitmap from this task.
        owner.onRequestCompleted(TLRequestCompletion.SUCCESS,
                new Response<Bitmap>(meta, bitmap == null ? AppConstants.EMPTY_BITMAP : bitmap),
                null);
    }
}
