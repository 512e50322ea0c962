/*
 * Accumulates upload request statistics into three buckets, for all requests, successful ones and
 * failed ones, then turns the totals into averages and logs them. Callers record requests, call
 * computeAverages, then dump. computeAverages divides avgCtrl in place, so it should run only once
 * after recording.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.root.TLALogger;

public class UploadStats {
    public long totalSize;
    public final StatBucket allStats = new StatBucket();
    public final StatBucket successStats = new StatBucket();
    public final StatBucket failStats = new StatBucket();
    /**
     * Scratch array reused by both methods to walk the buckets; recordRequest fills only the first
     * two slots.
     */
    private final StatBucket[] statsSlots = new StatBucket[3];

    public void recordRequest(boolean success, long size, long duration, int count) {
        // Durations under 1 ms are clamped to 1, which keeps every time total, and every total
        // minus its last time, positive for the speed division.
        if (duration < 1L) {
            duration = 1L;
        }

        statsSlots[0] = allStats;
        statsSlots[1] = success ? successStats : failStats;

        for(int i = 0; i < 2; ++i) {
            StatBucket bucket = statsSlots[i];
            ++bucket.count;
            bucket.totalTime += duration;
            bucket.totalSize += size;
            // avgCtrl holds a sum of counts until computeAverages turns it into a mean.
            bucket.avgCtrl += (double) count;
            bucket.lastTime = duration;
            bucket.lastSize = size;
        }

    }

    public void computeAverages() {
        statsSlots[0] = allStats;
        statsSlots[1] = successStats;
        statsSlots[2] = failStats;

        for(int i = 0; i < 3; ++i) {
            StatBucket bucket = statsSlots[i];
            if (bucket.count > 0) {
                // With several successful requests the last one is left out of the speed average
                if (bucket == successStats && bucket.count > 1) {
                    // For example, successful sizes 1000 and 3000 taking 10 and 20 ms give 1000 /
                    // 10 = 100 bytes per ms, leaving the last request out.
                    bucket.avgSpeed = (double)(bucket.totalSize - bucket.lastSize) / (double)(bucket.totalTime - bucket.lastTime);
                } else {
                    bucket.avgSpeed = (double)bucket.totalSize / (double)bucket.totalTime;
                }

                bucket.avgCtrl /= (double)bucket.count;
            }
        }

    }

    public void dump() {
        TLALogger.debug("HelperUploadStat::dump: size=" + this.totalSize);
        if (allStats.count <= 0) {
            TLALogger.debug("HelperUploadStat::dump: no request");
        } else {
            if (successStats.count > 0) {
                // avgSpeed is in bytes per ms, and multiplying by 1000 then dividing by 1024 gives
                // kilobytes per second, so 100 bytes per ms logs as about 97.66 kb/s.
                TLALogger.debug("HelperUploadStat::dump: success: size=" + successStats.totalSize + " time=" + successStats.totalTime + "ms last.req.time=" + successStats.lastTime + "ms avg.v=" + successStats.avgSpeed * 1000.0D / 1024.0D + "kb/s avg.ctrl=" + successStats.avgCtrl);
            }

            if (failStats.count > 0) {
                TLALogger.debug("HelperUploadStat::dump: fail: size=" + failStats.totalSize + " time=" + failStats.totalTime + "ms avg.ctrl=" + failStats.avgCtrl);
            }
        }

    }

    public static class StatBucket {
        public long lastTime;
        public long lastSize;
        public int count;
        public long totalTime;
        public long totalSize;
        public double avgCtrl;
        public double avgSpeed;
    }
}
