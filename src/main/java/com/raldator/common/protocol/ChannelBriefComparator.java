/*
 * Orders TLChannel values by comparing their briefs with TLObjectBrief.comparator, with a null
 * channel first.
 */
package com.raldator.common.protocol;

import java.util.Comparator;

 final class ChannelBriefComparator implements Comparator {




	@Override
	public int compare(Object lhs, Object rhs) {
		return compareChannels((TLChannel)lhs,(TLChannel)rhs);
	}

	/**
	 * The same reference, or two nulls, gives 0; null briefs inside channels are left to the brief
	 * comparator.
	 */
	public int compareChannels(TLChannel channel1, TLChannel channel2) {
		if(channel1 == channel2) return 0;
		if(channel1 == null) return -1;
		if(channel2 == null) return 1;
		return TLObjectBrief.comparator.compare(channel1.mBrief,channel2.mBrief);
	}

}
