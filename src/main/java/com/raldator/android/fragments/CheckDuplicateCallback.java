/*
 * Handles the reply to a check of whether the scene's URI is already in use. Only a non-null
 * completion code ends the check: the task reference is cleared, and progress and the error pane
 * are redrawn whatever the outcome. Only a successful, complete reply whose payload equals IN_USE
 * marks the scene as a duplicate and refreshes the options menu.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestCheckUriInUse;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class CheckDuplicateCallback implements Sender {

    final FragmentShareScene shareScene;

    CheckDuplicateCallback(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        // A null code is ignored entirely, which leaves duplicateTask set and the views untouched.
        if (code != null) {
            shareScene.duplicateTask = null;

            if (code != TLRequestCompletion.SUCCESS) {
                TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate::onData: failed code=" + code);
            } else {
                Response resp =
                        Response.castTo(TLApiRequestCheckUriInUse.Response.class, data);

                // The cast reply is checked with isComplete before payload is read. An incomplete
                // reply is only logged.
                if (!Response.isComplete(resp)) {
                    TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate::onData: no data");
                } else {
                    TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate::onData: status=" + resp.payload);

                    if (resp.payload == TLApiRequestCheckUriInUse.Response.IN_USE) {
                        TLALogger.debug("FragmentShareScene::scheduleCheckingDuplicate::onData: in use");
                        // This callback only ever sets the flag to true and never resets it to
                        // false.
                        shareScene.duplicateScene = true;
                        shareScene.getAppActivity().supportInvalidateOptionsMenu();
                    }
                }
            }

            shareScene.updateProgress();
            shareScene.updateErrorPane();
        }
    }
}
