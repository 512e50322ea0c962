/*
 * Turns a source video plus a time window into a smaller H.264 MP4. transcode and doProcessVideo
 * both call process, which converts the millisecond window to microseconds, starts a WorkerThread
 * and blocks on join. On that thread's looper the Scaler opens the extractors and codecs. Decoder
 * output is queued, rendered to the OutputSurface one frame at a time and drawn into the encoder,
 * and the encoder's output goes to the muxer. Every ending goes through WorkerThread.complete,
 * which posts finish: Scaler.release stops the codecs, adds the audio and closes the file, and
 * then the looper quits, so join returns with success and error set.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.common.protocol.TLVideoQuality;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Trims a video to a time window and re-encodes it to H.264 at the size and bit rate of the
 * requested quality: extractor, decoder, OutputSurface, encoder, MediaMuxer. Audio samples inside
 * the window are copied unchanged. The codec work runs on a WorkerThread while the caller waits.
 */
public class VideoTrimmer extends ContentTransferRequestBase {

    /** Receives what the scaler learns, and decides whether it may go on. */
    interface ScalerListener {
        /**
         * Called once each from Scaler.start with the output size and the source rotation, before
         * the codecs start.
         */
        void setWidth(int width);

        void setHeight(int height);

        /**
         * Degrees taken from the source's rotation key, or 0 when it has none; the frames
         * themselves are not rotated.
         */
        void setRotation(int rotation);

        /**
         * Called once per run from finish on the worker thread, after the codecs and the file have
         * been released.
         */
        void onComplete(boolean success, Throwable error);

        /**
         * Called after each drawn frame with the fraction of the window done, from 0 to 1;
         * returning false ends the run as failed.
         */
        boolean reportProgress(double step);

        /**
         * Read by WorkerThread.canWork; returning false makes canWork report that the work may not
         * go on.
         */
        boolean isActive();
    }

    public VideoTrimmer(ContentDataItem.ProcessorConfig listener, String tag, LocalContent content) {
        super(listener, tag, content);
        // The output is always an MPEG-4 file, as written by Scaler's muxer.
        mimeType = "video/mp4";
    }

    /**
     * Positions are in milliseconds. Width, height and rotation describe the output once done.
     */
    @Override
    public boolean transcode(File target, AssetFileDescriptor fileSource, long startMs, long endMs, TLVideoQuality quality) throws IOException, InterruptedException {
        // Blocks until the worker thread has finished; an interrupt while waiting is passed on to
        // the caller.
        return process(target, fileSource, startMs, endMs, quality, new ProcessorCallbackAdapter(this), tag);
    }

    /** Reports the converted fraction, 0 to 1, in progressMax units; false asks to stop. */
    boolean reportProgress(double fraction) {
        // For example, with progressMax 1000 a fraction of 0.25 becomes 250 before checkSize sees
        // it.
        return checkSize(Math.round(progressMax * fraction));
    }

