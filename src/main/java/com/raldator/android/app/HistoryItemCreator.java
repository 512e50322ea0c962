/*
 * Rebuilds FragmentNavigator.HistoryItem objects from a Parcel through its Parcel constructor, and
 * makes typed arrays of them.
 */
package com.raldator.android.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for FragmentNavigator.HistoryItem.
 */
final class HistoryItemCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(final Parcel source) {
        return new FragmentNavigator.HistoryItem(source);
    }

    @Override
    public Object[] newArray(final int size) {
        return new FragmentNavigator.HistoryItem[size];
    }
}
