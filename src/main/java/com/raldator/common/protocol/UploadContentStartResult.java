/*
 * Result node that reads "id" from the results object, defaulting to an empty string, and stores a
 * new UploadContentStartResponse on the request; isSatisfied always returns true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

class UploadContentStartResult extends JsonBinder.Node {

    final UploadContentStartCallback callback;

    UploadContentStartResult(UploadContentStartCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isSatisfied() {
        UploadContentStartRequest.UploadContentStartResponse r = new UploadContentStartRequest.UploadContentStartResponse();
        r.id = getObject().getString("id", "");
        callback.request.response = r;
        return true;
    }
}
