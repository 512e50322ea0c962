/*
 * Receives results of the request started by scheduleDataRequest and stores accepted data through
 * setVideoData.
 */
package com.raldator.android.views.tagchild;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class VideoDataCallback implements Sender {
	final TagChildVideoTLRemoteBase base;

	VideoDataCallback(TagChildVideoTLRemoteBase base) {
		this.base = base;
	}

	@Override
	public void send(TLRequestCompletion code, Response response) {
		boolean dataChanged = base.setVideoData(response);
		// A non-null code ends the request, so dataRequest is cleared and a new request may be
		// scheduled.
		if (null != code) {
			TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::scheduleGettingVideoData::onData: code=" + code + " has.data=" +
					Response.isComplete(base.remoteData));
			base.dataRequest = null;
		}
		// It refreshes also on completion without new data, since refreshThumbnail passes
		// dataRequest != null as the loading flag.
		if (dataChanged || null != code) {
			base.refreshThumbnail(true);
		}
	}
}
