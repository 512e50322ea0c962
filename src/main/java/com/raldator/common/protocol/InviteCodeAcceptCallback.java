/*
 * Step that binds a DuplicateCheckCallback under the default "results" key, passing the request's
 * protocol context and target to the invitation parser.
 */
package com.raldator.common.protocol;

class InviteCodeAcceptCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestInviteCodeAccept request;

    InviteCodeAcceptCallback(TLApiRequestInviteCodeAccept request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {

        execution.setResults(new DuplicateCheckCallback(this, request.protocolContext, request.target));
    }
}
