/*
 * Scene stream item created by ChannelItemFactory; when it goes idle, it removes its own key from
 * the provider's channelObjsRequests, which it reaches through the factory's owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class ChannelDataItem extends SceneStreamDataItem {
	final ChannelItemFactory factory;

	ChannelDataItem(ChannelItemFactory factory, String key, TLAApplication app, TLObjectBrief brief,
			String id) {
		super(key, app, brief, id);
		this.factory = factory;
	}

	@Override
	protected void onIdle() {
		factory.owner.channelObjsRequests.remove(key);
	}
}
