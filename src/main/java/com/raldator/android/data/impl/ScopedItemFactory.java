/*
 * Builds ScopedItem profile items for a data item cache. Each item gets the owner's app, the
 * brief, otherBrief's uuid as the connector account id, the scopes, and the public flag.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScope;

class ScopedItemFactory implements DataItemCache.DataItemFactory {
    final DataProviderImpl owner;
    final TLObjectBrief brief;
    final TLObjectBrief otherBrief;
    final TLScope[] scopes;
    /**
     * Passed to each item as publicProfile; ScopedItem.onIdle also reads it here to choose between
     * removing itself from callback and syncing the account title.
     */
    final boolean isPublic;
    /**
     * The cache that non-public items remove their key from in onIdle.
     */
    final DataItemCache callback;

    ScopedItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief otherBrief, TLScope[] scopes, boolean isPublic, DataItemCache callback) {
        this.owner = owner;
        this.brief = brief;
        this.otherBrief = otherBrief;
        this.scopes = scopes;
        this.isPublic = isPublic;
        this.callback = callback;
    }

    @Override public DataItemUserProfile create(String key) {
        // otherBrief must be non-null, because its mUuid is read each time an item is created.
        return new ScopedItem(this, key, owner.app, brief, otherBrief.mUuid, scopes, isPublic);
    }
}
