/*
 * Builds BriefItem scene stream items for a data item cache from the owner's app, a fixed brief,
 * and the uuid of otherBrief as the connector account id.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;

class SceneStreamItemFactory implements DataItemCache.DataItemFactory {
    final DataProviderImpl owner;
    final TLObjectBrief brief;
    final TLObjectBrief otherBrief;

    SceneStreamItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief otherBrief) {
        this.owner = owner;
        this.brief = brief;
        this.otherBrief = otherBrief;
    }

    @Override public DataItemSceneStream create(String key) {
        // otherBrief must be non-null, because its mUuid is read each time an item is created.
        return new BriefItem(this, key, owner.app, brief, otherBrief.mUuid);
    }
}
