/*
 * Removes a channel on the server by its uuid, under the account that the base task resolves. On
 * success it tells the data provider through onChannelRemoved before passing the completion to the
 * listener.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestRemoveChannel;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class RemoveChannelTask extends AbstractRequestTask
{
    private final TLChannel channel;

    public RemoveChannelTask(DataProviderImpl owner, TLObjectBrief brief, TLChannel channel, Sender results)
    {
        super(owner, brief, results);
        this.channel = channel;
    }

    @Override
    protected void onCompleted(DataProviderImpl owner, Sender results, TLRequestCompletion completion, boolean revalidate)
    {
        // Failures skip the provider update, and the completion is delivered either way.
        if (completion == TLRequestCompletion.SUCCESS) {
            if (owner != null)
                owner.onChannelRemoved(channel);
        }

        deliverCompletion(owner, results, completion, revalidate);
    }

    @Override
    protected void buildRequest(TLAAccount account)
    {
        TLApiRequestRemoveChannel req = new TLApiRequestRemoveChannel(application.getConnector().api, account.brief.mTarget);
        // The channel is identified by its brief uuid alone.
        req.setChannelUuid(channel.mBrief.mUuid);

        startRequest(req, account);
    }
}
