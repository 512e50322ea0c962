/*
 * Execution step for a content transfer delete request. It installs a DeleteRequestHandler as the
 * results node before the JSON body is parsed.
 */
package com.raldator.common.protocol;

class DeleteRequestCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestUploadContentTransferDelete deleteRequest;

    DeleteRequestCallback(TLApiRequestUploadContentTransferDelete request_) {
        this.deleteRequest = request_;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution context_) {
        context_.setResults(new DeleteRequestHandler(this));
    }
}
