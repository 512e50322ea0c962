/*
 * Step that binds an UploadContentStartResult node under the default "results" key to read the
 * upload id.
 */
package com.raldator.common.protocol;

class UploadContentStartCallback implements ApiRequest.ExecutionStep {

    final UploadContentStartRequest request;

    UploadContentStartCallback(UploadContentStartRequest request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new UploadContentStartResult(this));
    }
}
