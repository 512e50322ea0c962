/*
 * Step that binds a RemoteImageCallback node under the default "results" key for the
 * channel-rename request.
 */
package com.raldator.common.protocol;

class RenameChannelErrorHandler implements ApiRequest.ExecutionStep {

    final TLApiRequestRenameChannel request;

    RenameChannelErrorHandler(TLApiRequestRenameChannel request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new RemoteImageCallback(this));
    }
}
