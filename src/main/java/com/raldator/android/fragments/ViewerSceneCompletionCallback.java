/*
 * Receives the outcome of the scene deletion request and forwards both the completion and the
 * response to the host fragment's onDeletingSceneCompleted.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ViewerSceneCompletionCallback implements Sender
	{
	final ViewerSceneFragment viewerScene;

	ViewerSceneCompletionCallback(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public void send(TLRequestCompletion requestCompletion, Response response)
		{
		// A call with a null completion is dropped and never reaches the fragment.
		if (requestCompletion != null)
			{
			viewerScene.onDeletingSceneCompleted(requestCompletion, response);
			}
		}
	}
