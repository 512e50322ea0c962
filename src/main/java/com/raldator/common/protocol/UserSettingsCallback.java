/*
 * Execution step for user settings requests that installs a UserSettingsHandler as the results
 * node of the JSON parse.
 */
package com.raldator.common.protocol;

class UserSettingsCallback implements ApiRequest.ExecutionStep {

    final UserSettingsRequest request;

    UserSettingsCallback(UserSettingsRequest request_) {
        this.request = request_;
    }

    @Override
    public void execute(ApiRequest.ApiRequestExecution context_) {
        context_.setResults(new UserSettingsHandler(this));
    }

}
