/*
 * Delivers tag view data to FragmentTestIFrame on every call. A non-null completion code ends the
 * pending load and logs any non-success code. It then refreshes the loading state and schedules
 * showing the web tag, whatever the outcome.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TestIFrameDataCallback implements Sender {
	final FragmentTestIFrame frame;

	TestIFrameDataCallback(FragmentTestIFrame frame) {
		this.frame = frame;
	}

	@Override
	public void send(TLRequestCompletion code, Response data) {
		this.frame.setTagViewData(data);
		// A null code leaves pendingLoad set, so the load still counts as running.
		if (code != null) {
			this.frame.pendingLoad = null;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView::onData: code=" + code);
			}
			this.frame.refreshLoadingState();
			this.frame.scheduleShowingWebTag();
		}
	}
}
