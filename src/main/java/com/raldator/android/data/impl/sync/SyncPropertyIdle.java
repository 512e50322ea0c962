/*
 * Tracks whether sync work is busy and tells a listener when that changes. isIdle asks config,
 * tokenAccess and six queues for their state on each call. recheck compares the result with the
 * last reported value and, only on a change, calls the callback and rechecks dependents.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.DataListenerHost;

/**
 * NOTIFIES of state changes
 */
class SyncPropertyIdle extends SyncProperty {
    /**
     * Starts true, matching a stopped manager, so the first change reported is to busy.
     */
    private boolean lastIdle = true;
    private final SyncManagerImpl2 owner;
    public DataListenerHost.Callback callback;

    public SyncPropertyIdle(SyncManagerImpl2 owner) {
        this.owner = owner;
    }

    public boolean isIdle() {
        boolean rv = true;
        // While stopped the answer is always true. When started, the first read in progress or
        // non-IDLE queue makes it false.
        if (owner.isStarted()) { // only busy while started
            if (owner.config.getReadState() == StatePropRead.IN_PROGRESS) {
                rv = false;
            } else if (owner.tokenAccess.getState() == StatePropRead.IN_PROGRESS) {
                rv = false;
            } else if (owner.queueUpload.getState() != StateQueue.IDLE) {
                rv = false;
            } else if (owner.removeQueue.getState() != StateQueue.IDLE) {
                rv = false;
            } else if (owner.queueCancel.getState() != StateQueue.IDLE) {
                rv = false;
            } else if (owner.markQueue.getState() != StateQueue.IDLE) {
                rv = false;
            } else if (owner.eventAddQueue.getState() != StateQueue.IDLE) {
                rv = false;
            } else if (owner.eventUploadQueue.getState() != StateQueue.IDLE) {
                rv = false;
            }
        }
        return rv;
    }

    @Override
    void recheck() {
        final boolean isIdle = isIdle();
        // For example, if the upload queue leaves IDLE while started, isIdle gives false against a
        // stored true. callback(false) runs, then workNeeded rechecks.
        if (lastIdle != isIdle) {
            TLALogger.debug("SyncPropertyIdle::recheck: new=" + isIdle + " was=" + lastIdle);
            lastIdle = isIdle;
            if (callback != null) {
                callback.onResult(lastIdle);
            }
            notifyDependents();
        }
    }
}
