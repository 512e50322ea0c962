/*
 * A Parcelable.Creator for ParamsViewerImage. The interface methods pass their work to readParams
 * and newParamsArray.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsViewerImageCreator implements Parcelable.Creator<ParamsViewerImage>
{

    @Override
    public ParamsViewerImage createFromParcel(Parcel parcel)
    {
        return readParams(parcel);
    }

    @Override
    public ParamsViewerImage[] newArray(int size)
    {
        return newParamsArray(size);
    }

    public ParamsViewerImage readParams(Parcel parcel)
    {
        // The Parcel constructor must read values in the same order they were written.
        return new ParamsViewerImage(parcel);
    }

    public ParamsViewerImage[] newParamsArray(int size)
    {
        // The array's slots start out null.
        return new ParamsViewerImage[size];
    }

}
