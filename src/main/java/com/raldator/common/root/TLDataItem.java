package com.raldator.common.root;

/**
 * Base type for keyed data items; GetOptions is passed through to the network reader.
 */
public interface TLDataItem
{
    enum GetOptions
    {
        /**
         * The caller indicates a need to load more data items using the given item.
         */
        MORE
    }
}
