/*
 * Execution step for a nubbins request. It wires two parsers to the same request: a
 * NubbinCollector that adds each parsed nubbin to the response list, and a HasMoreParser that
 * records the "more" flag.
 */
package com.raldator.common.protocol;

/**
 * Step handling a server response.
 */
class NubbinsResponseHandler implements ApiRequest.ExecutionStep {
    
    //
    // Members
    //
    
    final TLApiRequestGetUserNubbins request;
    
    //
    // Construction
    //
    
    NubbinsResponseHandler(TLApiRequestGetUserNubbins request) {
        this.request = request;
    }

    //
    // ExecutionStep
    //
    
    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        // Each nubbin item in the reply goes through the collector into the response's mList.
        execution.addResultItem(new NubbinCollector(this, request.protocolContext, request.target));
        // Set separately from the item parser, so the "more" flag is read from the handled object
        // rather than from each item.
        execution.setResultHandler(new HasMoreParser(this));
    }

}
