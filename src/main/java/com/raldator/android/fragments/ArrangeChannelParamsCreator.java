/*
 * Parcelable creator for FragmentArrangeChannel.Params; createFromParcel builds Params through its
 * Parcel constructor, and newArray returns a Params array of the given size with every slot null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ArrangeChannelParamsCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel p) {
        return createParams(p);
    }
    @Override
    public Object[] newArray(int size) {
        return newParamsArray(size);
    }
    public FragmentArrangeChannel.Params createParams(Parcel p) {
        return new FragmentArrangeChannel.Params(p);
    }
    public FragmentArrangeChannel.Params[] newParamsArray(int size) {
        return new FragmentArrangeChannel.Params[size];
    }
}
