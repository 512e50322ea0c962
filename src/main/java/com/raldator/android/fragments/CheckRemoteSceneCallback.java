/*
 * Receives the reply to a check of the scene on the server. Every reply, even one with a null
 * code, is passed to setSceneDeleted. Only a non-null code clears remoteCheckTask and redraws
 * progress and the error pane.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class CheckRemoteSceneCallback implements Sender {

    final FragmentShareScene shareScene;

    CheckRemoteSceneCallback(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        shareScene.setSceneDeleted(data);

        if (code != null) {
            TLALogger.debug("FragmentShareScene::scheduleCheckingRemoteScene::onData: code=" + code + " scene.deleted=" + shareScene.sceneDeleted);
            shareScene.remoteCheckTask = null;

            shareScene.updateProgress();
            shareScene.updateErrorPane();
        }
    }
}
