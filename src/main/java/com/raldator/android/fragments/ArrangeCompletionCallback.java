package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/*package*/ class ArrangeCompletionCallback implements Sender {

	final FragmentArrangeChannel channel;

	/*package*/ ArrangeCompletionCallback(FragmentArrangeChannel channel) {
		// Completion callback for the channel permissions load; only a non-null completion is
		// acted on, a null one leaves all state untouched.
		this.channel = channel;
	}

	@Override
	public void send(TLRequestCompletion completion, Response response) {

		if (completion != null) {

			// Cleared first so refreshStatus sees no load in flight when it runs after the
			// response is applied.
			channel.loadingTask = null;
			channel.setPermissionsData(response);
			channel.refreshStatus();
		}
	}
}
