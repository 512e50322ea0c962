/*
 * Base for tasks that send one protocol request for an account and hand the outcome to a Sender. A
 * subclass builds its request and calls startRequest, which attaches the account's access token
 * and runs a ProtocolRequestTask on the general executor. That task later stores the response in
 * target and finishes this task. deliverCompletion then wraps target in a Response and sends it
 * together with the completion code.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.common.protocol.ResponseApiRequest;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

abstract class AbstractRequestTask extends TaskUserSpecificBase
{
	/**
	 * When true, ProtocolRequestTask marks a successful request as cacheable.
	 */
	final boolean keepAlive;
	
	/**
	 * ProtocolRequestTask assigns this from the request's response on success only.
	 */
	protected LogFilter target; 
	
	
	public AbstractRequestTask(DataProviderImpl dp, TLObjectBrief reqBrief, Sender sender)
	{
		this(dp, reqBrief, false, sender);
	}
	
	public AbstractRequestTask(DataProviderImpl dp, TLObjectBrief reqBrief, boolean keepAlive, Sender sender)
	{
		super(dp, reqBrief, sender);
		this.keepAlive = keepAlive;
	}

	/**
	 * Nothing is sent when sender is null, and dp and dropInteractive are not read here.
	 */
	protected final void deliverCompletion(DataProviderImpl dp, Sender sender, TLRequestCompletion completion, boolean dropInteractive)
	{
		if(sender != null)
			sender.send(completion, new Response(new ResourceMeta(), target));
	}	
	
	protected final void startRequest(ResponseApiRequest rq, TLAAccount accout)
	{
		rq.setAccessToken(accout.accessToken);
        
        // The request runs on the shared general executor. pendingTask records it so the task
        // knows a request is in flight, and onPostExecute resets it.
        ProtocolRequestTask rqt = new ProtocolRequestTask(this, application.getEngineHttp(), rq);
        rqt.execute(DataProviderImpl.generalExecutor);
        
        pendingTask = rqt;
	}	
}
