/*
 * Renames a channel on the server by sending its brief uuid and the new title, under the account
 * that the base task resolves. It then tells the data provider through onChannelRenamed and passes
 * the completion on.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestRenameChannel;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class RenameChannelTask extends AbstractRequestTask
{
    private final TLChannel channel;
    /**
     * Sent as the request title; the channel object itself is not changed here.
     */
    private final String newName;

    public RenameChannelTask(DataProviderImpl owner, TLObjectBrief brief, TLChannel channel, String newName, Sender results)
    {
        super(owner, brief, results);

        this.channel = channel;
        this.newName = newName;
    }

    @Override
    protected void onCompleted(DataProviderImpl owner, Sender results, TLRequestCompletion completion, boolean revalidate)
    {
        if (owner != null)
            owner.onChannelRenamed(channel);

        deliverCompletion(owner, results, completion, revalidate);
    }

    @Override
    protected void buildRequest(TLAAccount account)
    {
        TLApiRequestRenameChannel req = new TLApiRequestRenameChannel(application.getConnector().api, account.brief.mTarget);
        // Only the uuid identifies the channel, and no other channel field is sent.
        req.setChannelUuid(channel.mBrief.mUuid);
        req.setTitle(newName);

        startRequest(req, account);
    }
}
