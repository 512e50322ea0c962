/*
 * Key extractor that keys an item entry by the pair of its search area and its object's brief.
 */
package com.raldator.android.fragments;

import android.util.Pair;

import com.raldator.common.root.CommonUtils;

class PairMapper implements CommonUtils.KeyExtractor
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    PairMapper(FragmentSearchSummary.ItemsBuilder owner)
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
	 * android.util.Pair compares both parts, so the same brief found in both the OWN and GLOBAL
	 * areas gives two different keys.
	 */
	public Pair extract(FragmentSearchSummary.ItemEntry o)
	{return new Pair<>(o.area, o.obj.getBrief());}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    private final FragmentSearchSummary.ItemsBuilder owner;
}
