/*
 * Parcelable creator that rebuilds FragmentSearchSummary.Params from a Parcel through its Parcel
 * constructor and allocates Params arrays of the requested size.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsCreator3 implements Parcelable.Creator<FragmentSearchSummary.Params>
{
	ParamsCreator3()
	{}

	@Override
	public FragmentSearchSummary.Params createFromParcel(Parcel in)
	{
		final FragmentSearchSummary.Params d = new FragmentSearchSummary.Params(in);
		return d;
	}

	@Override
	public FragmentSearchSummary.Params[] newArray(int size)
	{
		// The new array holds size slots, all null.
		final FragmentSearchSummary.Params[] d = new FragmentSearchSummary.Params[size];
		return d;
	}
}
