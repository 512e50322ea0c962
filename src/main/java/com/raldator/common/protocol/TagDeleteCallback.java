/*
 * Step that binds a TagDeleteResult node under the default "results" key for the tag-delete
 * request.
 */
package com.raldator.common.protocol;

class TagDeleteCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestTagDelete request;

    TagDeleteCallback(TLApiRequestTagDelete request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new TagDeleteResult(this));
    }
}
