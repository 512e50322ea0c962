/*
 * Stores each scene response in the editor through setScene. A non-null completion code marks the
 * end of the request, which clears the running task and refreshes the main image.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneGetResponseHandler implements Sender
{
	SceneGetResponseHandler(FragmentEditScene scene)
	{
		this.scene = scene;
	}
	final FragmentEditScene scene;
	@Override
	public void send(TLRequestCompletion req, Response rsp)
	{
		TLALogger.debug("FragmentEditScene::scheduleGettingScene::onData: code=" + req);
		scene.setScene(rsp);
		// Calls with a null code only update the scene, and the task stays set.
		if (req != null)
		{
			scene.sceneTask = null;
			scene.refreshSceneImageMain();
		}
	}
}
