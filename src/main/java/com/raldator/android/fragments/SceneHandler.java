/*
 * Message handler for the share-scene fragment. For message code 1 it calls saveScene(false, true,
 * true), and it passes every other code to the base Handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class SceneHandler extends Handler {

    final FragmentShareScene shareScene;

    SceneHandler(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void handleMessage(Message msg){

        TLALogger.debug("FragmentShareScene::getHandlerDelayed::handleMessage: msg="+msg.what);

        boolean handled=true;
        switch (msg.what) {
            case 1:
                shareScene.saveScene(false, true,true);
                break;
            default:
                handled=false;
        }

        // Only unmatched messages reach super.handleMessage, so the base class never sees code 1.
        if (!handled)
            super.handleMessage(msg);
    }
}
