/*
 * Sends a create-user-channel request for channelOwner, with channelName as the title, and relies
 * on the base class to attach the account token and run it. The completion code and the response
 * are passed unchanged to the sender.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.TLApiRequestCreateUserChannel;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class CreateUserChannelTask extends AbstractRequestTask
{
	/**
	 * This must be non-null by the time buildRequest runs, because its uuid is read there.
	 */
	private TLObjectBrief channelOwner;
	public final String channelName;
	
	public CreateUserChannelTask(DataProviderImpl dp, TLObjectBrief reqBrief, TLObjectBrief channelOwner, String channelName, Sender sender)
	{
		super(dp, reqBrief, sender);
		
		this.channelOwner = channelOwner;
		this.channelName = channelName;
	}

	@Override
	protected void onCompleted(DataProviderImpl dp, Sender sender, TLRequestCompletion completion, boolean isOnUiThread)
	{
		deliverCompletion(dp, sender, completion, isOnUiThread);
	}
	
	@Override
	protected void buildRequest(TLAAccount account)
	{	
        TLApiRequestCreateUserChannel rq = new TLApiRequestCreateUserChannel(application.getConnector().api, account.brief.mTarget);
        rq.setUserId(channelOwner.mUuid);
        rq.setTitle(channelName);
        
        startRequest(rq, account);
	}
}
