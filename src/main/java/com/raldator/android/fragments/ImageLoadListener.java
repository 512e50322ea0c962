/*
 * Receives load results for an ImageViewerFragment: each response is shown through setImage, and
 * when send gets a non-null completion code it also clears the fragment's pending request,
 * refreshes its progress indicator and hides its error pane.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ImageLoadListener implements Sender
{
	final ImageViewerFragment owner;

	ImageLoadListener(ImageViewerFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void send(TLRequestCompletion code, Response response)
	{
		TLALogger.debug("FragmentImageViewer::scheduleGettingImage::onData: code=" + code);
		owner.setImage(response);
		// A null code means the load has not finished, so only the image is updated and
		// imageRequest stays set, which keeps isLoading true while nothing is shown.
		if (code != null)
		{
			owner.imageRequest = null;

			owner.refreshProgress();
			owner.hidePane();
		}
	}
}
