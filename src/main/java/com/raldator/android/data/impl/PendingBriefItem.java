package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class PendingBriefItem extends DataItemUserNubbins {
    final BriefItemFactory factory;

    PendingBriefItem(BriefItemFactory factory, String key, TLAApplication context, TLObjectBrief brief, String connectorAccountId) {
        super(key, context, brief, connectorAccountId);
        this.factory = factory;
    }

    @Override protected void onIdle() {
        // Once idle, the entry is dropped from userNubbinsRequests so the next request for this
        // key makes a new item.
        factory.owner.userNubbinsRequests.remove(key);
    }
}
