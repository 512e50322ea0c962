package com.raldator.android.data.impl;

import com.raldator.android.common.root.TLALogger;

class SurfaceFrameListener implements android.a.a.b.a {
    final VideoTrimmer.Scaler scaler;

    SurfaceFrameListener(VideoTrimmer.Scaler scaler) {
        this.scaler = scaler;
    }

    @Override
    public void a(android.a.a.b frame) {
        // Any throwable is caught and turned into a failed completion carrying that throwable, so
        // it never escapes this callback.
        try {
            scaler.handler.b();
        }catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mOutputSurfaceListener::onFrameAvailable: failed", e);
            scaler.complete(false, e);
        }

    }
}
