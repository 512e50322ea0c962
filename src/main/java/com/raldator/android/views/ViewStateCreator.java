/*
 * Parcelable creator that rebuilds composer view state from a parcel and allocates typed arrays of
 * it. Each interface method forwards to a public helper that does the actual work.
 */
package com.raldator.android.views;

import android.os.Parcel;
import android.os.Parcelable;

final class ViewStateCreator implements Parcelable.Creator {
    @Override
    public ViewSceneComposer.ViewState createFromParcel(Parcel source) {
        return createViewState(source);
    }

    public ViewSceneComposer.ViewState createViewState(Parcel source) {
        return new ViewSceneComposer.ViewState(source);
    }

    @Override
    public ViewSceneComposer.ViewState[] newArray(int size) {
        return newViewStateArray(size);
    }

    /**
     * Entries start as null; the caller fills them.
     */
    public ViewSceneComposer.ViewState[] newViewStateArray(int size) {
        return new ViewSceneComposer.ViewState[size];
    }
}
