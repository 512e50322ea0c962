/*
 * Step that binds a ParamsCreator node under the default "results" key to parse removed ids.
 */
package com.raldator.common.protocol;

class RemoveObjectsCallback implements ApiRequest.ExecutionStep {

    final SceneObjectResults request;

    RemoveObjectsCallback(SceneObjectResults request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new ParamsCreator(this));
    }
}
