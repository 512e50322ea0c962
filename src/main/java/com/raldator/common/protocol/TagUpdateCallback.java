/*
 * Step that binds a TagUpdateResult node under the default "results" key for the tag-update
 * request.
 */
package com.raldator.common.protocol;

class TagUpdateCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestTagUpdate request;

    TagUpdateCallback(TLApiRequestTagUpdate request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new TagUpdateResult(this));
    }
}
