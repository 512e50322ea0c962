/*
 * Step that binds an UploadContentAtOnceResult node under the default "results" key for non-201
 * replies.
 */
package com.raldator.common.protocol;

class UploadContentAtOnceCallback implements ApiRequest.ExecutionStep {

    final UploadContentAtOnceRequest request;

    UploadContentAtOnceCallback(UploadContentAtOnceRequest request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new UploadContentAtOnceResult(this));
    }
}
