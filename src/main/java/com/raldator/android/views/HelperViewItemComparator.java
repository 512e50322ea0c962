/*
 * Comparator that sorts HelperViewUserNubbins.AnimationStep objects in descending order, casting
 * both arguments from Object.
 */
package com.raldator.android.views;

import java.util.Comparator;

class HelperViewItemComparator implements Comparator {
	final HelperViewUserNubbins.ItemViewsBuilder source ;

	HelperViewItemComparator(HelperViewUserNubbins.ItemViewsBuilder source) {
		this.source = source;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((HelperViewUserNubbins.AnimationStep)lhs, (HelperViewUserNubbins.AnimationStep)rhs);
	}

	// higher level first, then higher index first
	public int compareItems(HelperViewUserNubbins.AnimationStep lhs, HelperViewUserNubbins.AnimationStep rhs) {
		if (lhs == rhs)
			return 0;
		// A negative result means lhs sorts first. For example, lhs level 3 and rhs level 1 give 1
		// - 3 = -2, so lhs comes first; equal levels fall back to the index in the same way.
		int delta = rhs.level - lhs.level;
		if (delta == 0)
			delta = rhs.index - lhs.index;
		return delta;
	}
}
