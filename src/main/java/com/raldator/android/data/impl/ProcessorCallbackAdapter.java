/*
 * Adapts scaler callbacks onto the video trimmer by copying the reported width, height and
 * rotation into its fields and forwarding progress; completion notices are ignored here.
 */
package com.raldator.android.data.impl;

class ProcessorCallbackAdapter implements VideoTrimmer.ScalerListener {
    final VideoTrimmer processor;

    ProcessorCallbackAdapter(VideoTrimmer processor) {
        this.processor = processor;
    }

    @Override
    public void setWidth(int width) {
        processor.width = width;
    }

    @Override
    public void onComplete(boolean success, Throwable error) {

    }

    @Override
    public void setRotation(int rotation) {
        processor.rotation = rotation;
    }

    @Override
    public void setHeight(int height) {
        processor.height = height;
    }

    @Override
    public boolean reportProgress(double step) {
        return processor.reportProgress(step);
    }

    @Override
    public boolean isActive() {
        // The scaler counts as active while the trimmer's listener accepts a progress check marked
        // ok and not finished.
        return processor.listener.onProgressCheck(true, false);
    }
}
