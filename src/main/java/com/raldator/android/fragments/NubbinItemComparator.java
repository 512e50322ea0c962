/*
 * Orders AnimationEntry values in descending order of their order field, and breaks ties by index,
 * also descending.
 */
package com.raldator.android.fragments;

import java.util.Comparator;

class NubbinItemComparator implements Comparator<FragmentUserNubbins.AnimationEntry> {
    final FragmentUserNubbins.BuilderItemViews converter;

    NubbinItemComparator(FragmentUserNubbins.BuilderItemViews converter) {
        this.converter = converter;
    }

    @Override
    public int compare(FragmentUserNubbins.AnimationEntry prev, FragmentUserNubbins.AnimationEntry next) {
        // higher order first, then higher index
        if (prev == next) {
            return 0;
        }
        // Subtracting prev from next gives the descending sort: prev.order 1 and next.order 2 give
        // 1, so next sorts first; equal orders fall back to the index difference.
        int res = next.order - prev.order;
        if (res == 0) {
            res = next.index - prev.index;
        }
        return res;
    }
}
