/*
 * Loads a scene for a user and scene UUID through the base load task and reports the outcome to
 * the scene data item as a wrapped response.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalScene;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class ItemFetchTask extends DraftManagerImpl.LoadSceneTask {
    final DraftManagerImpl.DataItemScene callback;

    ItemFetchTask(DraftManagerImpl.DataItemScene callback, String userUuid, String sceneUuid, DataProviderImpl dataLayer) {
        super(userUuid, sceneUuid, dataLayer);
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        LocalScene scene = null;
        // When there is no error, a null value becomes the empty scene. Only an error or a missing
        // result yields no scene, which is reported as ERROR_INTERNAL with a null response.
        if(result != null && result.error == null) {
            scene = (LocalScene) ((result.value != null) ? result.value : LocalScene.EMPTY);
        }
        Response response = (scene != null) ? callback.wrapScene(scene) : null;
        callback.onRequestCompleted((response != null) ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL, response, null);
    }
}
