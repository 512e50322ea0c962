/*
 * Results node for chunk uploads that reads nothing from the object and reports satisfied, without
 * setting a response.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class ChunkRequestHandler extends JsonBinder.Node {

    final ChunkRequestCallback parent;

    ChunkRequestHandler(ChunkRequestCallback parent_) {
        this.parent = parent_;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
