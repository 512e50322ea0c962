/*
 * Receives the reply for the scene's main image. A non-null code also clears imageTask and redraws
 * the nubbins.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class GetSceneImageCallback implements Sender {

    final FragmentShareScene shareScene;

    GetSceneImageCallback(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        TLALogger.debug("FragmentShareScene::scheduleGettingSceneImageMain::onData: code=" + code);
        // This runs before the code check, so replies with a null code still pass their data to
        // the fragment.
        shareScene.setSceneImageMain(data);

        if(code!=null) {
            shareScene.imageTask=null;

            shareScene.refreshNubbins();
        }
    }

}
