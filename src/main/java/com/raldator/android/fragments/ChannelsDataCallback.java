/*
 * Receives the results of a group's channel-list request. Every delivery goes to onChannelsLoaded,
 * even one with no completion code. A delivery with a code clears channelsRequest, stores the code
 * in owner.completion and starts loading per-channel details through loadNextDetail.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ChannelsDataCallback implements Sender
{

    final FragmentAddToChannel.GroupState owner;

    ChannelsDataCallback(final FragmentAddToChannel.GroupState owner)
    {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        owner.onChannelsLoaded(response);

        // Only a completed request moves on to detail loading; earlier deliveries just update the
        // list.
        if (completion != null)
        {
            owner.channelsRequest = null;
            owner.completion = completion;

            TLALogger.debug("FragmentAddToChannel::UserData::mHandlerChannels::onData: ["+CommonUtils.describe(owner.brief)+"] completed - code="+completion);

            owner.loadNextDetail();
        }
    }

}
