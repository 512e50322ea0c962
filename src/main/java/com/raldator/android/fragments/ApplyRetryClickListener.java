/*
 * Dialog button handler that logs the retry choice and asks the owning channel fragment to
 * schedule the apply step again through doScheduleApplying.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

/*package*/ class ApplyRetryClickListener implements DialogInterface.OnClickListener {

	final FragmentArrangeChannel channel;

	ApplyRetryClickListener(FragmentArrangeChannel channel) {
		this.channel = channel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		TLALogger.debug("FragmentArrangeChannel::onApplyingCompleted::onClick: retry");
		channel.doScheduleApplying();
	}
}
