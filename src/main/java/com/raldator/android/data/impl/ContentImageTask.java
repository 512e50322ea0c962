/*
 * Turns an image URI into a LocalContent through the ContentHelper base task and reports the
 * outcome to a Sender callback as a DataCreateContentImage response. The base class supplies both
 * the produced value and the step code. The callback always receives exactly one send, with
 * SUCCESS or ERROR_INTERNAL.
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

/**
 * Creates a {@link LocalContent local content object} from an image URI.
 */
class ContentImageTask extends ContentHelper {

    final Sender callback;
    final DraftManagerImpl manager;

    ContentImageTask(
            DraftManagerImpl manager,
            DataProviderImpl dataLayer,
            String contentUri,
            ContentSourceType contentType,
            Sender callback) {
        super(dataLayer, contentUri, contentType);
        this.manager = manager;

        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TaskResult data) {
        DraftManager.DataCreateContentImage result = new DraftManager.DataCreateContentImage();
        // A null task result leaves content null, which the check below turns into FAILED.
        result.content = data != null ? (LocalContent) data.value : null;
        result.code = step;

        // A missing code or missing content both force FAILED, so SUCCESS is reported only for
        // SUCCEEDED with non-null content. Failures still carry the result object in the payload.
        if (result.code == null || result.content == null) {
            result.code = DraftManager.DataCreateContentImage.Code.FAILED;
        }

        callback.send(
                result.code == DraftManager.DataCreateContentImage.Code.SUCCEEDED
                        ? TLRequestCompletion.SUCCESS
                        : TLRequestCompletion.ERROR_INTERNAL,
                new Response(new ResourceMeta(), result));
    }
}
