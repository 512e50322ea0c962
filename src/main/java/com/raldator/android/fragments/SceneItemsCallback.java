/*
 * Completion handler for a scene edit request. Deliveries with a null code are ignored. On
 * completion it clears editSceneTask, calls refreshIfActivated, and then passes the payload to
 * handleEditScene.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneItemsCallback implements Sender {
    final FragmentUserScenes owner;

    SceneItemsCallback(FragmentUserScenes owner) {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion code, Response payload) {
        if (code != null) {
            owner.editSceneTask = null;
            owner.refreshIfActivated();

            FragmentUserScenes.handleEditScene(owner, payload);
        }
    }
}
