/*
 * Runs a file-cache bitmap task for one URL key and passes its outcome to an AppDataItem callback,
 * with the task value treated as a Response.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class ResultForwarder extends FileCacheBitmapTask {
    final AppDataItem callback;

    ResultForwarder(AppDataItem callback, FileCache fileCache, String urlKey) {
        super(fileCache, urlKey);
        this.callback = callback;
    }

    @Override protected void onPostExecute(TaskResult tr) {
        Response castTo = null;

        // A null result or a null value leaves castTo null before it is converted.
        if (tr != null && tr.value != null) {
            // A value that is not a Response throws ClassCastException here.
            castTo = (Response)tr.value;
        }

        castTo = Response.castTo(Object.class, castTo);

        // The completion passed is SUCCESS in every case, including when castTo stayed null.
        callback.onRequestCompleted(TLRequestCompletion.SUCCESS, castTo, null);
    }
}
