/*
 * Orders TLObjectGeneric items so that those without a uuid come first, and within each group the
 * newest creation time comes first. compare casts both arguments, so it accepts only
 * TLObjectGeneric instances.
 */
package com.raldator.android.fragments;

import com.raldator.common.protocol.TLObjectGeneric;

import java.util.Comparator;

	class GenericTimeComparator implements Comparator
	{
		final FragmentUserScenes.ListItemVisualBuilder holder;

		GenericTimeComparator( FragmentUserScenes.ListItemVisualBuilder h )
		{
			holder = h;
		}

		@Override
		public int compare( Object lhs, Object rhs )
		{
			return compareByTime( (TLObjectGeneric) lhs, (TLObjectGeneric) rhs );
		}

		public int compareByTime( TLObjectGeneric lhs, TLObjectGeneric rhs )
		{
			final long result;
			// Identical references compare equal without their briefs being read.
			if( lhs == rhs )
				result = 0;
			else
			{
				final boolean h1 = lhs.getBrief().hasUuid();
				final boolean h2 = rhs.getBrief().hasUuid();
				if( h1 != h2 )
				{
					// items with uuid are put at the end
					result = h1 ? 1 : - 1;
				}
				else
				{
					// newest items first
					result = rhs.getTimeCreated() - lhs.getTimeCreated();
				}
			}
			// The long difference is reduced to its sign. For example, lhs created at 100 and rhs
			// at 250 give 150, which returns 1, so rhs sorts first.
			return result < 0L ? - 1 : result > 0L ? 1 : 0;
		}
	}
