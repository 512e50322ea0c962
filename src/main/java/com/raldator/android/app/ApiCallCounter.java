/*
 * Names the HTTP call counters; the static arrays hold TLHttpCallCounter.ordinalsOf results for
 * TOKEN, CONTENT and CDN, computed once at class load.
 */
package com.raldator.android.app;

import com.raldator.common.http.TLHttpCallCounter;

public enum ApiCallCounter {
    TOTAL,
    TOKEN,
    CONTENT,
    CDN;

    public static final int[] tokenCounts = TLHttpCallCounter.ordinalsOf(TOKEN);
    public static final int[] contentCounts = TLHttpCallCounter.ordinalsOf(CONTENT);
    public static final int[] cdnCounts = TLHttpCallCounter.ordinalsOf(CDN);
}
