/*
 * Handles the reply to preparing a scene for upload. Every reply first clears uploadTask and
 * updates progress. Only a successful, complete reply whose payload is not LocalScene.EMPTY goes
 * further. On that path the callback stops all of the fragment's tasks, tells the settings store
 * that the local scene is scheduled for upload, and saves app state. It then drops the fragment's
 * scene and the user scenes held by the data provider, and opens the uploads list with the scene
 * held by this callback.
 */
package com.raldator.android.fragments;

import com.raldator.android.MainActivity;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalScene;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class PrepareSceneCallback implements Sender {

    final FragmentShareScene shareScene;
    /**
     * The scene captured when the request was made, passed on to showMyUploads. It is needed
     * because the fragment's own scene field is set to null before that call.
     */
    final TLScene scene;

    PrepareSceneCallback(FragmentShareScene shareScene, TLScene scene) {
        this.shareScene = shareScene;
        this.scene = scene;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: code=" + code);

        shareScene.uploadTask=null;
        shareScene.updateProgress();

        // Any code other than SUCCESS, including null, is only logged. The task reference has
        // already been cleared above.
        if (code != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: failed " + code);
        } else {
            Response sceneData = Response.castTo(LocalScene.class, data);
            if (!Response.isComplete(sceneData)) {
                TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: no data");
            } else if(sceneData.payload == LocalScene.EMPTY) {
                TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: scene not found");
            } else {
                TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: uploading");

                shareScene.stopAllTasks();

                shareScene.getApp().getDataProvider().getSettingsStore().notifySceneScheduledToUpload((LocalScene) sceneData.payload);
                shareScene.getApp().saveState();

                shareScene.scene=null;
                shareScene.getApp().getDataProvider().releaseUserScenes();

                // A null result from showMyUploads is only logged as shown=false. Nothing else
                // reacts to it.
                boolean shown=MainActivity.showMyUploads(shareScene, scene, FragmentNavigator.TransitionAnimation.DRAWER_LEFT_SLIDE_OUT_LEFT_30) != null;

                TLALogger.debug("FragmentShareScene::schedulePreparingSceneToUpload::onData: shown="+shown);
            }
        }
    }
}
