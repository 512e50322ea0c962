/*
 * Factory a DataItemCache uses to create channel items. Each key becomes a ChannelDataItem for the
 * stored brief and the channel's brief uuid. The item is linked back to this factory, so that when
 * it goes idle it can reach the provider.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.TLDataItemImpl;

class ChannelItemFactory implements DataItemCache.DataItemFactory {
	final DataProviderImpl owner;
	final TLObjectBrief brief;
	final TLChannel channel;
	
	ChannelItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLChannel channel) {
		this.owner = owner;
		this.brief = brief;
		this.channel = channel;
	}

	@Override
	public TLDataItemImpl create(String key) {
		return createChannelItem(key);
	}

	public SceneStreamDataItem createChannelItem(String key) {
		return new ChannelDataItem(this, key, owner.app, brief,
				channel.mBrief.mUuid);
	}
}
