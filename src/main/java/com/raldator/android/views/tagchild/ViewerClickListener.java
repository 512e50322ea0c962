/*
 * Tapping the local viewer's thumbnail opens its in-place player; once the player exists, further
 * taps only log.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class ViewerClickListener implements View.OnClickListener {
	final TagChildVideoTLLocalViewer viewer;

	ViewerClickListener(TagChildVideoTLLocalViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onClick(View v) {
		this.viewer.openVideoPlayerInplace();
	}
}
