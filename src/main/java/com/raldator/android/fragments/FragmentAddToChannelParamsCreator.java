/*
 * A Parcelable.Creator for FragmentAddToChannel.Params. The two interface methods pass their work
 * to readParams and newParamsArray, which can also be called directly.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class FragmentAddToChannelParamsCreator implements Parcelable.Creator<FragmentAddToChannel.Params>
{

    @Override
    public FragmentAddToChannel.Params createFromParcel(Parcel parcel)
    {
        return readParams(parcel);
    }

    @Override
    public FragmentAddToChannel.Params[] newArray(int size)
    {
        return newParamsArray(size);
    }

    public FragmentAddToChannel.Params readParams(Parcel parcel)
    {
        // Rebuilding relies on the Params Parcel constructor reading values in the same order they
        // were written.
        return new FragmentAddToChannel.Params(parcel);
    }

    public FragmentAddToChannel.Params[] newParamsArray(int size)
    {
        // Returns an array of the requested size with every slot null.
        return new FragmentAddToChannel.Params[size];
    }

}
