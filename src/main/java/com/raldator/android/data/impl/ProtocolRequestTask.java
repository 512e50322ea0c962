/*
 * Runs one API request for an AbstractRequestTask and reports back to it. onPostExecute clears the
 * owner's pendingTask and passes the request's error details to the owner's auth-failure handling.
 * It then turns the task result into a completion code, which is ERROR_INTERNAL when no value came
 * back. On success it stores the response in the owner's target and marks the request cacheable
 * for keepAlive owners. Finally it finishes the owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ResponseApiRequest;
import com.raldator.common.root.TLRequestCompletion;

class ProtocolRequestTask extends TLAAsyncRequest
{
    final AbstractRequestTask owner;
    
    
    ProtocolRequestTask(AbstractRequestTask owner, TLHttpClient httpClient, ResponseApiRequest rq)
    {
        super(httpClient, rq);
        
        this.owner = owner;
    }

    
    @Override
    protected void onPostExecute(TaskResult tr)
    {
    	// This is cleared first so the owner no longer sees a request in flight while it handles
    	// the result.
    	owner.pendingTask = null;
    	
    	owner.handleAuthFailure(((ResponseApiRequest) request).getErrorDetails());
        
        TLRequestCompletion completion = (tr != null && tr.value != null ? (TLRequestCompletion) tr.value : TLRequestCompletion.ERROR_INTERNAL);
        if(completion == TLRequestCompletion.SUCCESS)
        {
        	owner.target = ((ResponseApiRequest) request).getResponse();
        	
        	if(owner.keepAlive)
        		((ResponseApiRequest) request).setCacheable(true);
        }
        
        owner.finish(completion, true);
    }
}
