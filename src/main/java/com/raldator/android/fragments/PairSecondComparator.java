/*
 * Orders Pair objects ascending by their second values, read as Integer, using their difference;
 * the stored channel plays no part in the comparison.
 */
package com.raldator.android.fragments;

import android.util.Pair;

import java.util.Comparator;

class PairSecondComparator implements Comparator  {
    final FragmentArrangeChannel channel;
    PairSecondComparator(FragmentArrangeChannel channel) { this.channel = channel; }

    @Override
    public int compare(Object o1, Object o2) {
        return compareSecond((Pair)o1, (Pair)o2);
    }

    public int compareSecond (Pair p1, Pair p2) {
        return ((Integer)p1.second) - ((Integer)p2.second);
    }
}
