/*
 * Receives load results for HelperViewLinkImage. It applies the data and, when a completion code
 * arrives, clears the owner's pending request. It refreshes visibility with animation when the
 * image changed or the request ended.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ImageDataCallback2 implements Sender {
	final HelperViewLinkImage owner;

	ImageDataCallback2(HelperViewLinkImage owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see com.raldator.common.root.Sender#send(com.raldator.common.root.TLRequestCompletion, com.raldator.common.root.Response)
	 */
	@Override
	public void send(TLRequestCompletion request, Response data) {
		boolean updatesView = owner.applyData(data);
		// Only a non-null completion ends the request. With null, the request field is kept, so
		// the loading view stays up.
		if (request != null) {
			TLALogger.debug("HelperViewLinkImage::scheduleGettingImage::onData: code=" + request +
				(owner.view == null ? "" : " has.im=" + (owner.getImageView().getImage() != null)));
			owner.request = null;
		}
		
		if (updatesView || request != null)
			owner.updateVisibility(true);
	}
}
