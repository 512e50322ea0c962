/*
 * Handles delayed messages for a ProgressModalView. Message code 1 shows progress, using the
 * message's obj as the text. Any other code falls through to the default Handler handling.
 */
package com.raldator.android.views;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class ProgressModalHandler extends Handler {

    final ProgressModalView owner;
    /**
     * The implicit no-argument Handler constructor binds this handler to the Looper of the thread
     * that creates it.
     */
    ProgressModalHandler(ProgressModalView owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        TLALogger.debug("HelperViewProgressModal::mHandlerDelayed::handleMessage: msg=" + msg.what);

        boolean handled = false;
        switch (msg.what) {
            case 1: { // show progress
                // The cast expects obj to be a String or null.
                owner.showProgress((String) msg.obj, false);
                handled = true;
                break;
            }
        }

        if (!handled) {
            super.handleMessage(msg);
        }
    }
}
