package com.raldator.common.protocol;

/**
 * Parse a nubbin response and add it to a list.
 */
class NubbinCollector extends NubbinParser {
    
    final NubbinsResponseHandler owner;
    
    /**
     * Every parsed nubbin is appended with no filtering.
     */
    NubbinCollector(NubbinsResponseHandler owner, ProtocolContext context, TLApiTarget target) {
        super(context, target);
        this.owner = owner;
    }

    //
    // NubbinParser
    //
    
    @Override
    protected void handleNubbin(TLNubbin nubbin) {
        ((TLApiRequestGetUserNubbins.Response) owner.request.response).mList.add(nubbin);
    }

}
