/*
 * Saves a scene through the base save task and then tells the scene data item whether writing
 * succeeded.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalScene;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLRequestCompletion;

class RemoveFileTask extends DraftManagerImpl.SaveSceneTask
{
    final DraftManagerImpl.DataItemScene callback;

    RemoveFileTask(DraftManagerImpl.DataItemScene callback, LocalScene scene, boolean upload, DataProviderImpl dataLayer) {
        super(scene, upload, dataLayer);
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TaskResult result)
    {
        // Items collected in sink during saving are handed to the sync manager only when there are
        // any.
        if (!CommonUtils.isEmpty(sink)) {
            callback.dataLayer.getSyncManagerImpl().handleItems(sink);
        }
        // Success needs a result whose value is exactly SUCCESS; a null result counts as failure.
        callback.onWritingCacheCompleted((result != null && result.value == TLRequestCompletion.SUCCESS));
    }
}
