/*
 * Handles replies for the scene's main image. Every call, whatever its code, passes the response
 * to setSceneImageMain. Only a call with a non-null code clears the image task and refreshes the
 * nubbins.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneImageCallback implements Sender {

	final FragmentEditScene scene;

	SceneImageCallback(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void send(TLRequestCompletion code, Response res) {

		TLALogger.debug("FragmentEditScene::scheduleGettingSceneImageMain::onData: code=" + code);

		// Runs before the code check, so calls with a null code still reach setSceneImageMain.
		scene.setSceneImageMain(res);

		if (code != null) {

			scene.imageTask = null;
			scene.refreshNubbins();
		}
	}
}
