/*
 * Handles the result of creating a new user channel for the task's object. On success the new
 * channel becomes the current one, marked as not in a group. A creation event is reported when
 * analytics exist, and adding the object to the channel is started through postObject. A null
 * completion, an incomplete response, any non-SUCCEEDED status, or a failure to start the add
 * request ends the task through finish. Only an INVALID_TITLE status also supplies a message,
 * built from the channel name at task.channelIndex. result records which of the two outcomes
 * applies, and the switch at the end acts on it.
 */
package com.raldator.android.fragments;

import com.raldator.android.R;
import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestCreateUserChannel;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class CreateChannelCallback implements Sender
{

    final FragmentAddToChannel.ApplyTask task;
    
    CreateChannelCallback(final FragmentAddToChannel.ApplyTask task)
    {
        this.task = task;
    }
    
    @Override
    public void send(TLRequestCompletion completion, Response response)
    {
        // Cleared first, because this request is finished. The field is set again only when the
        // follow-up add request starts.
        task.currentRequest = null;

        int result = 0; // 0: failed, 1: addition to the new channel started

        // No completion code is treated as an internal failure.
        if (completion == null)
        {
            completion = TLRequestCompletion.ERROR_INTERNAL;
        }

        String failureMessage = null;
        
        if (completion != TLRequestCompletion.SUCCESS)
        {
            TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerNewChannel::onData: failed code="+completion+" ch["+task.newChannelNames.get(task.channelIndex)+"]");
            result = 0;
        }
        else
        {
            final Response typed = Response.castTo(TLApiRequestCreateUserChannel.Response.class, response);

            // SUCCESS with an incomplete response is downgraded to ERROR_INTERNAL.
            if (!Response.isComplete(typed))
            {
                TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerNewChannel::onData: no response data - ch["+task.newChannelNames.get(task.channelIndex)+"]");
                completion = TLRequestCompletion.ERROR_INTERNAL;
                result = 0;
            }
            else if (((TLApiRequestCreateUserChannel.Response) typed.payload).mStatus == TLApiRequestCreateUserChannel.Response.Status.INVALID_TITLE)
            {
                TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerNewChannel::onData: invalid title - ch["+task.newChannelNames.get(task.channelIndex)+"]");
                completion = TLRequestCompletion.ERROR_API;
                failureMessage = task.app.getString(R.string.error_channel_title_invalid, task.newChannelNames.get(task.channelIndex));
                result = 0;
            }
            else if (((TLApiRequestCreateUserChannel.Response) typed.payload).mStatus != TLApiRequestCreateUserChannel.Response.Status.SUCCEEDED)
            {
                TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerNewChannel::onData: failed other way - ch["+task.newChannelNames.get(task.channelIndex)+"]");
                completion = TLRequestCompletion.ERROR_API;
                result = 0;
            }
            else
            {
                // The created channel becomes the target for the add step and for the analytics
                // fields below.
                task.currentChannel = ((TLApiRequestCreateUserChannel.Response) typed.payload).mChannel;
                // A channel created here is the user's own, not a group channel.
                task.currentInGroup = false;

                if (task.analytics != null)
                {
                    final EngineReportAnalytics.EventRecord record = new EngineReportAnalytics.EventRecord();
                    record.event = EngineReportAnalytics.Event.CHANNEL_CREATED;
                    record.params.put("channelId", task.currentChannel.mBrief.mUuid);
                    record.params.put("channelTitle", task.currentChannel.mBrief.mTitle);
                    record.params.put("groupChannel", task.currentInGroup);
                    task.analytics.reportRecord(record);
                }

                // Starts adding the object to the new channel; task.addCallback receives that
                // request's result.
                task.currentRequest = task.app.getDataProvider().postObject(task.object.getBrief(), task.currentChannel, task.addCallback);

                // A null request means the addition never started, so the task ends with
                // ERROR_INTERNAL.
                if (task.currentRequest == null)
                {
                    TLALogger.debug("FragmentAddToChannel::TaskApply::mHandlerNewChannel::onData: failed to start addition to ch: "+CommonUtils.describe(task.currentChannel));
                    completion = TLRequestCompletion.ERROR_INTERNAL;
                    result = 0;
                }
                else
                {
                    result = 1;
                }
            }
        }

        // result 0 always ends the task. result 1 is set only when the add request is pending, so
        // the null check does not call startNext here, and the task waits for the add callback.
        switch (result)
        {
            case 0: task.finish(completion, failureMessage, true); break;
            case 1: if (task.currentRequest == null) task.startNext(true); break;
        }
    }
}
