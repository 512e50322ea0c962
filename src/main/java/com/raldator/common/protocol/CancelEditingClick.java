/*
 * Result node registered by LayoutListenerImpl; it reads nothing, and isSatisfied always returns
 * true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class CancelEditingClick extends JsonBinder.Node {

    final LayoutListenerImpl listener;

    CancelEditingClick(LayoutListenerImpl listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
