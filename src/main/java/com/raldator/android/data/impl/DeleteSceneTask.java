/*
 * Deletes a scene on the server under the account that the base task resolves. On success it tells
 * the data provider through onSceneDeleted before the listener hears the result.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestSceneDelete;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class DeleteSceneTask extends AbstractRequestTask
{
    final public TLObjectBrief scene;

    // constructor
    public DeleteSceneTask(DataProviderImpl owner, TLObjectBrief brief, TLObjectBrief scene, Sender results)
    {
        super(owner, brief, results);

        // Kept as a separate TLObjectBrief built from the argument, and onCompleted later hands it
        // to the provider.
        this.scene = new TLObjectBrief(scene);
    }

    @Override
    protected void onCompleted(DataProviderImpl owner, Sender results, TLRequestCompletion completion, boolean revalidate)
    {
        // update scene's state
        if (completion == TLRequestCompletion.SUCCESS && owner != null)
            owner.onSceneDeleted(scene);

        deliverCompletion(owner, results, completion, revalidate);
    }

    @Override
    protected void buildRequest(TLAAccount account)
    {
        TLApiRequestSceneDelete req = new TLApiRequestSceneDelete(application.getConnector().api, account.brief.mTarget);
        req.setSceneUuid(scene.mUuid);

        startRequest(req, account);
    }
}
