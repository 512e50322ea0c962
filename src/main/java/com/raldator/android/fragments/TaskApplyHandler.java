/*
 * Delivers a request to finish an apply task through a Message. Code 1 ends the task with a
 * completion code and an optional message; other codes go to Handler's default handling.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.common.root.TLRequestCompletion;

class TaskApplyHandler extends Handler
{

    final FragmentAddToChannel.ApplyTask task;
    
    TaskApplyHandler(final FragmentAddToChannel.ApplyTask task)
    {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg)
    {
        boolean handled = true;

        switch (msg.what)
        {
            // arg1 must be a valid TLRequestCompletion ordinal. obj must be a String or null,
            // because it is passed as the failure message.
            case 1: task.finish(TLRequestCompletion.values()[msg.arg1], (String)msg.obj, true); break;

            default:
                handled = false;
                break;
        }

        if (!handled) super.handleMessage(msg);
    }

}
