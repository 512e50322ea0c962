/*
 * Parcelable creator for FragmentArrangeChannel.StateViewList; createFromParcel builds the object
 * through its Parcel constructor, and newArray returns an array of the given size with every slot
 * null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ArrangeChannelStateViewListCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel p) {
        return createStateViewList(p);
    }
    @Override
    public Object[] newArray(int size) {
        return newStateViewListArray(size);
    }
    public FragmentArrangeChannel.StateViewList createStateViewList(Parcel p) {
        return new FragmentArrangeChannel.StateViewList(p);
    }
    public FragmentArrangeChannel.StateViewList[] newStateViewListArray(int size) {
        return new FragmentArrangeChannel.StateViewList[size];
    }
}
