/*
 * Loads a bitmap from a file-cache entry in the background. loadFromCache returns null when the
 * cached response is missing or incomplete. Otherwise it returns a Response that carries the
 * cached meta and, by default, the shared empty bitmap. That bitmap is replaced by the decoded
 * image only when the payload is an existing regular file.
 */
package com.raldator.android.data.impl;

import android.graphics.BitmapFactory;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;

import java.io.File;

public abstract class FileCacheBitmapTask extends BackgroundTask
{
    private final FileCache cache;
    private final String key;

    public FileCacheBitmapTask(FileCache cache, String key)
    {
        this.cache = cache;
        this.key = key;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadFromCache((Void[])params);
    }

    protected Response loadFromCache(Void...params)
    {
        Response rsp = cache.get(key);
        if(!Response.isComplete(rsp))
            return null;

        // EMPTY_BITMAP stays as the payload when the entry records no file or when the path is not
        // a regular file.
        Response result = new Response(rsp.meta, AppConstants.EMPTY_BITMAP);

        if(rsp.payload == AppConstants.NO_FILE)
        {
            TLALogger.debug("TaskFileCacheGetBitmap::doInBackgroundOrFail: [" + key + "] set no file");
        }
        else if(!((File)rsp.payload).exists() || !((File)rsp.payload).isFile())
        {
            TLALogger.debug("TaskFileCacheGetBitmap::doInBackgroundOrFail: [" + key + "] not a file");
        }
        else
        {
            // decodeFile returns null for a file it cannot decode, so in that case the payload
            // becomes null rather than EMPTY_BITMAP.
            result.payload = BitmapFactory.decodeFile(((File)rsp.payload).getAbsolutePath());
        }

        return result;
    }
}
