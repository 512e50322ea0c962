/*
 * Execution step for a user-channels request. When run, it registers a ChannelCollector as a
 * result item, so each channel in the reply is parsed, filtered and stored in the request's
 * response.
 */
package com.raldator.common.protocol;

/**
 * Step handling a server response.
 */
class ChannelsResponseHandler implements ApiRequest.ExecutionStep {
    
    final TLApiRequestGetUserChannels request;

    //
    // Construction
    //

    ChannelsResponseHandler(TLApiRequestGetUserChannels request) {
        this.request = request;
    }

    //
    // ExecutionStep
    //

    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        // The collector gets this handler as owner, which is how it reaches the request's context
        // and response.
        execution.addResultItem(new ChannelCollector(this, request.protocolContext, request.target));
    }

}
