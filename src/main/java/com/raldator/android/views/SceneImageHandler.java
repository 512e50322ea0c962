/*
 * Receives image responses for the viewer. Every delivery, partial or final, is applied first. A
 * non-null completion marks the end of the request: it clears imageAction, records the outcome,
 * and moves the chain on to the remix-data stage.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneImageHandler implements Sender {
    final HelperViewSceneViewer owner;

    SceneImageHandler(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response baseResponse) {
        owner.setSceneImageData(baseResponse);

        // A null completion means an intermediate delivery while the request is still running.
        if (completion != null) {
            owner.imageAction = null;
            owner.imageCompletion = completion;
            if (completion != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("HelperViewSceneViewer::mSceneImageHandler::onData: [" + owner.instanceId + "] code=" + completion);
            }

            owner.refreshRemixData();
        }
    }
}
