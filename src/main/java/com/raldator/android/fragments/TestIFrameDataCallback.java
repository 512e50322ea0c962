package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.DataCallback;
import com.raldator.common.root.RequestData;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Receives tag view data; a non-null code marks the load as finished.
 */
class TestIFrameDataCallback implements DataCallback {
	final FragmentTestIFrame frame;

	TestIFrameDataCallback(FragmentTestIFrame frame) {
		this.frame = frame;
	}

	@Override
	public void send(TLRequestCompletion code, RequestData data) {
		this.frame.setTagViewData(data);
		if (code != null) {
			// Cleared before refreshing so the loading state sees no pending load.
			this.frame.pendingLoad = null;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView::onData: code=" + code);
			}
			this.frame.refreshLoadingState();
			// Runs after any completion, failures included.
			this.frame.scheduleShowingWebTag();
		}
	}
}
