/*
 * Request task that sends a channel-status query for one object. buildRequest puts the stored
 * object's uuid in as the item id and the target channel's uuid as the object id, then starts the
 * request. Completion is passed to deliverCompletion unchanged.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestGetObjectChannelStatus;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ObjectChannelLinkTask extends AbstractRequestTask {
    public final TLObjectBrief objectBrief;
    public final TLChannel channel;

    public ObjectChannelLinkTask(DataProviderImpl data, TLObjectBrief account,
                                 TLObjectBrief channel, TLChannel target, Sender sender) {
        super(data, account, sender);

        // objectBrief is built from the constructor's channel argument, and target supplies the
        // channel.
        this.objectBrief = new TLObjectBrief(channel);
        this.channel = target;
    }

    @Override
    protected void onCompleted(DataProviderImpl data, Sender sender, TLRequestCompletion errorcode, boolean cancelled) {
        deliverCompletion(data, sender, errorcode, cancelled);
    }

    @Override
    protected void buildRequest(TLAAccount account) {
        TLApiRequestGetObjectChannelStatus request = new TLApiRequestGetObjectChannelStatus(
            application.getConnector().api, account.brief.mTarget);

        request.addItemId(objectBrief.mUuid);
        request.setObjectId(channel.mBrief.mUuid);

        startRequest(request, account);
    }
}
