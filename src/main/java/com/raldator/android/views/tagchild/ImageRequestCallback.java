/*
 * Passes a finished image load to a TagImageEditor. Only when the completion argument is null does
 * it clear the editor's pending request and hand it the response.
 */
package com.raldator.android.views.tagchild;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ImageRequestCallback implements Sender {
	final TagImageEditor owner;
	ImageRequestCallback(TagImageEditor owner) {
		this.owner = owner;
	}

	@Override
	public void send(TLRequestCompletion completion, Response response) {
		if (completion == null) {
			owner.pendingRequest = null;
			owner.setImage(response);
		}
	}
}
