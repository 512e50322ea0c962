/*
 * Key extractor that keys a search-summary item entry by its brief's local uuid, giving null when
 * the brief has none.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class LocalUuidMapper implements CommonUtils.KeyExtractor
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    LocalUuidMapper(FragmentSearchSummary.ItemViewBuilder owner)
	{
    	this.owner = owner;
	}

	//-------------------------------------
	//	CommonUtils.KeyExtractor
	//-------------------------------------

	@Override
	public Object extract(Object o)
	{return extract((FragmentSearchSummary.ItemEntry)o);}

	public String extract(FragmentSearchSummary.ItemEntry o)
	{
		final TLObjectBrief b = o.obj.getBrief();
		// Entries without a local uuid all share the null key; for example, a brief whose
		// hasLocalUuid() is false yields null, not an empty string.
		return b.hasLocalUuid() ? b.mUuidLocal : null;
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    private final FragmentSearchSummary.ItemViewBuilder owner;
}
