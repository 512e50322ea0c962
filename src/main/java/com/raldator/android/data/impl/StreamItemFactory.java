/*
 * Builds StreamItem requests for a data item cache from the owner's app, a fixed brief, and a
 * shared TLStreamCommon; unlike the other factories, it passes no connector account id.
 */
package com.raldator.android.data.impl;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLStreamCommon;

class StreamItemFactory implements DataItemCache.DataItemFactory {
    final DataProviderImpl owner;
    final TLObjectBrief brief;
    final TLStreamCommon stream;

    StreamItemFactory(DataProviderImpl owner, TLObjectBrief brief, TLStreamCommon stream) {
        this.owner = owner;
        this.brief = brief;
        this.stream = stream;
    }

    @Override public StreamSceneRequest create(String key) {
        // The same stream object goes to every item this factory creates.
        return new StreamItem(this, key, owner.app, brief, stream);
    }
}
