/*
 * Handles the end of a scene save. It clears the saving task, and either marks that a save is
 * still needed after a failure or starts a fresh save when one was requested during the finished
 * save.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SaveSceneCallback implements Sender {

	final FragmentEditScene scene;

	SaveSceneCallback(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void send(TLRequestCompletion code, Response res) {

		TLALogger.debug("FragmentEditScene::saveScene::onData: code=" + code);
		scene.savingTask = null;

		// Any code other than SUCCESS, null included, leaves needsSave set so that a later trigger
		// saves again.
		if (code != TLRequestCompletion.SUCCESS) {

			TLALogger.debug("FragmentEditScene::schedulePreparingSceneToUpload::onData: failed " + code);
			scene.needsSave = true;

		} else if (scene.needsSave) {
			scene.saveScene(false, false, true);
		}
	}
}
