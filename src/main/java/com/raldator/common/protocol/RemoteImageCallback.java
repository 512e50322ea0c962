/*
 * Result node registered by RenameChannelErrorHandler; it reads nothing, and isSatisfied always
 * returns true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class RemoteImageCallback extends JsonBinder.Node {

    final RenameChannelErrorHandler handler;

    RemoteImageCallback(RenameChannelErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
