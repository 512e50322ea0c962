package com.raldator.common.protocol;

/**
 * Execution step that registers the chunk response parser.
 */
class ChunkRequestCallback implements ApiRequest.ExecutionStep {

    final ApiRequestUploadChunk uploadRequest;

    ChunkRequestCallback(ApiRequestUploadChunk parent_) {
        this.uploadRequest = parent_;
    }

    @Override
    public void run(ApiRequest.ApiRequestExecution context_) {
        context_.execute(new ChunkRequestHandler(this));
    }
}
