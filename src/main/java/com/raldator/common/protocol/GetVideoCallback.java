/*
 * Step that binds a GetVideoResult under the default "results" key and hands it the request's
 * protocol context and target.
 */
package com.raldator.common.protocol;

class GetVideoCallback implements ApiRequest.ExecutionStep {

    final GetVideoRequest request;

    GetVideoCallback(GetVideoRequest request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new GetVideoResult(this, request.protocolContext, request.target));
    }
}
