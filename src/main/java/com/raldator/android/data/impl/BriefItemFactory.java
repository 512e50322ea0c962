/*
 * Builds PendingBriefItem instances for a data item cache from the owner's app, a fixed brief, and
 * the uuid of otherBrief as the connector account id.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;

class BriefItemFactory implements DataItemCache.DataItemFactory {
    final DataProviderImpl owner;
    final TLObjectBrief brief;
    final TLObjectBrief otherBrief;

    BriefItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief otherBrief) {
        this.owner = owner;
        this.brief = brief;
        this.otherBrief = otherBrief;
    }

    @Override public DataItemUserNubbins create(String key) {
        // The key comes from the cache, and otherBrief must be non-null because its mUuid is read
        // on every call.
        return new PendingBriefItem(this, key, owner.app, brief, otherBrief.mUuid);
    }
}
