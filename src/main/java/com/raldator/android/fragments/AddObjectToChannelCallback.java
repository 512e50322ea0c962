/*
 * Handles the result of the request that adds the task's object to its current channel, then
 * either ends the task or moves it to its next step. A null completion is treated as
 * ERROR_INTERNAL, and so is a SUCCESS whose response is incomplete. Either failure ends the task
 * through finish with no message. Success goes on to startNext, including the case where the
 * server reports the object as ALREADY in the channel. Analytics are reported only when the
 * payload is SUCCEEDED and the task has an analytics engine.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestAddObjectToChannel;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/*package*/ class AddObjectToChannelCallback implements Sender
{

    final FragmentAddToChannel.ApplyTask task;
    
    AddObjectToChannelCallback(final FragmentAddToChannel.ApplyTask task)
    {
        this.task = task;
    }
    
    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        // Cleared before anything else, so the check at the end can tell whether a request is
        // still pending. startNext runs only when no request is pending.
        task.currentRequest = null;

        boolean success = true;

        // A delivery with no completion code is treated as an internal failure, which ends the
        // task.
        if (completion == null)
        {
            completion = TLRequestCompletion.ERROR_INTERNAL;
        }

        if (completion != TLRequestCompletion.SUCCESS)
        {
            TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerAdd::onData: failed code="+completion+" ch: "+CommonUtils.describe(task.currentChannel));
            success = false;
        }
        else
        {
            final Response typed = Response.castTo(TLApiRequestAddObjectToChannel.Response.class, response);

            // SUCCESS alone is not enough: an incomplete typed response is downgraded to
            // ERROR_INTERNAL, so finish gets a failure code.
            if (!Response.isComplete(typed))
            {
                TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerAdd::onData: no response data - ch: "+CommonUtils.describe(task.currentChannel));
                completion = TLRequestCompletion.ERROR_INTERNAL;
                success = false;
            }
            else
            {
                // ALREADY is only logged; success stays true, so an object that is already in the
                // channel does not stop the remaining steps.
                if (typed.payload == TLApiRequestAddObjectToChannel.Response.ALREADY)
                {
                    TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerAdd::onData: obj:"+CommonUtils.describe(task.object) + " is already there - ch: "+CommonUtils.describe(task.currentChannel));
                }

                // An ALREADY result reports nothing, so only actual additions count in analytics.
                if (typed.payload == TLApiRequestAddObjectToChannel.Response.SUCCEEDED && task.analytics != null)
                {
                    final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                    record.event = EngineReportAnalytics.Event.CHANNEL_OBJECT_ADDED;
                    record.params.put("channelId", task.currentChannel.mBrief.mUuid);
                    record.params.put("groupChannel", task.currentInGroup);
                    record.params.put("where", EngineReportAnalytics.Screen.VIEWER);
                    record.params.put("source", task.sourceType);
                    task.analytics.reportRecord(record);
                }
            }
        }

        // Every failure path ends the task here with the completion code and no message.
        if (!success)
        {
            task.finish(completion, null, true);
        }
        else if (task.currentRequest == null)
        {
            task.startNext(true);
        }
    }

}
