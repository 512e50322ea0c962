/*
 * Receives asynchronous encoder events from MediaCodec for the trimmer's scaler. Format changes
 * and encoded output buffers are forwarded, while input buffer events are ignored. As on the
 * decoder side, each forwarding handler stops the scaler once its listener is inactive and turns
 * any throwable into a failed completion.
 */
package com.raldator.android.data.impl;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.raldator.android.common.root.TLALogger;

class EncoderCallback extends MediaCodec.Callback {
    final VideoTrimmer.Scaler scaler;

    EncoderCallback(VideoTrimmer.Scaler scaler) {
        this.scaler = scaler;
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        try {
            if (!scaler.listener.isActive()) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mEncoderCallback::onOutputFormatChanged: cannot work further");
                scaler.complete(false, null);
                return;
            }

            // The encoder's output format is handed to the scaler as soon as the codec reports it.
            scaler.onEncoderFormatChanged(format);

        } catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mEncoderCallback::onOutputFormatChanged: failed", e);
            scaler.complete(false, e);
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo info) {
        try {
            if (!scaler.listener.isActive()) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mEncoderCallback::onOutputBufferAvailable: cannot work further");
                scaler.complete(false, null);
                return;
            }

            // The buffer is handed over before the end-of-stream check, so the final buffer is
            // delivered before the scaler completes successfully.
            scaler.onEncoderOutputBufferAvailable(bufferIndex, info);
            // end-of-stream flag
            if ((info.flags & 4) != 0) {
                TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mEncoderCallback::onOutputBufferAvailable: reached end of stream");
                scaler.complete(true, null);
                return;
            }

        } catch (Throwable e) {
            TLALogger.error("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mEncoderCallback::onOutputBufferAvailable: failed", e);
            scaler.complete(false, e);
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int bufferIndex) {
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::mEncoderCallback::onError: exc=" + e);
        // Errors end the scaler as a failure, keeping the exception only in the log.
        scaler.complete(false, null);
    }
}
