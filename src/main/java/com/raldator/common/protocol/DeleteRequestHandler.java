/*
 * Results node for delete requests that ignores the object's fields and always reports satisfied.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class DeleteRequestHandler extends JsonBinder.Node {

    final DeleteRequestCallback parent;

    DeleteRequestHandler(DeleteRequestCallback parent_) {
        this.parent = parent_;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
