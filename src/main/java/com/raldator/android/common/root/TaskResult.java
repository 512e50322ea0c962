package com.raldator.android.common.root;

/**
 * What a background task gives back: its value, or the exception that stopped it.
 */
public class TaskResult<T> {
    /**
     * Both fields start null, and no code here sets or checks them.
     */
    public T value;
    public Exception error;
}
