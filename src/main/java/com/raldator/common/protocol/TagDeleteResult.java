/*
 * Result node registered by TagDeleteCallback; it reads nothing, and isSatisfied always returns
 * true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class TagDeleteResult extends JsonBinder.Node {

    final TagDeleteCallback callback;

    TagDeleteResult(TagDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
