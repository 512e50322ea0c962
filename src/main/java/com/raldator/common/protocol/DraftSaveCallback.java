/*
 * Result node registered by SceneDeleteErrorHandler; it reads nothing, and isSatisfied always
 * returns true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class DraftSaveCallback extends JsonBinder.Node {

    final SceneDeleteErrorHandler handler;

    DraftSaveCallback(SceneDeleteErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
