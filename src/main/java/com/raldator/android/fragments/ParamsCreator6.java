/*
 * Parcelable creator for FragmentUserNubbins.Params: it rebuilds an instance through the Parcel
 * constructor and allocates typed arrays of the requested size.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsCreator6 implements Parcelable.Creator<FragmentUserNubbins.Params> {
    @Override
    public FragmentUserNubbins.Params createFromParcel(Parcel in) {
        return new FragmentUserNubbins.Params(in);
    }

    @Override
    public FragmentUserNubbins.Params[] newArray(int size) {
        return new FragmentUserNubbins.Params[size];
    }
}
