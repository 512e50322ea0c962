/*
 * Step that binds a ColorTheme node under the default "results" key, so the "valid" flag decides
 * the request's response.
 */
package com.raldator.common.protocol;

class InviteCodeGetInfoCallback implements ApiRequest.ExecutionStep {

    final TLApiRequestInviteCodeGetInfo request;

    InviteCodeGetInfoCallback(TLApiRequestInviteCodeGetInfo request) {
        this.request = request;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        execution.setResults(new ColorTheme(this));
    }
}
