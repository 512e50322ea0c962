/*
 * Orders list items alphabetically by title, ignoring case, with null items first.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.CommonUtils;

import java.util.Comparator;

final class ChannelDataComparator implements Comparator<FragmentAddToChannel.ListItem>
{

    @Override
    public int compare(final FragmentAddToChannel.ListItem lhs, final FragmentAddToChannel.ListItem rhs)
    {
        return compareChannelData(lhs, rhs);
    }

    public int compareChannelData(final FragmentAddToChannel.ListItem lhs, final FragmentAddToChannel.ListItem rhs)
    {
        // Identity gives 0. A null item on the left gives -1 and on the right gives 1. Otherwise,
        // for example, titles "apple" and "Banana" compare as negative, whatever their case.
        return lhs == rhs ? 0 
            : lhs == null ? -1 
                : rhs == null ? 1
                    : CommonUtils.CASE_INSENSITIVE_ORDER.compare(lhs.title, rhs.title);
    }

}
