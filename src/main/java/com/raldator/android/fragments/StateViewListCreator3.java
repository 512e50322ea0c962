/*
 * Parcelable creator for FragmentUserNubbins.StateViewList: it rebuilds an instance through the
 * Parcel constructor and allocates typed arrays of the requested length.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class StateViewListCreator3 implements Parcelable.Creator<FragmentUserNubbins.StateViewList> {
    @Override
    public FragmentUserNubbins.StateViewList createFromParcel(Parcel in) {
        return new FragmentUserNubbins.StateViewList(in);
    }

    @Override
    public FragmentUserNubbins.StateViewList[] newArray(int size) {
        return new FragmentUserNubbins.StateViewList[size];
    }
}
