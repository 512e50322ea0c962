/*
 * Key extractor that maps a search-summary item entry to its object's TLObjectBrief, so entries
 * are keyed by the brief object itself.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class BriefMapper implements CommonUtils.KeyExtractor
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    BriefMapper(FragmentSearchSummary.ItemViewBuilder owner)
	{
		this.owner = owner;
	}

	//-------------------------------------
	//	CommonUtils.KeyExtractor
	//-------------------------------------

	@Override
	public Object extract(Object o)
	{return extract((FragmentSearchSummary.ItemEntry)o);}

	/**
	 * Typed form used by the Object overload, which casts its argument and so throws
	 * ClassCastException for anything but an ItemEntry.
	 */
	public TLObjectBrief extract(FragmentSearchSummary.ItemEntry o)
	{return o.obj.getBrief();}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary.ItemViewBuilder owner;
}
