/*
 * Runs HintHelper.tryShowHint whenever a MSG_SHOW_HINT message is delivered on the thread whose
 * looper this handler was created on. Any other message code is passed to the default Handler
 * handling.
 */
package com.raldator.android.hints;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class HintHandler extends Handler {
    final HintHelper helper;

    HintHandler(HintHelper helper) {
        this.helper = helper;
    }

    @Override
    public void handleMessage(Message msg) {
        TLALogger.debug("HintHelper::mHandlerDelayed::handleMessage: msg=" + msg.what);
        boolean handled;
        switch (msg.what) {
            case HintHelper.MSG_SHOW_HINT: {
                helper.tryShowHint();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Only codes not matched above reach the base implementation.
        if (!handled) {
            super.handleMessage(msg);
        }
    }
}
