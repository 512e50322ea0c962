/*
 * A Parcelable.Creator for ParamsContentExternal. createFromParcel and newArray pass their work to
 * readParams and newParamsArray.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsContentExternalCreator implements Parcelable.Creator<ParamsContentExternal>
{

    @Override
    public ParamsContentExternal createFromParcel(Parcel parcel)
    {
        return readParams(parcel);
    }

    @Override
    public ParamsContentExternal[] newArray(int size)
    {
        return newParamsArray(size);
    }

    public ParamsContentExternal readParams(Parcel parcel)
    {
        // The Parcel constructor has to read values in the same order they were written.
        return new ParamsContentExternal(parcel);
    }

    public ParamsContentExternal[] newParamsArray(int size)
    {
        // The array's slots start out null.
        return new ParamsContentExternal[size];
    }

}
