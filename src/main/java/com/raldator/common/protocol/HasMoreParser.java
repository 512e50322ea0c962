/*
 * Result handler for a nubbins request. It copies the boolean "more" field of the handled JSON
 * object into the request response's mHasMore. The response is reached through the owning
 * NubbinsResponseHandler.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.TLReaderJson;

/**
 * Reads the {@code more} flag of a nubbins response.
 */
class HasMoreParser implements ApiRequest.ApiRequestExecution.ResultHandler {
    
    //
    // Members
    //
    
    final NubbinsResponseHandler owner;
    
    //
    // Construction
    //
    
    HasMoreParser(NubbinsResponseHandler owner) {
        // The owner links this parser to the request whose response is written.
        this.owner = owner;
    }
    
    //
    // ApiRequestExecution.JsonParser
    //
    
    @Override
    public void handle(TLReaderJson.JsonObject ob) {
        ((TLApiRequestGetUserNubbins.Response) owner.request.response).mHasMore = ob.getBoolean("more");
    }
}
