/*
 * Completion handler for a scene save. It clears saveTask, marks the scene dirty again on any
 * non-success code, and on success starts another save only if sceneDirty is still set.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SaveSceneCompletionCallback implements Sender {

    final FragmentShareScene shareScene;

    SaveSceneCompletionCallback(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        TLALogger.debug("FragmentShareScene::saveScene::onData: code=" + code);
        shareScene.saveTask = null;

        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: failed " + code);

            shareScene.sceneDirty = true;
        } else {
            // Success does not clear the dirty flag here. If it is still true, saveScene(false,
            // false, true) runs another save.
            if (shareScene.sceneDirty) {
                shareScene.saveScene(false, false, true);
            }
        }
    }


}
