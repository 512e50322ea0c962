/*
 * Receives the result of the remote scene fetch and hands it to the fragment. The response data
 * and the completion code are stored, and the pending task is cleared, all before
 * onGettingRemoteSceneCompleted runs, so that handler sees the finished state. A null code is
 * ignored.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneDataCallback implements Sender {
    final FragmentWebScene sceneFragment;

    SceneDataCallback(FragmentWebScene fragment) {
        sceneFragment = fragment;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        if (null != code) {
            sceneFragment.setRemoteSceneData(data);
            TLALogger.debug("FragmentWebScene::scheduleGettingRemoteScene::onData: code=" + code);

            sceneFragment.remoteCompletion = code;
            sceneFragment.remoteSceneTask = null;
            sceneFragment.onGettingRemoteSceneCompleted();
        }
    }
}
