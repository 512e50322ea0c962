/*
 * Handles the reply to the remote-scene check. Every call, whatever its code, passes the response
 * to setRemoteSceneDeleted. Only a call with a non-null code clears the pending task and refreshes
 * the loading state and error pane.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class RemoteSceneCheckCallback implements Sender {

	final FragmentEditScene scene;

	RemoteSceneCheckCallback(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void send(TLRequestCompletion code, Response res) {

		// Runs before the code check, so responses that arrive with a null code still update the
		// deleted state.
		scene.setRemoteSceneDeleted(res);

		if (code != null) {

			TLALogger.debug("FragmentEditScene::scheduleCheckingRemoteScene::onData: code=" + code + " scene.deleted=" + scene.sceneDeleted);
			scene.remoteCheckTask = null;

			scene.updateLoadingState();
			scene.updateErrorPane();
		}
	}
}
