/*
 * Execution step for content transfer status requests. It installs a StatusRequestHandler, which
 * stores the parsed Result as the request's response.
 */
package com.raldator.common.protocol;

class StatusRequestCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestUploadContentTransferStatus statusRequest;

    StatusRequestCallback(TLApiRequestUploadContentTransferStatus request_) {
        this.statusRequest = request_;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution context_) {
        context_.setResults(new StatusRequestHandler(this));
    }
}
