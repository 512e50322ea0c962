/*
 * Handles messages on the trimmer's worker thread. Message 1 starts processing, message 2 re-posts
 * itself every 500 ms, and any other message goes to the default handler. Before each message it
 * checks whether the worker can still work and ends the worker unsuccessfully if not, and any
 * throwable ends the worker as a failure.
 */
package com.raldator.android.data.impl;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class WorkerHandler extends Handler {
    final VideoTrimmer.WorkerThread worker;

    WorkerHandler(VideoTrimmer.WorkerThread worker) {
        this.worker = worker;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            if (!worker.canWork()) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::WorkerThread::onLooperPrepared::handleMessage: cannot work further");
                worker.complete(false, null);
                return;
            }

            boolean handled = true;
            switch (message.what) {
                case 1:
                    worker.startProcessing();
                    break;
                case 2:
                    // Re-posting keeps a message arriving every half second, so the canWork check
                    // above runs periodically even when nothing else is posted.
                    sendEmptyMessageDelayed(2, 500L);
                    break;
                default:
                    handled = false;
            }

            if (!handled) {
                super.handleMessage(message);
            }
        } catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::WorkerThread::onLooperPrepared::handleMessage: failed msg=" + message.what, e);
            worker.complete(false, e);
        }

    }
}
