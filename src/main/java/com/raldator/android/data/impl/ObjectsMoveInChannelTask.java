/*
 * Request task that moves a group of objects within a channel. The constructor keeps the given
 * briefs, the optional neighbouring briefs and the target channel. buildRequest turns these into
 * uuids on a move request and starts it. Completion is forwarded to deliverCompletion unchanged.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestMoveObjectsInChannel;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collection;

class ObjectsMoveInChannelTask extends AbstractRequestTask {
    /**
     * Filled from the constructor's channels collection. buildRequest reads each element as a
     * TLObjectBrief.
     */
    public final ArrayList objectBriefs = new ArrayList();
    public final TLObjectBrief afterBrief;
    public final TLObjectBrief beforeBrief;
    public final TLChannel channel;

    public ObjectsMoveInChannelTask(DataProviderImpl data, TLObjectBrief account,
                                    Collection channels, TLObjectBrief afterBrief, TLObjectBrief beforeBrief,
                                    TLChannel target, Sender sender) {
        super(data, account, sender);

        this.objectBriefs.addAll(channels);
        this.afterBrief = afterBrief;
        this.beforeBrief = beforeBrief;
        this.channel = target;
    }

    @Override
    protected void onCompleted(DataProviderImpl data, Sender sender, TLRequestCompletion errorcode, boolean cancelled) {
        deliverCompletion(data, sender, errorcode, cancelled);
    }

    @Override
    protected void buildRequest(TLAAccount account) {
        TLApiRequestMoveObjectsInChannel request =
                new TLApiRequestMoveObjectsInChannel(application.getConnector().api, account.brief.mTarget);

        // The ids keep the order of objectBriefs.
        final ArrayList movingIds = new ArrayList(objectBriefs.size());
        for (TLObjectBrief i : (ArrayList<TLObjectBrief>) this.objectBriefs) {
            movingIds.add(i.mUuid);
        }
        request.setItemIds(movingIds);
        // afterBrief and beforeBrief are each optional, and a null one is left off the request.
        // Both, one or neither position may be sent; with neither, only the item ids and channel
        // go out.
        if (afterBrief != null) {
            request.setAfterId(afterBrief.mUuid);
        }
        if (beforeBrief != null) {
            request.setBeforeId(beforeBrief.mUuid);
        }
        request.setChannelId(channel.mBrief.mUuid);

        startRequest(request, account);
    }
}
