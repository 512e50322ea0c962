/*
 * Sends a list of object uuids together with a channel uuid in one SceneObjectResults request,
 * under the account that the base task resolves. Either constructor fills the objects list.
 * buildRequest runs once the account is known, and onCompleted only passes the completion on.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.SceneObjectResults;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Task that removes one or more objects from a channel in a single request; it makes no local
 * model update itself and only forwards the completion.
 */
class AddObjectsToChannelTask extends AbstractRequestTask
{
    /**
     * Filled only by the constructors, and its order is the order of the ids in the request.
     */
    public final ArrayList<TLObjectBrief> objects = new ArrayList<TLObjectBrief>();
    public final TLChannel channel;

    public AddObjectsToChannelTask(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief object, TLChannel channel, Sender results)
    {
        super(owner, brief, results);

        this.objects.add(object);
        this.channel = channel;
    }

    public AddObjectsToChannelTask(DataProviderImpl owner, TLObjectBrief brief, Collection<? extends TLObjectBrief> objects, TLChannel channel, Sender results)
    {
        super(owner, brief, results);

        this.objects.addAll(objects);
        this.channel = channel;
    }


    @Override
    protected void onCompleted(DataProviderImpl owner, Sender results, TLRequestCompletion completion, boolean revalidate)
    {
        deliverCompletion(owner, results, completion, revalidate);
    }

    @Override
    protected void buildRequest(TLAAccount account)
    {
        SceneObjectResults req = new SceneObjectResults(application.getConnector().api, account.brief.mTarget);

        // Sized to the object count so the id list needs no resizing; an empty objects list gives
        // a request with no item ids.
        ArrayList<String> objects = new ArrayList<String>(this.objects.size());
        for (TLObjectBrief obj : this.objects) {
            objects.add(obj.mUuid);
        }

        req.setItemIds(objects);
        // The channel's own brief uuid identifies the target channel, not the task's brief.
        req.setChannelId(channel.mBrief.mUuid);

        startRequest(req, account);
    }
}
