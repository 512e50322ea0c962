/*
 * Delivers touch data results to a HelperViewObjectGenericViewerBase. When a completion code
 * arrives, it clears the pending touch request, records the code as touchResult, logs any code
 * other than success, and passes the data to setTouchData.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TouchDataCallback implements Sender {
	final HelperViewObjectGenericViewerBase viewer;

	TouchDataCallback(HelperViewObjectGenericViewerBase owner) {
		this.viewer = owner;
	}

	/* (non-Javadoc)
	 * @see com.raldator.common.root.Sender#send(com.raldator.common.root.TLRequestCompletion, com.raldator.common.root.Response)
	 */
	@Override
	public void send(TLRequestCompletion request, Response data) {
		// Deliveries with a null completion are dropped, so no data reaches the viewer before a
		// completion arrives.
		if (request != null) {
			viewer.touchRequest = null;
			viewer.touchResult = request;
			if (request != TLRequestCompletion.SUCCESS)
				TLALogger.debug("HelperViewObjectGenericViewerBase::scheduleGettingTouchData::onData: [" + viewer.instanceId + "] code=" + request);
			viewer.setTouchData(data, false);
		}
	}
}
