/*
 * Parcelable creator for FragmentUserScenes.StateViewList. createFromParcel hands the parcel to
 * the StateViewList Parcel constructor, and newArray builds an array of the requested size whose
 * slots start null. The two helper methods are public and can also be called directly.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

	final class StateViewListCreator4 implements Parcelable.Creator
	{
		public FragmentUserScenes.StateViewList createFromParcel( Parcel in )
		{
			FragmentUserScenes.StateViewList s = createStateViewList( in );
			return s;
		}

		public FragmentUserScenes.StateViewList[] newArray( int size )
		{
			FragmentUserScenes.StateViewList[] ss = newStateViewListArray( size );
			return ss;
		}

		public FragmentUserScenes.StateViewList createStateViewList( Parcel p )
		{
			FragmentUserScenes.StateViewList s = new FragmentUserScenes.StateViewList( p );
			return s;
		}

		public FragmentUserScenes.StateViewList[] newStateViewListArray( int size )
		{
			FragmentUserScenes.StateViewList[] ss = new FragmentUserScenes.StateViewList[ size ];
			return ss;
		}
	}
