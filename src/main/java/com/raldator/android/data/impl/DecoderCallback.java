/*
 * Receives asynchronous decoder events from MediaCodec and forwards them to the video trimmer's
 * shared scaler. Each data handler first checks that the scaler's listener is still active and, if
 * not, ends the scaler unsuccessfully. Any throwable is logged and also ends the scaler as a
 * failure, so no exception leaves the codec callback. Decoded output buffers go to the scaler,
 * input buffers are filled until input has ended, and format changes are only logged.
 */
package com.raldator.android.data.impl;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.raldator.android.common.root.TLALogger;

class DecoderCallback extends MediaCodec.Callback
{
    final VideoTrimmer.Scaler scaler;

    DecoderCallback(VideoTrimmer.Scaler scaler) {
        this.scaler = scaler;
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
    {
        try {
            if (!scaler.listener.isActive()) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onOutputFormatChanged: cannot work further");
                scaler.complete(false, null);
                return;
            }
            VideoTrimmer.dumpMediaFormat(format, "decoder - output format changed");

        }
        catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onOutputFormatChanged: failed", e);
            scaler.complete(false, e);
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo info)
    {
        try {
            if (!scaler.listener.isActive()) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onOutputBufferAvailable: cannot work further");
                scaler.complete(false, null);
                return;
            }
            // Decoded output is passed on with its buffer index and info as the codec delivered
            // them.
            scaler.onDecoderOutputBufferAvailable(bufferIndex, info, true);

        }
        catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onOutputBufferAvailable: failed", e);
            scaler.complete(false, e);
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int bufferIndex)
    {
        try {
            if (!scaler.listener.isActive()) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onInputBufferAvailable: cannot work further");
                scaler.complete(false, null);
                return;
            }
            // Once input has ended, further input buffers are ignored. Before that, a false return
            // from filling the buffer ends processing as a failure.
            if (!scaler.inputEnded && !scaler.onDecoderInputBufferAvailable(bufferIndex)) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onInputBufferAvailable: failed");
                scaler.complete(false, null);
                return;
            }

        }
        catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onInputBufferAvailable: failed", e);
            scaler.complete(false, e);
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e)
    {
        TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mDecoderCallback::onError: exc=" + e);
        // Codec errors end the scaler as a failure without passing the exception on, so only the
        // log keeps the detail.
        scaler.complete(false, null);
    }
}
