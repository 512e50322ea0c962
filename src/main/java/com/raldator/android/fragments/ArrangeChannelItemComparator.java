/*
 * Orders PlanNode objects by higher level first and, among equal levels, by higher index first;
 * the same instance always compares equal.
 */
package com.raldator.android.fragments;

import java.util.Comparator;

class ArrangeChannelItemComparator implements Comparator {
    ArrangeChannelItemComparator(FragmentArrangeChannel.BuilderItemViews aOwner) {
        owner = aOwner;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((FragmentArrangeChannel.PlanNode) o1, (FragmentArrangeChannel.PlanNode) o2);
    }

    public int compareItems(FragmentArrangeChannel.PlanNode v1, FragmentArrangeChannel.PlanNode v2) {
        int result = 0;

        if (v1 != v2) {
            // E.g. v1.level 2 and v2.level 1 give -1, so v1 sorts before v2.
            result = v2.level - v1.level;

            if (result == 0) {
                result = v2.index - v1.index;
            }
        }

        return result;
    }

    //[data]
    final FragmentArrangeChannel.BuilderItemViews owner;
}
