/*
 * Sends a check-uri-in-use request for a URI and a target object. buildRequest fills the request
 * with the target's uuid as the mass id and with the URI, then starts it through the base class.
 * onCompleted passes the completion code and the response straight on to the sender.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestCheckUriInUse;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class CheckUriInUseTask extends AbstractRequestTask
{
	private final TLObjectBrief targetBrief;
	private final String uri;
	
	public CheckUriInUseTask(DataProviderImpl dp, TLObjectBrief reqBrief, TLObjectBrief targetBrief, String uri, Sender sender)
	{
		super(dp, reqBrief, sender);
		
        this.targetBrief = targetBrief;
        this.uri = uri;
	}

	@Override
	protected void onCompleted(DataProviderImpl dp, Sender sender, TLRequestCompletion completion, boolean isOnUiThread)
	{
		deliverCompletion(dp, sender, completion, isOnUiThread);
	}
	
	@Override
	protected void buildRequest(TLAAccount account)
	{
        // The request is addressed to the account's own target, while the mass id comes from
        // targetBrief.
        TLApiRequestCheckUriInUse rq = new TLApiRequestCheckUriInUse(application.getConnector().api, account.brief.mTarget);
        rq.setMassId(targetBrief.mUuid);
        rq.setUrl(uri);
        
        startRequest(rq, account);
	}	
}
