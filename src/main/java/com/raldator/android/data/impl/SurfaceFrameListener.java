/*
 * Draws each frame that arrives on the output surface through the trimmer's scaler; a throwable is
 * logged and ends the scaler as a failure rather than leaving the listener.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TLALogger;

class SurfaceFrameListener implements OutputSurface.FrameListener {
    final VideoTrimmer.Scaler scaler;

    SurfaceFrameListener(VideoTrimmer.Scaler scaler) {
        this.scaler = scaler;
    }

    @Override
    public void onFrameAvailable(OutputSurface frame) {
        try {
            scaler.drawFrame();
        }catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mOutputSurfaceListener::onFrameAvailable: failed", e);
            scaler.complete(false, e);
        }

    }
}
