/*
 * Orders group list items for sorting. compare casts both arguments to ListItem and delegates.
 * compareGroupItems puts null before non-null, then compares titles with
 * CommonUtils.CASE_INSENSITIVE_ORDER.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.CommonUtils;

import java.util.Comparator;

final class GroupItemComparator implements Comparator<Object> {
	@Override
	public int compare(Object o1, Object o2) {
		return compareGroupItems((FragmentUserGroups.ListItem) o1, (FragmentUserGroups.ListItem) o2);
	}
	public int compareGroupItems(FragmentUserGroups.ListItem o1, FragmentUserGroups.ListItem o2) {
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
			ret = CommonUtils.CASE_INSENSITIVE_ORDER.compare(o1.title, o2.title);
		} while (false);
		return ret;
	}
}
