/*
 * Orders TLObjectBrief values by title, ignoring case, with a null brief before any non-null one.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

import java.util.Comparator;

 final class BriefTitleComparator implements Comparator {




	@Override
	public int compare(Object lhs, Object rhs) {
		// A raw Comparator: an argument that is not a TLObjectBrief fails the cast with
		// ClassCastException.
		return compareBriefs((TLObjectBrief)lhs,(TLObjectBrief)rhs);
	}

	public int compareBriefs(TLObjectBrief brief1, TLObjectBrief brief2) {
		if(brief1 == brief2) return 0;
		if(brief1 == null) return -1;
		if(brief2 == null) return 1;
		return CommonUtils.CASE_INSENSITIVE_ORDER.compare(brief1.mTitle,brief2.mTitle);
	}
}
