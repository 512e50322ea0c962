/*
 * Receives the outcome of the remote scene check. It lets the fragment process the response, logs
 * the completion along with the fragment's sceneDeleted flag, clears checkTask, then asks the
 * fragment to report a deleted scene. A null completion is ignored.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class WebSceneCompletionCallback implements Sender
	{
	final FragmentWebScene webScene;

	WebSceneCompletionCallback(FragmentWebScene host)
		{
		this.webScene = host;
		}

	@Override
	public void send(TLRequestCompletion requestCompletion, Response response)
		{
		if (requestCompletion != null)
			{
			webScene.handleSceneCheckResult(response);

			// The log follows handleSceneCheckResult, so it shows sceneDeleted as it stands after
			// the response was handled.
			TLALogger.debug(
				"FragmentWebScene::scheduleCheckingRemoteScene::onData: code=" + requestCompletion + " scene.deleted=" + webScene.sceneDeleted
			);

			// checkTask is cleared before reportSceneDeleted runs, so that call already sees no
			// pending check on the fragment.
			webScene.checkTask = null;
			webScene.reportSceneDeleted();
			}
		}
	}
