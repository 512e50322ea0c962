package com.raldator.common.protocol;

/**
 * Execution step that registers the delete response parser.
 */
class DeleteRequestCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestUploadContentTransferDelete deleteRequest;

    DeleteRequestCallback(TLApiRequestUploadContentTransferDelete request_) {
        this.deleteRequest = request_;
    }

    @Override
    public void run(ApiRequest.ApiRequestExecution context_) {
        context_.execute(new DeleteRequestHandler(this));
    }
}
