/*
 * Step that binds a DismissErrorClick node under the default "results" key for the channel-removal
 * request.
 */
package com.raldator.common.protocol;

class RemoveChannelErrorHandler implements ApiRequest.ExecutionStep {

    final TLApiRequestRemoveChannel request;

    RemoveChannelErrorHandler(TLApiRequestRemoveChannel request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new DismissErrorClick(this));
    }
}
