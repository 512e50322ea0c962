/*
 * Extracts keys the same way as HelperViewBriefMapper but is built with an ItemsBuilder instead of
 * an ItemViewsBuilder. extract casts each item to NubbinItem and returns nubbin.mBrief.
 */
package com.raldator.android.views;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class HelperViewBriefMapperByCell implements CommonUtils.KeyExtractor {
	final HelperViewUserNubbins.ItemsBuilder source ;

	HelperViewBriefMapperByCell(HelperViewUserNubbins.ItemsBuilder source) {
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
