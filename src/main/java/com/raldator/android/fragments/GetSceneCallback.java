/*
 * Receives the reply to loading the scene. Every call, including one with a null code, passes the
 * data to onSceneLoaded. A non-null code also clears loadTask and redraws the whole screen through
 * refreshAll.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class GetSceneCallback implements Sender {

    final FragmentShareScene shareScene;

    GetSceneCallback(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        TLALogger.debug("FragmentShareScene::scheduleGettingScene::onData: code=" + code);
        shareScene.onSceneLoaded(data);

        if (code != null) {
            shareScene.loadTask = null;
            shareScene.refreshAll();
        }
    }
}
