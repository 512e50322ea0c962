/*
 * Handles the reply to the request that asks whether the scene's URI is already in use. Only calls
 * with a non-null completion code are acted on: the pending task is cleared, a confirmed IN_USE
 * marks the scene as a duplicate and rebuilds the options menu, and then the loading state and
 * error pane are refreshed.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestCheckUriInUse;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class DuplicateCheckCallback implements Sender {

	final FragmentEditScene scene;

	DuplicateCheckCallback(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void send(TLRequestCompletion code, Response res) {

		// A null code is ignored entirely; the task stays set and nothing is refreshed.
		if (code != null) {

			// The task reference is cleared before the refresh calls below, so they no longer see
			// the check as pending.
			scene.duplicateCheckTask = null;

            Response<TLApiRequestCheckUriInUse.Response> response;

			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate::onData: failed code=" + code);

			} else if (!Response.isComplete(response = Response.castTo(TLApiRequestCheckUriInUse.Response.class, res))) {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate::onData: no data");

			} else {
				TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate::onData: status=" + response.payload);

				if (response.payload == TLApiRequestCheckUriInUse.Response.IN_USE) {
					TLALogger.debug("FragmentEditScene::scheduleCheckingDuplicate::onData: in use");
					scene.sceneDuplicate = true;
					// The options menu is rebuilt so it can reflect the duplicate flag just set.
					scene.getAppActivity().supportInvalidateOptionsMenu();
				}
			}

			// These refreshes run on every non-null outcome, including failures and missing data.
			scene.updateLoadingState();
			scene.updateErrorPane();
		}
	}
}
