/*
 * Step that binds a SceneUpdateResult under the default "results" key with the request's protocol
 * context and target.
 */
package com.raldator.common.protocol;

class SceneUpdateCallback implements ApiRequest.ExecutionStep {

    final SceneUpdateRequest request;

    SceneUpdateCallback(SceneUpdateRequest request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new SceneUpdateResult(this, request.protocolContext, request.target));
    }
}
