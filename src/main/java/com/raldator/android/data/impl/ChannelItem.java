/*
 * A user channels data item that removes its key from the owner's userChannelsRequests when onIdle
 * runs.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class ChannelItem extends DataItemUserChannels {
    final UserChannelsItemFactory factory;

    ChannelItem(UserChannelsItemFactory factory, String key, TLAApplication context, TLObjectBrief brief, String connectorAccountId) {
        super(key, context, brief, connectorAccountId);
        this.factory = factory;
    }

    @Override protected void onIdle() {
        // The owner is found through the factory, so each item must be built by a
        // UserChannelsItemFactory that holds a live owner.
        factory.owner.userChannelsRequests.remove(key);
    }
}
