/*
 * Progress of a property read: not started, running, succeeded or failed.
 */
package com.raldator.android.data.impl.sync;

enum StatePropRead {
    NOT_YET,
    IN_PROGRESS,
    SUCCEEDED,
    FAILED
}
