/*
 * Parcelable creator for FragmentUserScenes.Params. createFromParcel hands the parcel to the
 * Params Parcel constructor, which must read values in the order they were written. newArray
 * returns an array of the requested size whose slots start null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

	final class ParamsCreator7 implements Parcelable.Creator
	{
		public FragmentUserScenes.Params createFromParcel( Parcel in )
		{
			FragmentUserScenes.Params p = createParams( in );
			return p;
		}

		public FragmentUserScenes.Params[] newArray( int size )
		{
			FragmentUserScenes.Params[] pp = newParamsArray( size );
			return pp;
		}

		public FragmentUserScenes.Params createParams( Parcel p )
		{
			FragmentUserScenes.Params params = new FragmentUserScenes.Params( p );
			return params;
		}

		public FragmentUserScenes.Params[] newParamsArray( int size )
		{
			FragmentUserScenes.Params[] params = new FragmentUserScenes.Params[ size ];
			return params;
		}
	}
