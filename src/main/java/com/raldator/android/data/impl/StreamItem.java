/*
 * A stream scene request item that removes its key from the owner's streamCommonSceneRequests when
 * onIdle runs, so the owner no longer tracks that request.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLStreamCommon;

class StreamItem extends StreamSceneRequest {
    final StreamItemFactory factory;

    StreamItem(StreamItemFactory factory, String key, TLAApplication context, TLObjectBrief brief, TLStreamCommon stream) {
        super(key, context, brief, stream);
        this.factory = factory;
    }

    @Override protected void onIdle() {
        // The owner is reached through the factory, and the removal uses the key this item was
        // built with.
        factory.owner.streamCommonSceneRequests.remove(key);
    }
}
