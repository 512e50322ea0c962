/*
 * Runs video creation through the base task. When it finishes, it packs the produced local content
 * and the result code into a creation reply and sends that reply to the caller's sender.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalContent;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ContentVideoTask extends VideoCreateTask {
    final DraftManagerImpl parent;
    final Sender callback;

    ContentVideoTask(DraftManagerImpl parent, DataProviderImpl dataLayer, String sourceUri, ContentSourceType sourceType, long sourceDuration, Sender callback) {
        super(dataLayer, sourceUri, sourceType, sourceDuration);
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        DraftManager.DataCreateContentVideo data = new DraftManager.DataCreateContentVideo();
        // A null result and a null result value both leave the content null.
        data.content = (LocalContent) ((result != null) ? result.value : null);
        data.code = this._resultCode;
        // A missing code or missing content both count as failure. Only non-null content with a
        // SUCCEEDED code reports success; every other case maps to an internal error while still
        // carrying the data.
        if (data.code == null || data.content == null) {
            data.code = DraftManager.DataCreateContentVideo.Code.FAILED;
        }
        callback.send(data.code == DraftManager.DataCreateContentVideo.Code.SUCCEEDED ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL, new Response(new ResourceMeta(), data));
    }
}
