/*
 * Handles the result of removing the task's object from its current channel. A null completion
 * becomes ERROR_INTERNAL, and so does a SUCCESS whose response is incomplete; either failure ends
 * the task through finish. A complete result moves the task on with startNext, even when nothing
 * was removed.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.SceneObjectResults;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/*package*/ class RemoveObjectFromChannelCallback implements Sender
{

    final FragmentAddToChannel.ApplyTask task;
    
    RemoveObjectFromChannelCallback(final FragmentAddToChannel.ApplyTask task)
    {
        this.task = task;
    }
    
    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        // Cleared first, so the final check sees no pending request unless a new one was started.
        task.currentRequest = null;

        boolean repeat = true;
        
        if (completion == null)
        {
            completion = TLRequestCompletion.ERROR_INTERNAL;
        }

        if (completion != TLRequestCompletion.SUCCESS)
        {
            TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerRemove::onData: failed code="+completion+" ch: "+CommonUtils.describe(task.currentChannel));
            repeat = false;
        }
        else
        {
            final Response typed = Response.castTo(SceneObjectResults.SceneObjectResult.class, response);

            // SUCCESS with an incomplete SceneObjectResult is treated as an internal failure.
            if (!Response.isComplete(typed))
            {
                TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerRemove::onData: no response data - ch: "+CommonUtils.describe(task.currentChannel));
                completion = TLRequestCompletion.ERROR_INTERNAL;
                repeat = false;
            }
            else
            {
                // An empty removed list means the object was not in the channel; it is only
                // logged, and the task still goes on.
                if (((SceneObjectResults.SceneObjectResult) typed.payload).removed.isEmpty())
                {
                    TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerRemove::onData: obj:"+CommonUtils.describe(task.object) 
                        + " isn't there - ch: "+CommonUtils.describe(task.currentChannel));
                }
            }
        }

        // Failures end the task with their code and no message.
        if (!repeat)
        {
            task.finish(completion, null, true);
        }
        else if (task.currentRequest == null)
        {
            task.startNext(true);
        }
    }

}
