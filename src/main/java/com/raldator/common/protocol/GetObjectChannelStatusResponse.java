/*
 * Reads the JSON array returned for a channel status query and sorts the request's item ids into
 * found and missing sets. The result is stored as the request's response, reached through the
 * listener.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.TLReaderJson;

class GetObjectChannelStatusResponse extends JsonBinder.Node {
	final GetObjectChannelStatusListener callback;

	GetObjectChannelStatusResponse (GetObjectChannelStatusListener callback) {
		super ();

		this.callback = callback;
	}


	@Override
	public boolean isSatisfied () {
		final TLReaderJson.JsonArray array = this.getArray ();
		final int len = array.size ();
		// The array must hold one boolean per item id. With any other length, only a debug line is
		// logged and the response stays unset.
		if (len != this.callback.request.itemIds.size ()) {
			this.callback.request.context.debug ("TLApiRequestGetObjectChannelStatus::processResponse: results - unexpected length: " + len);
		} else {
			this.callback.request.response = new TLApiRequestGetObjectChannelStatus.ChannelStatusResult ();
			int i = 0;
			// Element i pairs with the i-th id in set insertion order. For example, ids {a,b} with
			// [true,false] give found {a} and missing {b}.
			for (String id : this.callback.request.itemIds) {
				final boolean exists = array.getBoolean (i);
				if (exists) {
					((TLApiRequestGetObjectChannelStatus.ChannelStatusResult) this.callback.request.response).found.add (id);
				} else {
					((TLApiRequestGetObjectChannelStatus.ChannelStatusResult) this.callback.request.response).missing.add (id);
				}
				i += 1;
			}
		}

		return true;
	}
}
