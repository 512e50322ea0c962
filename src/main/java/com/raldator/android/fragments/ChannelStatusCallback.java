/*
 * Receives the results of one group's per-channel detail request. Each delivery is passed to the
 * entry keyed by owner.detailUuid, if that entry exists. A delivery with a completion code closes
 * the request: it clears the pending state, stores the code on the entry and starts the next
 * detail load.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ChannelStatusCallback implements Sender
{

    final FragmentAddToChannel.GroupState owner;

    ChannelStatusCallback(final FragmentAddToChannel.GroupState owner)
    {
        this.owner = owner;
    }

    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        FragmentAddToChannel.ChannelEntry channel = null;

        if (owner.channels != null)
        {
            // Looked up again on each delivery, so a missing channels map or uuid just skips
            // applying the data.
            channel = (FragmentAddToChannel.ChannelEntry) owner.channels.get(owner.detailUuid);
        }

        if (channel != null)
        {
            owner.onDetailLoaded(channel, response);
        }

        // A null completion leaves the request open; only a delivery with a code clears it and
        // moves on.
        if (completion != null)
        {
            TLALogger.debug("FragmentAddToChannel::UserData::mHandlerChannelStatus::onData: ["+owner.detailUuid+"] completed - code="+completion);

            // Cleared before loadNextDetail, so the next load starts with no request pending.
            owner.detailRequest = null;
            owner.detailUuid = null;

            if (channel != null)
            {
                // The code is stored even when it is SUCCESS, so each entry records how its detail
                // load ended.
                channel.error = completion;
            }

            owner.loadNextDetail();
        }
    }

}
