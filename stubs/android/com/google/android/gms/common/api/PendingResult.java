// Stand-in for Google Play services' PendingResult (play-services-basement): a result that is
// handed to the callback on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        // This may be called more than once, unlike Play services, which throws once the result
        // has been consumed.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
