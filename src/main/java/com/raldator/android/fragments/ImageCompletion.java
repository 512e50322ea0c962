/*
 * Receives the image viewer's load results. Every call passes the response to setImageData, and a
 * non-null completion ends the load by clearing pendingRequest, recording the code in
 * loadCompletion and calling showFinalImage.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ImageCompletion implements Sender
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

	ImageCompletion(DialogViewerImage.ImageViewerController owner)
	{
		this.owner = owner;
	}

	//-------------------------------------
	//	Sender
	//-------------------------------------

	@Override
	public void send(TLRequestCompletion completion, Response state)
	{
		final String text = "DialogViewerImage::Controller::scheduleGettingImage::onData: code=" + completion;
		TLALogger.debug(text);

		owner.setImageData(state);

		// With a null completion only the image data changes; loadCompletion is stored before
		// showFinalImage is called.
		if (completion != null)
		{
			owner.pendingRequest = null;
			owner.loadCompletion = completion;
			owner.showFinalImage();
		}
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

	final DialogViewerImage.ImageViewerController owner;
}
