/*
 * A Parcelable.Creator for ParamsViewerObjectGeneric. createFromParcel and newArray pass their
 * work to readParams and newParamsArray.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsViewerObjectGenericCreator implements Parcelable.Creator<ParamsViewerObjectGeneric>
{

    @Override
    public ParamsViewerObjectGeneric createFromParcel(Parcel parcel)
    {
        return readParams(parcel);
    }

    @Override
    public ParamsViewerObjectGeneric[] newArray(int size)
    {
        return newParamsArray(size);
    }

    public ParamsViewerObjectGeneric readParams(Parcel parcel)
    {
        // The Parcel constructor must read values in the same order they were written.
        return new ParamsViewerObjectGeneric(parcel);
    }

    public ParamsViewerObjectGeneric[] newParamsArray(int size)
    {
        // Returns an array of the given size with every slot null.
        return new ParamsViewerObjectGeneric[size];
    }

}
