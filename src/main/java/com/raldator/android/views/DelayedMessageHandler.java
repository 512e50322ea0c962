/*
 * Handles delayed messages for a VideoWebViewer: message 1 removes any further queued copies and
 * dismisses the viewer's host if it is activated, and every other code is passed to the base
 * Handler.
 */
package com.raldator.android.views;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class DelayedMessageHandler extends Handler {

    final VideoWebViewer owner;

    DelayedMessageHandler(VideoWebViewer owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        boolean handled = true;
        TLALogger.debug("HelperViewWebVideo::mHandlerDelayed::handleMessage: [" + owner.instanceId + "] msg=" + msg.what);
        switch (msg.what) {
            case 1:
                removeMessages(1);
                if (owner.videoHost.isActivated()) {
                    owner.videoHost.dismiss();
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            super.handleMessage(msg);
        }
    }
}
