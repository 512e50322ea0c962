/*
 * Result node registered by TagUpdateCallback; it reads nothing, and isSatisfied always returns
 * true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class TagUpdateResult extends JsonBinder.Node {

    final TagUpdateCallback callback;

    TagUpdateResult(TagUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
