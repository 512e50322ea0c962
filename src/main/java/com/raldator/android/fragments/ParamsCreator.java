/*
 * Parcelable creator that rebuilds FragmentEditScene.Params from a Parcel through the
 * Params(Parcel) constructor and creates Params arrays of the requested size, whose slots start
 * null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldator.android.fragments.FragmentEditScene.Params;

final class ParamsCreator implements Parcelable.Creator<Params>
{
	@Override
	public Params createFromParcel(Parcel source)
	{
		return createParams(source);
	}

	@Override
	public Params[] newArray(int size)
	{
		return createParamsArray(size);
	}
	public Params createParams(Parcel source)
	{
		return new Params(source);
	}

	public Params[] createParamsArray(int size)
	{
		return new Params[size];
	}
}
