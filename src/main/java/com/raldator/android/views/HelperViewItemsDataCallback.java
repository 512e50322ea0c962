/*
 * Completion sender for the item request of HelperViewUserNubbins. It stores each response through
 * setItems, marks the request as finished when a completion code arrives, refreshes the views, and
 * schedules the next reload after a success.
 */
package com.raldator.android.views;

import android.os.Handler;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class HelperViewItemsDataCallback implements Sender {
	final HelperViewUserNubbins owner;
	HelperViewItemsDataCallback(HelperViewUserNubbins owner) {
		this.owner = owner;
	}

	@Override
	public void send(TLRequestCompletion completion, Response response) {
		TLALogger.debug("HelperViewUserNubbins::scheduleGettingItems::onData: completed code=" + completion);

		boolean updated = owner.setItems(response);

		if (completion != null) {
			owner.request = null;
			// A stored response that is complete counts as success, even if this call carries a
			// different code.
			owner.completion = Response.isComplete(owner.response) ? TLRequestCompletion.SUCCESS  : completion;
			updated = true ;
		}

		if (updated || completion != null) {
			owner.refreshViews(true /* doPull */);
		}

		if (completion != null && owner.completion == TLRequestCompletion.SUCCESS) {
			// Pending message 3 is removed first, so only one reload stays queued. An empty
			// message has arg1 0, which HelperViewUserNubbinsHandler passes to
			// scheduleGettingItems as false.
			final Handler handler = owner.getHandler();

			// reload the items again after 15 minutes
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 900000L);
		}
	}
}
