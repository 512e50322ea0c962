/*
 * Request task that adds one object to a channel. buildRequest puts the stored object uuid and the
 * target channel's uuid on an add request, sets the after-position to "last", and starts it.
 * Completion is passed to deliverCompletion unchanged.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestAddObjectToChannel;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ObjectAddToChannelTask extends AbstractRequestTask {
    public final TLObjectBrief objectBrief;
    public final TLChannel channel;

    public ObjectAddToChannelTask(DataProviderImpl data, TLObjectBrief account,
                                  TLObjectBrief channel, TLChannel target, Sender sender) {
        super(data, account, sender);

        // objectBrief is built from the constructor's channel argument, while target supplies the
        // channel the request uses.
        this.objectBrief = new TLObjectBrief(channel);
        this.channel = target;
    }

    @Override
    protected void onCompleted(DataProviderImpl data, Sender sender, TLRequestCompletion errorcode, boolean cancelled) {
        deliverCompletion(data, sender, errorcode, cancelled);
    }

    @Override
    protected void buildRequest(TLAAccount account) {
        TLApiRequestAddObjectToChannel request =
                new TLApiRequestAddObjectToChannel(application.getConnector().api, account.brief.mTarget);

        request.setItemIds(objectBrief.mUuid);
        request.setChannelId(channel.mBrief.mUuid);
        // The after-id "last" is fixed, so every call uses the same position.
        request.setAfterId("last");

        startRequest(request, account);
    }
}
