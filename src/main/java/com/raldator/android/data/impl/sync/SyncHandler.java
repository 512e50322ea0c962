/*
 * Runs the sync manager's two internal message codes on this handler's looper thread. Code 1 ends
 * a storage stop request after its delay and rechecks storage. Code 2 feeds a network request
 * result to the pause property. Any other code goes to the base Handler.
 */
package com.raldator.android.data.impl.sync;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Handles the manager's own messages.
 */
/* package-visible */class SyncHandler extends Handler {
    final SyncManagerImpl2 owner;

    SyncHandler(SyncManagerImpl2 owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TLALogger.debug("SyncManagerImpl2::SyncManagerImpl2::handleMessage: msg=" + msg.what);
        boolean callSuper = true;
        switch (msg.what) {
            case 1: // storage stop timeout
                synchronized (this) {
                    owner.storage.stopRequested = false;
                }
                owner.storage.recheck();
                callSuper = false;
                break;
            case 2: // network use result
                // obj carries the TLRequestCompletion that SyncStateListener.request posts when it
                // is called off the main thread.
                owner.networkPause.onNetworkUsed((TLRequestCompletion) msg.obj);
                callSuper = false;
                break;
        }
        if (callSuper) {
            super.handleMessage(msg);
        }
    }
}
