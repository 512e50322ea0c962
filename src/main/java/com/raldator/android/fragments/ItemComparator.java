package com.raldator.android.fragments;

import java.util.Comparator;

/**
 * Orders animation nodes by priority, highest first; ties are broken by position, highest first.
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

	// descending by priority, then by position
	@Override
	public int compare(FragmentSearchSummary.AnimationNode item1, FragmentSearchSummary.AnimationNode item2)
	{
		// Works by subtraction, so priorities or positions whose difference overflows an int would
		// sort in the wrong order.
		return item1 == item2 ? 0 : (item2.priority - item1.priority == 0 ? item2.position - item1.position : item2.priority - item1.priority);
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary.ItemViewBuilder owner;
}
