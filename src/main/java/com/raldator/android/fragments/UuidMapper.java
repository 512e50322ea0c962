/*
 * Key extractor that keys a search-summary item entry by its brief's mUuid, giving null when
 * hasUuid() is false.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class UuidMapper implements CommonUtils.KeyExtractor
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    UuidMapper(FragmentSearchSummary.ItemViewBuilder owner)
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
		// All entries without a uuid share the null key. LocalUuidMapper works the same way but
		// keys by mUuidLocal.
		return b.hasUuid() ? b.mUuid : null;
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    private final FragmentSearchSummary.ItemViewBuilder owner;
}
