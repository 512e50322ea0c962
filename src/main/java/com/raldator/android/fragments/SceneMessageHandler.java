/*
 * Handler for delayed scene messages. A message with what equal to 1 saves the scene. All other
 * messages go to the default Handler processing.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class SceneMessageHandler extends Handler {

	final FragmentEditScene scene;

	SceneMessageHandler(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void handleMessage(Message msg) {

		boolean finished = true;

		TLALogger.debug("FragmentEditScene::getHandlerDelayed::handleMessage: msg=" + msg.what);

		switch (msg.what) {

            case 1:
                // This save passes true as its second flag, unlike the composer, hint and save
                // callbacks, which pass false there.
                scene.saveScene(false, true, true);
                break;

            default:
                finished = false;
                break;
		}

		// Only unrecognised messages fall through to the superclass.
		if (!finished) {
			super.handleMessage(msg);
		}
	}
}
