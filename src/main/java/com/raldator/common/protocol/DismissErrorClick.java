/*
 * Result node registered by RemoveChannelErrorHandler; it reads nothing, and isSatisfied always
 * returns true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class DismissErrorClick extends JsonBinder.Node {

    final RemoveChannelErrorHandler handler;

    DismissErrorClick(RemoveChannelErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