    /** Trims for a background task; canceling the task stops the work. */
    public static boolean doProcessVideo(File target, AssetFileDescriptor fileSource, long startMs, long endMs, TLVideoQuality quality, final BackgroundTask task) throws IOException {
        // Ignores the size and rotation and ties both progress and activity to the task, so
        // canceling the task stops the run at the next drawn frame or the next activity check.
        ScalerListener listener = new ScalerListener() {
            @Override public void setWidth(int width) {}
            @Override public void setHeight(int height) {}
            @Override public void setRotation(int rotation) {}
            @Override public void onComplete(boolean success, Throwable error) {}
            @Override public boolean reportProgress(double step) { return !task.isCanceled(); }
            @Override public boolean isActive() { return !task.isCanceled(); }
        };

        try {
            return process(target, fileSource, startMs, endMs, quality, listener, "doProcessVideo");
        } catch (InterruptedException e) {
            // This method cannot throw InterruptedException, so the interrupt flag is restored and
            // the trim counts as failed; process has already set the worker's aborted flag.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean process(File target, AssetFileDescriptor fileSource, long startMs, long endMs, TLVideoQuality quality, ScalerListener listener, String tag) throws IOException, InterruptedException {
        // Converts the window to microseconds, the unit of the extractor and codecs: 1500 ms
        // becomes 1,500,000 µs.
        WorkerThread worker = new WorkerThread(target, fileSource, startMs * 1000L, endMs * 1000L, quality, listener, tag);
        worker.start();
        try {
            // Returns only after finish has quit the worker's looper, so success and error are set
            // by then.
            worker.join();
        } catch (InterruptedException e) {
            // the worker notices within its next check and finishes on its own
            worker.aborted = true;
            // Rethrown without waiting for the worker; its success and error are left unread.
            throw e;
        }

        // Only an IOException reaches the caller; any other error leaves the result as finish
        // stored it.
        if (worker.error instanceof IOException)
            throw (IOException) worker.error;

        return worker.success;
    }

    public static void dumpMediaFormat(MediaFormat format, String tag) {
        TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::dumpMediaFormat: [" + tag + "] " + format);
    }

    /**
     * Logs each track's format; failures are logged rather than thrown, and the extractor is
     * released either way.
     */
    public static void dumpVideoInfo(Context context, String uri, String tag) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, Uri.parse(uri), null);
            for (int i = 0; i < extractor.getTrackCount(); i++)
                dumpMediaFormat(extractor.getTrackFormat(i), tag + " - track " + i);
        } catch (Exception e) {
            TLALogger.warn("LocalContentVideoProcessorTrimViaMediaMuxer::dumpVideoInfo: [" + tag + "] uri[" + uri + "] failed", e);
        } finally {
            extractor.release();
        }
    }

    public static void dumpCodecsAvailable() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::dumpCodecsAvailable: " + (info.isEncoder() ? "encoder" : "decoder")
                    + " [" + info.getName() + "] types=" + Arrays.toString(info.getSupportedTypes()));
        }
    }

    /**
     * Runs the scaler on its own looper: message 1 starts it, message 2 checks every 500 ms that
     * work may go on. complete ends the run once; the looper quits after the scaler is released.
     */
    static class WorkerThread extends HandlerThread {
        final File target;
        final AssetFileDescriptor source;
        /**
         * Window bounds in microseconds; frames and audio samples outside them are not written.
         */
        final long startUs;
        final long endUs;
        final TLVideoQuality quality;
        final ScalerListener listener;
        final String tag;

        /**
         * Written by the caller's thread in process and read on this thread through canWork.
         */
        volatile boolean aborted;
        /**
         * Set in finish before the looper quits and read by process after join.
         */
        volatile boolean success;
        volatile Throwable error;

        /**
         * Makes complete act only once; later calls are ignored.
         */
        private boolean completed;
        private Handler handler;
        private Scaler scaler;

        WorkerThread(File target, AssetFileDescriptor source, long startUs, long endUs, TLVideoQuality quality, ScalerListener listener, String tag) {
            super("VideoTrimmer");
            this.target = target;
            this.source = source;
            this.startUs = startUs;
            this.endUs = endUs;
            this.quality = quality;
            this.listener = listener;
            this.tag = tag;
        }

        @Override
        protected void onLooperPrepared() {
            // Created here because the looper exists only from this point; both messages go to
            // this thread's queue, so the scaler starts before the first check runs.
            handler = new WorkerHandler(this);
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessageDelayed(2, 500L);
        }

        boolean canWork() {
            // False once the run has ended, the caller has aborted, or the listener has gone
            // inactive.
            return !completed && !aborted && listener.isActive();
        }

        void startProcessing() throws IOException {
            // Assigned before start so that if start fails partway, a later finish still releases
            // whatever it had opened; release checks each part for null.
            scaler = new Scaler(this);
            scaler.start();
        }

        void complete(boolean ok, Throwable e) {
            // The first outcome wins: for example, a stop from reportProgress that comes after an
            // error keeps the error's result.
            if (completed)
                return;
            completed = true;

            // the codecs are released once the callback that ended the run has returned
            handler.post(() -> finish(ok, e));
        }

        /**
         * release can turn ok into false, for example when the muxer never started or closing the
         * file failed; the fields are set before onComplete and quit so the caller sees them after
         * join.
         */
        private void finish(boolean ok, Throwable e) {
            if (scaler != null)
                ok = scaler.release(ok);

            TLALogger.debug("LocalContentVideoProcessorTrimViaMediaMuxer::WorkerThread::complete: [" + tag + "] ok=" + ok + " exc=" + e);
            success = ok;
            error = e;
            listener.onComplete(ok, e);
            // Ends the looper; messages still queued, such as a pending check, are not handled.
            quit();
        }
    }

    /**
     * Decodes the video track from the key frame before the window start, draws the frames inside
     * the window one at a time through the output surface into the encoder and muxes its output.
     */
    static class Scaler {
        final WorkerThread worker;
        final ScalerListener listener;
        /**
         * Set once the end of stream has been queued to the decoder.
         */
        boolean inputEnded;

        private MediaExtractor extractor;
        private MediaExtractor audioExtractor;
        private MediaFormat audioFormat;
        private MediaCodec decoder;
        private MediaCodec encoder;
        private OutputSurface surface;
        private MediaMuxer muxer;
        /**
         * Muxer track indices, which stay -1 until the encoder reports its format.
         */
        private int videoTrack = -1;
        private int audioTrack = -1;
        /**
         * Samples are written and the muxer is stopped only after muxer.start.
         */
        private boolean muxerStarted;
        /**
         * Set when the encoder's input has been ended, so the end is signaled only once and any
         * later frames are only released.
         */
        private boolean outputEnded;
        /** Decoder output waiting to be drawn: index, presentation time, flags, render. */
        private final ArrayDeque<long[]> pending = new ArrayDeque<>();
        /** Presentation time of the frame rendered to the surface and not yet drawn, or -1. */
        private long framePtsUs = -1;

        Scaler(WorkerThread worker) {
            this.worker = worker;
            this.listener = worker.listener;
        }

        void start() throws IOException {
            // The descriptor may cover part of a larger file, so the offset and declared length
            // limit both extractors to this asset.
            FileDescriptor fd = worker.source.getFileDescriptor();
            long offset = worker.source.getStartOffset();
            long length = worker.source.getDeclaredLength();

            extractor = new MediaExtractor();
            extractor.setDataSource(fd, offset, length);

            int videoIndex = -1;
            int audioIndex = -1;
            MediaFormat inFormat = null;
            // Takes the first video track and the first audio track; tracks with no MIME type are
            // skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null)
                    continue;
                if (videoIndex < 0 && mime.startsWith("video/")) {
                    videoIndex = i;
                    inFormat = format;
                } else if (audioIndex < 0 && mime.startsWith("audio/")) {
                    audioIndex = i;
                    audioFormat = format;
                }
            }
            if (inFormat == null)
                throw new IOException("no video track");

            dumpMediaFormat(inFormat, worker.tag + " - input");
            extractor.selectTrack(videoIndex);
            // Decoding must begin at a key frame; frames from there up to the window start are
            // decoded but dropped in releaseNextFrames.
            extractor.seekTo(worker.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            if (audioFormat != null) {
                // A second extractor keeps its own read position, so the audio can be read after
                // all the video without moving the video extractor; it is used only in copyAudio.
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(fd, offset, length);
                audioExtractor.selectTrack(audioIndex);
            }

            // Frames are encoded as stored; the rotation goes into the container instead.
            int rotation = 0;
            if (inFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = inFormat.getInteger(MediaFormat.KEY_ROTATION);
                // With the key cleared, the decoder hands over the frames unrotated, and only the
                // muxer's orientation hint applies.
                inFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
            }

            int maxSide;
            int bitRate;
            // No quality means MEDIUM; any quality other than LOW or HIGH takes the 1280 px, 3
            // Mbit/s branch.
            switch (worker.quality != null ? worker.quality : TLVideoQuality.MEDIUM) {
                case LOW: maxSide = 640; bitRate = 1200000; break;
                case HIGH: maxSide = 1920; bitRate = 6000000; break;
                default: maxSide = 1280; bitRate = 3000000; break;
            }

            int inWidth = inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int inHeight = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Scales the longer side down to maxSide and never up: 1920x1080 at MEDIUM gives
            // 1280/1920 = 0.667 and an output of 1280x720.
            double scale = Math.min(1.0, (double) maxSide / Math.max(inWidth, inHeight));
            // encoders want sizes in multiples of 16
            int outWidth = Math.max(16, (int) Math.round(inWidth * scale / 16) * 16);
            int outHeight = Math.max(16, (int) Math.round(inHeight * scale / 16) * 16);

            // The size is reported as the frames are stored, so a clip with rotation 90 still
            // reports its unrotated frame size.
            listener.setWidth(outWidth);
            listener.setHeight(outHeight);
            listener.setRotation(rotation);

            MediaFormat outFormat = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
            // Surface color format because the encoder's input comes from createInputSurface and
            // not from buffers; the frame rate is the source's or 30, with a key frame every
            // second.
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE,
                    inFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            dumpMediaFormat(outFormat, worker.tag + " - output");

            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.setCallback(new EncoderCallback(this));
            // createInputSurface is valid only between configure and start, which is why the
            // surface is built right after configure.
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Frame notices go to the worker's handler, and the EGL context becomes current on the
            // thread that runs start.
            surface = new OutputSurface(encoder.createInputSurface(), outWidth, outHeight, new SurfaceFrameListener(this), worker.handler);

            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.setCallback(new DecoderCallback(this));
            // The decoder renders into the OutputSurface rather than into output buffers.
            decoder.configure(inFormat, surface.getSurface(), null, 0);

            muxer = new MediaMuxer(worker.target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Written into the MP4 so that players turn the picture; it has to be set before the
            // muxer starts.
            muxer.setOrientationHint(rotation);

            // The encoder starts first so that its input surface is ready when the decoder's first
            // frames are drawn.
            encoder.start();
            decoder.start();
        }

        void complete(boolean success, Throwable error) {
            worker.complete(success, error);
        }

        /** Feeds the next sample, or the end of stream once the window end is passed. */
        boolean onDecoderInputBufferAvailable(int index) {
            ByteBuffer buffer = decoder.getInputBuffer(index);
            // A null buffer returns false without reading a sample.
            if (buffer == null)
                return false;

            int size = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            // A read below zero means there is no more data, and a sample past the window also
            // ends the input: with endUs 5,000,000, a sample at 5,033,333 queues an empty
            // end-of-stream buffer.
            if (size < 0 || time > worker.endUs) {
                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
            } else {
                decoder.queueInputBuffer(index, 0, size, time, 0);
                // The extractor advances only after a sample was queued, so no sample is skipped.
                extractor.advance();
            }
            return true;
        }

        /** Queues the output; with render false the frame is dropped instead of drawn. */
        void onDecoderOutputBufferAvailable(int index, MediaCodec.BufferInfo info, boolean render) {
            // Kept in arrival order; releaseNextFrames passes frames on at once while no rendered
            // frame is waiting.
            pending.add(new long[]{index, info.presentationTimeUs, info.flags, render ? 1 : 0});
            releaseNextFrames();
        }

        /** Called for the frame rendered last: draws it into the encoder and goes on with the next. */
        void drawFrame() {
            if (framePtsUs < 0)
                return;

            // Output times start at zero and go in as nanoseconds: with startUs 2,000,000, endUs
            // 6,000,000 and a frame at 3,000,000, the time is 1,000,000,000 ns and done is 0.25.
            surface.drawFrame((framePtsUs - worker.startUs) * 1000L);
            // The divisor is at least 1 µs, so an empty window cannot divide by zero.
            double done = (double) (framePtsUs - worker.startUs) / Math.max(1L, worker.endUs - worker.startUs);
            // Cleared before reporting so releaseNextFrames may put the next frame on the surface.
            framePtsUs = -1;

            if (!listener.reportProgress(Math.max(0.0, Math.min(1.0, done)))) {
                // A refusal ends the run as failed, and no more frames are released.
                complete(false, null);
                return;
            }

            releaseNextFrames();
        }

        void onEncoderFormatChanged(MediaFormat format) {
            dumpMediaFormat(format, worker.tag + " - encoder output format changed");
            // The muxer needs the encoder's real output format, which is known only now; the audio
            // track is added in the same step because all tracks must be added before start,
            // though its samples are written only in copyAudio.
            videoTrack = muxer.addTrack(format);
            if (audioFormat != null)
                audioTrack = muxer.addTrack(audioFormat);
            muxer.start();
            muxerStarted = true;
        }

        void onEncoderOutputBufferAvailable(int index, MediaCodec.BufferInfo info) {
            // Codec-config buffers are skipped because their data is already in the format given
            // to addTrack; empty buffers and any output before the muxer starts are not written
            // either.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Limits the buffer to this sample's bytes before writing; the times are already
                // window-relative from drawFrame.
                data.position(info.offset);
                data.limit(info.offset + info.size);
                muxer.writeSampleData(videoTrack, data, info);
            }
            // The buffer is released whether or not it was written, so the encoder can reuse it.
            encoder.releaseOutputBuffer(index, false);
        }

        /**
         * Only one frame is on the surface at a time, so none is lost before it is drawn. Frames
         * before the window are dropped; the end of stream or a frame past the window ends the
         * encoder input.
         */
        private void releaseNextFrames() {
            // Stops as soon as a frame has been rendered and leaves the rest queued until
            // drawFrame clears framePtsUs.
            while (framePtsUs < 0 && !pending.isEmpty()) {
                long[] frame = pending.poll();
                int index = (int) frame[0];
                long pts = frame[1];
                boolean eos = (frame[2] & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // With startUs 2,000,000, a frame at 1,500,000 from the earlier key frame is
                // released without rendering; every frame after the encoder input has ended is
                // also released unrendered.
                boolean draw = !outputEnded && !eos && frame[3] != 0 && pts >= worker.startUs && pts <= worker.endUs;

                // Releasing with render true puts the frame on the OutputSurface, which then
                // reports it.
                decoder.releaseOutputBuffer(index, draw);
                if (draw)
                    framePtsUs = pts;

                // A frame past endUs or the decoder's end of stream ends the encoder input, and
                // only once.
                if (!outputEnded && (eos || pts > worker.endUs)) {
                    outputEnded = true;
                    encoder.signalEndOfInputStream();
                }
            }
        }

        /** Stops everything and finishes the file; returns whether the output is complete. */
        boolean release(boolean success) {
            // The codecs are stopped first, so no more output reaches the muxer while the file is
            // being finished.
            try {
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
            } catch (Exception e) {
                TLALogger.warn("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::release: [" + worker.tag + "] stopping codecs failed", e);
            }
            decoder = null;
            encoder = null;

            // Without a started muxer there is no video track, so the run cannot succeed.
            if (!muxerStarted)
                success = false;

            if (muxer != null) {
                try {
                    // Audio is copied only for a run that succeeded and has an audio track, after
                    // all the video has been written.
                    if (success && audioTrack >= 0)
                        copyAudio();
                    // stop is valid only on a started muxer; a failure while finishing marks the
                    // output as incomplete.
                    if (muxerStarted)
                        muxer.stop();
                } catch (Exception e) {
                    TLALogger.warn("LocalContentVideoProcessorTrimViaMediaMuxer::Scaler::release: [" + worker.tag + "] finishing file failed", e);
                    success = false;
                }
                // The muxer is released whether or not finishing failed.
                muxer.release();
                muxer = null;
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor = null;
            }

            return success;
        }

        private void copyAudio() {
            // The buffer is sized from the track's largest sample when the format gives it, and is
            // 256 KiB otherwise.
            int size = audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Starts from the sync sample at or before the window start; samples before the window
            // are read and skipped.
            audioExtractor.seekTo(worker.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (true) {
                int got = audioExtractor.readSampleData(buffer, 0);
                long time = audioExtractor.getSampleTime();
                // Stops at the end of the data or at the first sample past the window.
                if (got < 0 || time > worker.endUs)
                    break;
                if (time >= worker.startUs) {
                    int flags = (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    // Times are shifted to the window start like the video: with startUs
                    // 2,000,000, a sample at 2,021,333 is written at 21,333 µs, and the
                    // extractor's sync flag becomes the muxer's key-frame flag.
                    info.set(0, got, time - worker.startUs, flags);
                    muxer.writeSampleData(audioTrack, buffer, info);
                }
                audioExtractor.advance();
            }
        }
    }
}
