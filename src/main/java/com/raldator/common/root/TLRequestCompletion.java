/*
 * Lists the outcomes reported to handlers, each with a fixed priority number.
 */
package com.raldator.common.root;

public enum TLRequestCompletion
{
    SUCCESS(5),
    ERROR_INTERNAL(4),
    ERROR_NETWORK(1),
    ERROR_API(2),
    ERROR_PARSE(3);

    public final int mPriority;

    private TLRequestCompletion(int priority)
    {
        this.mPriority = priority;
    }
}
