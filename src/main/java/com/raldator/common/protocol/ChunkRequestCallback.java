/*
 * Execution step for a chunk upload that installs a ChunkRequestHandler as the results node for
 * the JSON parse run by ResponseApiRequest.execute.
 */
package com.raldator.common.protocol;

class ChunkRequestCallback implements ApiRequest.ExecutionStep {

    final ApiRequestUploadChunk uploadRequest;

    ChunkRequestCallback(ApiRequestUploadChunk parent_) {
        this.uploadRequest = parent_;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution context_) {
        context_.setResults(new ChunkRequestHandler(this));
    }
}
