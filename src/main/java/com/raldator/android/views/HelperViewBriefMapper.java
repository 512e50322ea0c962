/*
 * Key extractor that maps each list item to its nubbin's brief, so the brief serves as the item's
 * key. Every item passed in must be a HelperViewUserNubbins.NubbinItem, or the cast throws
 * ClassCastException.
 */
package com.raldator.android.views;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class HelperViewBriefMapper implements CommonUtils.KeyExtractor {
	final HelperViewUserNubbins.ItemViewsBuilder source ;
	HelperViewBriefMapper(HelperViewUserNubbins.ItemViewsBuilder source) {
		this.source = source;
	}

	@Override
	public Object extract(Object item) {
		return toBrief((HelperViewUserNubbins.NubbinItem)item);
	}

	public TLObjectBrief toBrief(HelperViewUserNubbins.NubbinItem item) {
		return item.nubbin.mBrief ;
	}
}
