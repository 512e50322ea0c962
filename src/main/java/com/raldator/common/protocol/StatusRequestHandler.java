/*
 * Reads a status reply into a TLApiRequestUploadContentTransferStatus.Result and stores it as the
 * request's response.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder;

class StatusRequestHandler extends JsonBinder.Node {

    final StatusRequestCallback parent;

    StatusRequestHandler(StatusRequestCallback parent_) {
        this.parent = parent_;
    }

    @Override
    public boolean isSatisfied() {
        TLApiRequestUploadContentTransferStatus.Result result = new TLApiRequestUploadContentTransferStatus.Result();
        String statusStr = getObject().getString("status");
        result.status = TLApiRequestUploadContentTransferStatus.Status.fromCode(statusStr);
        // An unrecognised non-empty status is only logged, leaving result.status null while
        // parsing goes on.
        if (result.status == null && !CommonUtils.isEmpty(statusStr)) {
            parent.statusRequest.context.debug("TLApiRequestUploadContentTransferStatus::processResponse: unknown status[" + statusStr + "]");
        }
        // A missing length becomes -1, which keeps it apart from a reported 0.
        result.totalBytes = getObject().getLong("length", -1L);
        result.uri = getObject().getString("url");
        parent.statusRequest.response = result;
        return true;
    }
}
