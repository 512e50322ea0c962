package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

/**
 * Step handling a server response.
 */
class TagViewResponseHandler implements ApiRequest.ExecutionStep {
    
    //
    // Members
    //
    
    final TLApiRequestGetTagView request;
    
    //
    // Construction
    //
    
    TagViewResponseHandler(TLApiRequestGetTagView request) {
        this.request = request;
    }
    
    //
    // ExecutionStep
    //
    
    @Override
    public void execute(ApiRequest.ApiRequestExecution execution) {
        // The content child reads the response object that the header node creates.
        JsonBinder.Node metadataNode = new TagViewHeaderParser(this);
        metadataNode.addObjectChild("content", new TagViewContentParser(this));
        
        // The header node is attached under the key request.pageUrl in the root object.
        execution.getRoot().addObjectChild(request.pageUrl, metadataNode);
    }

}
