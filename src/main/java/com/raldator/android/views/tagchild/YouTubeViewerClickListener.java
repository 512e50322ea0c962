/*
 * Click handler for the YouTube viewer's whole content view. It plays the viewer's videoId through
 * playYouTubeVideo and does nothing while videoId is null.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

// click listener for viewer
class YouTubeViewerClickListener implements View.OnClickListener {
	final TagChildYouTubeViewer viewer;

	YouTubeViewerClickListener(TagChildYouTubeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onClick(View v) {
		if (viewer.videoId != null) {
			viewer.playYouTubeVideo(viewer.videoId);
		}
	}
}
