/*
 * Delayed callback for the event-upload queue: it clears scheduled before calling recheck, because
 * recheck keeps the queue idle while scheduled is set.
 */
package com.raldator.android.data.impl.sync;

class RecheckRunnable implements Runnable {

    final SyncPropertyQueueEventUpload owner;

    RecheckRunnable(SyncPropertyQueueEventUpload owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduled = false;
        owner.recheck();
    }
}
