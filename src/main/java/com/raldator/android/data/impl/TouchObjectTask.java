/*
 * Sets or resets an object's touch state on the server under the account that the base task
 * resolves, choosing the request by the alternate flag. On success it passes the result to the
 * data provider before delivering the completion.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.ResetObjectRequest;
import com.raldator.common.protocol.SetObjectRequest;
import com.raldator.common.protocol.TLApiRequestGenericObjectTouchBase;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TouchObjectTask extends AbstractRequestTask
{
    final public TLObjectBrief object;
    /**
     * When true the task sends a SetObjectRequest, and when false a ResetObjectRequest.
     */
    private boolean useAlternate;

    // constructor
    public TouchObjectTask(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief object, boolean alternate, Sender results)
    {
        super(owner, brief, results);

        // A separate TLObjectBrief built from the argument; its uuid and type drive the request.
        this.object = new TLObjectBrief(object);
        useAlternate = alternate;
    }

    @Override
    protected void onCompleted(DataProviderImpl owner, Sender results, TLRequestCompletion completion, boolean revalidate)
    {
        // update object's touch state
        if (completion == TLRequestCompletion.SUCCESS && owner != null)
            owner.onGenericObjectTouchedSet(object, (TLApiRequestGenericObjectTouchBase.Response) target);

        deliverCompletion(owner, results, completion, revalidate);
    }

    @Override
    protected void buildRequest(TLAAccount account)
    {
        TLApiRequestGenericObjectTouchBase req = useAlternate
                ? new SetObjectRequest(application.getConnector().api, account.brief.mTarget, object.mType)
                : new ResetObjectRequest(application.getConnector().api, account.brief.mTarget, object.mType);
        // Both request kinds take the same object uuid.
        req.setObjectId(object.mUuid);

        startRequest(req, account);
    }
}
