/*
 * Step that binds a CancelEditingClick node under the default "results" key for the move-objects
 * request.
 */
package com.raldator.common.protocol;

class LayoutListenerImpl implements ApiRequest.ExecutionStep {

    final TLApiRequestMoveObjectsInChannel request;

    LayoutListenerImpl(TLApiRequestMoveObjectsInChannel request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new CancelEditingClick(this));
    }
}
