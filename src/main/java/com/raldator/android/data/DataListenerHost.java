/*
 * Lets callers register result callbacks and ask whether data has finished loading.
 */
package com.raldator.android.data;

public interface DataListenerHost {

    public static interface Callback {
        void onResult(final boolean cameBack);
    }

    void addListener(Callback sub);

    boolean isLoaded();

}
