/*
 * Delivers an image response to a TagChildImageViewer. Only when the completion is null does it
 * drop the viewer's stored request and pass the response to setImage, which ignores anything but a
 * complete bitmap.
 */
package com.raldator.android.views.tagchild;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ImageViewerRequestCallback implements Sender {
	final TagChildImageViewer viewer;

	ImageViewerRequestCallback(TagChildImageViewer owner) {
		this.viewer = owner;
	}

	@Override
	public void send(TLRequestCompletion completion, Response response) {
		if (completion == null) {
			viewer.request = null;
			viewer.setImage(response);
		}
	}
}
