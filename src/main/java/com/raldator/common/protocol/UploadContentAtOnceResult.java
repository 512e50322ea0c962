/*
 * Result node registered by UploadContentAtOnceCallback; it reads nothing, and isSatisfied always
 * returns true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class UploadContentAtOnceResult extends JsonBinder.Node {

    final UploadContentAtOnceCallback callback;

    UploadContentAtOnceResult(UploadContentAtOnceCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSatisfied() {
        return true;
    }
}
