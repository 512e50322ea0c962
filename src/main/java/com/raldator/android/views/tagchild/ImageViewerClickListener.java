/*
 * Click handler that re-applies the viewer's stored image URL to its own image view through
 * setImageContent, passing false and null as the other arguments.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

// click listener for viewer
class ImageViewerClickListener implements View.OnClickListener {
	final TagChildImageViewer viewer;

	ImageViewerClickListener(TagChildImageViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onClick(View v) {
		viewer.setImageContent(viewer.imageUrl, false, null, viewer.getImageView());
	}
}
