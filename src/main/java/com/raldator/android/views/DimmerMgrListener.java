/*
 * Passes visibility changes from the managed view on to the dimmer's host. A system UI flags
 * change becomes a visible, system-originated applyVisibility call, which can restart the
 * auto-hide timer.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;

class DimmerMgrListener implements HelperSystemUiDimmer.MgrView.MgrViewListener {
	final HelperSystemUiDimmer dimmer;

	DimmerMgrListener(HelperSystemUiDimmer dimmer) {
		this.dimmer = dimmer;
	}

	@Override
	public void onVisibilityChanged(boolean isVisible, boolean isSystem) {
		TLALogger.debug("HelperSystemUiDimmer::mListener::onSystemUiChanged: vis=" + isVisible + " sys=" + isSystem);
		dimmer.host.applyVisibility(isVisible, isSystem);
		// Need to cancel auto hiding on system gestures
		if (isVisible && isSystem && (dimmer.mgrView == null || !dimmer.mgrView.isVisible()))
			dimmer.hideHandler.cancelHide();
	}

	@Override
	public void onFlagsChanged(int flags) {
		// The flags value is not used. Every flags change applies visible with isSystem true,
		// which schedules the hide when the host is visible.
		dimmer.applyVisibility(true, true);
	}
}
