/*
 * Step that binds a DraftSaveCallback node under the default "results" key for the scene-delete
 * request.
 */
package com.raldator.common.protocol;

class SceneDeleteErrorHandler implements ApiRequest.ExecutionStep {

    final TLApiRequestSceneDelete request;

    SceneDeleteErrorHandler(TLApiRequestSceneDelete request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new DraftSaveCallback(this));
    }
}
