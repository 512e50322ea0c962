/*
 * Receives scene responses for the viewer and applies each one first. A non-null completion marks
 * the end of the request: it clears sceneAction and records the outcome. It then calls
 * refreshImage, whose image fetch was held back while the scene was loading.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneRemoteHandler implements Sender {
    final HelperViewSceneViewer owner;

    SceneRemoteHandler(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response baseResponse) {
        owner.setSceneRemoteData(baseResponse);

        if (completion != null) {
            owner.sceneAction = null;
            owner.sceneCompletion = completion;
            if (completion != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("HelperViewSceneViewer::mSceneRemoteHandler::onData: [" + owner.instanceId + "] code=" + completion);
            }

            owner.refreshImage();
        }
    }
}
