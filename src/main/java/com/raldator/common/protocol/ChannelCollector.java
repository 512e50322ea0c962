/*
 * Collects the channels of a user-channels response into the owning request's response list, keyed
 * by each channel's brief UUID. A channel is added only if its brief accepts the request's
 * context.
 */
package com.raldator.common.protocol;

/**
 * Parse a channel response.
 */
class ChannelCollector extends ChannelRequestBase {
    
    /**
     * Gives access to the request whose context filters channels and whose response receives them.
     */
    final ChannelsResponseHandler owner;
    
    //
    // Construction
    //
    
    ChannelCollector(ChannelsResponseHandler owner, ProtocolContext context, TLApiTarget target) {
        super(context, target);
        this.owner = owner;
    }

    //
    // ChannelRequestBase
    //

    @Override
    protected void onChannel(TLChannel channel) {
        // A channel whose brief rejects the context is dropped without being recorded.
        if (channel.mBrief.accepts(owner.request.context)) {
            ((TLApiRequestGetUserChannels.Response) owner.request.response).mList.put(channel.mBrief.mUuid, channel);
        }
    }
}
