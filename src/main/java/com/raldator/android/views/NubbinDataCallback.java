/*
 * Wraps the sender for network thumbnail loads. Each completion code is passed unchanged to the
 * wrapped listener, with the response first put through ScaledBitmap.withScale with a scale of
 * 1.0.
 */
package com.raldator.android.views;

import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class NubbinDataCallback implements Sender {
	final HelperViewUserNubbinsListListener parent ;
	final Sender listener ;

	NubbinDataCallback(HelperViewUserNubbinsListListener parent, Sender listener) {
		this.parent = parent ;
		this.listener = listener ;
	}
	@Override
	public void send(TLRequestCompletion completionCode, Response response) {
		listener.send(completionCode, ScaledBitmap.withScale(response, 1.0f));
	}
}
