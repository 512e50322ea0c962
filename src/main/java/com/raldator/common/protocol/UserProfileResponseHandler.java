/*
 * Execution step for a user-profile request. It installs a UserProfileCollector as the result
 * parser, which stores the parsed user as the request's response.
 */
package com.raldator.common.protocol;

/**
 * Step handling a server response.
 */
class UserProfileResponseHandler implements ApiRequest.ExecutionStep {
    
    //
    // Members
    //
    
    final UserProfileRequest request;
    
    //
    // Construction
    //
    
    UserProfileResponseHandler(UserProfileRequest request) {
        this.request = request;
    }

    //
    // ExecutionStep
    //
    
    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        // The collector gets this handler as owner to reach the request's response, context and
        // target.
        execution.setResults(new UserProfileCollector(this, request.protocolContext, request.target));
    }
}
