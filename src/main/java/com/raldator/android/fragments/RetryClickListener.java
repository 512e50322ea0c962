/*
 * Dialog button handler that retries loading the scene. It clears the deleted flag and the current
 * scene, then schedules a fresh load.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class RetryClickListener implements DialogInterface.OnClickListener {

    final FragmentShareScene shareScene;

    RetryClickListener(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TLALogger.debug("FragmentShareScene::updatePaneError::retry::onClick:");
        shareScene.sceneDeleted = false;
        shareScene.scene = null;
        // Both fields are reset before this call, so the new load starts with no scene and no
        // deleted mark.
        shareScene.scheduleGettingScene();
    }
}
