/*
 * Orders FragmentUserScenes.AnimationNode values by descending rank and breaks ties by descending
 * index. compare casts both arguments to AnimationNode.
 */
package com.raldator.android.fragments;

import java.util.Comparator;

	class SceneItemComparator implements Comparator
	{
		final FragmentUserScenes.BuilderItemViews holder;

		SceneItemComparator( FragmentUserScenes.BuilderItemViews h )
		{
			holder = h;
		}

		@Override
		public int compare( Object lhs, Object rhs )
		{
			return compareItems( (FragmentUserScenes.AnimationNode) lhs, (FragmentUserScenes.AnimationNode) rhs );
		}

		public int compareItems( FragmentUserScenes.AnimationNode lhs, FragmentUserScenes.AnimationNode rhs )
		{
			int result;
			if( lhs == rhs )
				result = 0;
			else
			{
				// highest rank first
				result = rhs.rank - lhs.rank;
				// Example: with both ranks at 2 and indexes 3 (lhs) and 5 (rhs), the result is 5 -
				// 3 = 2, so the node with index 5 sorts first.
				if( result == 0 )
					result = rhs.index - lhs.index; // highest index first
			}
			return result;
		}
	}
