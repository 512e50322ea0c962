/*
 * Parcelable creator that restores FragmentSearchSummary.StateViewList from a Parcel through its
 * Parcel constructor and makes StateViewList arrays of the requested size, whose slots start as
 * null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class StateViewListCreator2 implements Parcelable.Creator<FragmentSearchSummary.StateViewList>
{
	@Override
	public FragmentSearchSummary.StateViewList createFromParcel(Parcel in)
	{
		final FragmentSearchSummary.StateViewList d = new FragmentSearchSummary.StateViewList(in);
		return d;
	}

	@Override
	public FragmentSearchSummary.StateViewList[] newArray(int size)
	{
		final FragmentSearchSummary.StateViewList[] d = new FragmentSearchSummary.StateViewList[size];
		return d;
	}
}
