package com.raldator.android.fragments;

import java.util.Comparator;

/**
 * Orders animation nodes by layer, highest first; ties are broken by index, highest first.
 */
class ItemComparator implements Comparator<FragmentSearchSummary.AnimationNode>
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    ItemComparator(FragmentSearchSummary.ItemViewBuilder owner)
	{
		this.owner = owner;
	}

	//-------------------------------------
	//	Comparator
	//-------------------------------------

	// descending by layer, then by index
	@Override
	public int compare(FragmentSearchSummary.AnimationNode item1, FragmentSearchSummary.AnimationNode item2)
	{
		// Works by subtraction, so layers or indices whose difference overflows an int would
		// sort in the wrong order.
		return item1 == item2 ? 0 : (item2.layer - item1.layer == 0 ? item2.index - item1.index : item2.layer - item1.layer);
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary.ItemViewBuilder owner;
}
