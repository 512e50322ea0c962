/*
 * Execution step for a user-groups request. When run, it registers a GroupCollector as a result
 * item, so each group in the reply is filtered into the request's response.
 */
package com.raldator.common.protocol;

/**
 * Step handling a server response.
 */
class GroupsResponseHandler implements ApiRequest.ExecutionStep {
    
    final TLApiRequestGetUserGroups request;

    //
    // Construction
    //

    GroupsResponseHandler(TLApiRequestGetUserGroups request) {
        this.request = request;
    }

    //
    // ExecutionStep
    //

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        // The collector gets this handler as owner so it can reach the request's context and
        // response.
        execution.addResultItem(new GroupCollector(this, request.protocolContext, request.target));
    }

}
