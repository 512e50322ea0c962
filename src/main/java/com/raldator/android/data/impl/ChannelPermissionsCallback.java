/*
 * Wraps a caller's Sender for a channel permissions lookup. When a completion arrives, it computes
 * permissions from the channel brief and the response with
 * DataProviderImpl.calcChannelPermissions, and forwards them to the caller with new empty
 * metadata.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ChannelPermissionsCallback implements Sender {

	final DataProviderImpl owner;
	final Sender callback;
	final TLObjectBrief brief;

	ChannelPermissionsCallback(final DataProviderImpl owner,
			final Sender callback, final TLObjectBrief channelBrief) {
		this.owner = owner;
		this.callback = callback;
		this.brief = channelBrief;
	}

	@Override
	public void send(TLRequestCompletion status, Response response) {
		// A null status forwards nothing. Any non-null status, error codes included, is forwarded
		// as SUCCESS.
		if (status != null) {
			TLALogger.debug("DataProviderImpl::getChannelPermissions::onData: code="
					+ status);

			callback.send(TLRequestCompletion.SUCCESS,
					new Response(new ResourceMeta(),
							DataProviderImpl.calcChannelPermissions(brief,
									response)));
		}

		// simply ignore error as of now
	}
}
