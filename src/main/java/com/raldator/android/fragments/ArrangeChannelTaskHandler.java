/*
 * Handler bound to a ChannelApplier that ends the task's operation when message 1 arrives; every
 * other message goes to the base Handler.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.common.root.TLRequestCompletion;

class ArrangeChannelTaskHandler extends Handler {
    ArrangeChannelTaskHandler(FragmentArrangeChannel.ChannelApplier aTask) {
        // The no-argument Handler constructor uses the Looper of the thread that creates this
        // handler.
        super();

        task = aTask;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean bDone = true;

        switch (msg.what) {
            case 1:
                // arg1 must be a valid TLRequestCompletion ordinal, or the array lookup throws;
                // obj must be a String or null.
                task.finishOperation(TLRequestCompletion.values()[msg.arg1], (String)msg.obj, true);
                break;

            default:
                bDone = false;
                break;
        }

        if (!bDone) {
            super.handleMessage(msg);
        }
    }

    final FragmentArrangeChannel.ChannelApplier task;
}
