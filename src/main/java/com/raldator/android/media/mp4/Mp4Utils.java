/*
 * Helpers for mp4parser tracks: snapping a time in seconds to a nearby sync-sample start, and
 * mapping a display matrix to a rotation in degrees.
 */
package com.raldator.android.media.mp4;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.util.Matrix;

import java.util.Arrays;

public class Mp4Utils {
    public static double findSyncSample(Track track, double time, boolean forward) {
        if (track != null && track.getSyncSamples() != null && track.getSyncSamples().length > 0 && track.getSampleDurations() != null && track.getSampleDurations().length > 0) {
            // times[k] is the start, in seconds, of the k-th sync sample, where a start is the sum
            // of earlier durations divided by the timescale. Sync numbers are 1-based and must be
            // sorted for binarySearch.
            double[] times = new double[track.getSyncSamples().length];
            double timeOfEntry = 0;
            long sampleId = 0;
            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];
                if (Arrays.binarySearch(track.getSyncSamples(), sampleId + 1) >= 0) {
                    times[Arrays.binarySearch(track.getSyncSamples(), sampleId + 1)] = timeOfEntry;
                }
                timeOfEntry += (double) delta / (double) track.getTrackMetaData().getTimescale();
                sampleId++;
            }
            double previousSyncSample = 0;

            // With sync starts 0, 2 and 4 and a time of 3, the first start above 3 is 4, so
            // forward gives 4 and backward gives 2. A time of 2 going forward gives 4, since the
            // test is strictly greater. A time of 5 exits the loop and gives 4.
            for (double sampleTime: times) {
                if (sampleTime > time) {
                    if (forward) {
                        time = sampleTime;
                        return time;
                    } else {
                        time = previousSyncSample;
                        return time;
                    }
                }
                previousSyncSample = sampleTime;
            }
            time = times[times.length - 1];
        }
        return time;
    }

    /**
     * Returns -1 for null or for any matrix other than the four exact rotations.
     */
    public static int getRotation(Matrix displayMatrix) {
        int rotation = -1;
        if (displayMatrix != null) {
            if (Matrix.ROTATE_0.equals(displayMatrix)) {
                rotation = 0;
            } else if (Matrix.ROTATE_90.equals(displayMatrix)) {
                rotation = 90;
            } else if (Matrix.ROTATE_180.equals(displayMatrix)) {
                rotation = 180;
            } else if (Matrix.ROTATE_270.equals(displayMatrix)) {
                rotation = 270;
            }
        }
        return rotation;
    }

}
