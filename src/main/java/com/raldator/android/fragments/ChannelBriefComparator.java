/*
 * Orders channel entries by their channel, using TLChannel.COMPARATOR, with null entries sorting
 * first.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLChannel;

import java.util.Comparator;

final class ChannelBriefComparator implements Comparator<FragmentAddToChannel.ChannelEntry>
{

    @Override
    public int compare(final FragmentAddToChannel.ChannelEntry lhs, final FragmentAddToChannel.ChannelEntry rhs)
    {
        return compareChannelBriefs(lhs, rhs);
    }

    public int compareChannelBriefs(final FragmentAddToChannel.ChannelEntry lhs, final FragmentAddToChannel.ChannelEntry rhs)
    {
        // The same reference gives 0, including two nulls. compare(null, entry) gives -1 and
        // compare(entry, null) gives 1, so the channel comparator never sees a null entry.
        return lhs == rhs ? 0 
            : lhs == null ? -1 
                : rhs == null ? 1
                    : TLChannel.COMPARATOR.compare(lhs.channel, rhs.channel);
    }
}
