package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.TLRequestCompletion;

class SceneImageHandler implements com.raldator.common.root.Sender {

	final HelperViewSceneViewer viewer;

	SceneImageHandler(final HelperViewSceneViewer viewer)
	{
		this.viewer = viewer;
	}

	@Override
	public void send(TLRequestCompletion code, com.raldator.common.root.Response remoteResponse)
	{
		// The data callback runs on every delivery, including intermediate ones with a null code;
		// completion bookkeeping only happens once a code arrives.
		viewer.mSceneImageHandlerOnData(remoteResponse);
		if (code != null) {
			// Clearing the request before storing the code marks the fetch as finished, not in
			// flight.
			viewer.sceneImageRequest = null;
			viewer.sceneImageCompletion = code;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("HelperViewSceneViewer::mSceneImageHandler::onData: [" + viewer.instanceId + "] code=" + code);
			}
			viewer.onSceneImageChanged();
		}
	}
}
