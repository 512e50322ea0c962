/*
 * Records each system UI visibility change on a VisibilityTrackingMgrView as its latest flags. It
 * notifies the view's listener, marked as system-originated, only when the low-profile bit flips.
 */
package com.raldator.android.views;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	final HelperSystemUiDimmer.VisibilityTrackingMgrView mgrView;

	SystemUiVisibilityListener(HelperSystemUiDimmer.VisibilityTrackingMgrView mgrView) {
		this.mgrView = mgrView;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnSystemUiVisibilityChangeListener#onSystemUiVisibilityChange(int)
	 */
	@Override
	public void onSystemUiVisibilityChange(int flags) {
		TLALogger.debug("HelperSystemUiDimmer::MgrViewImpl::MgrViewImpl::onSystemUiVisibilityChange: new=" + Integer.toHexString(flags)
				+ " was=" + Integer.toHexString(mgrView.systemUiFlags));
		int systemUiFlags = mgrView.systemUiFlags;
		mgrView.systemUiFlags = flags;
		// Notify only when the low profile flag has changed
		if (mgrView.listener != null && ((systemUiFlags ^ flags) & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
			mgrView.listener.onVisibilityChanged((flags & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0, true);
	}

}
