/*
 * Orders channel entries for sorting. compare casts both arguments to group entries, so any other
 * type throws ClassCastException. compareChannelItems puts null before non-null and then defers to
 * the brief comparator.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;

import java.util.Comparator;

final class ChannelItemComparator implements Comparator<Object> {
	@Override
	public int compare(Object o1, Object o2) {
		return compareChannelItems((FragmentUserGroups.GroupEntry) o1, (FragmentUserGroups.GroupEntry) o2);
	}
	public int compareChannelItems(FragmentUserGroups.GroupEntry o1, FragmentUserGroups.GroupEntry o2) {
		int ret = 0;
		do {
			// The same reference, including two nulls, yields 0.
			if (o1 == o2) {
				break;
			}
			if (o1 == null) {
				ret = -1;
				break;
			}
			if (o2 == null) {
				ret = 1;
				break;
			}
			ret = TLObjectBrief.comparator.compare(o1.brief, o2.brief);
		} while (false);
		return ret;
	}
}
