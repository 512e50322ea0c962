/*
 * Parcelable.Creator that rebuilds ParamsAfterLogin objects from a Parcel through the class's
 * Parcel constructor, and allocates ParamsAfterLogin arrays of the requested size, with every
 * element null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsAfterLoginCreator implements Parcelable.Creator {

    @Override
    public ParamsAfterLogin createFromParcel(Parcel source) {
        return newParams(source);
    }

    @Override
    public ParamsAfterLogin[] newArray(int size) {
        return newParamsArray(size);
    }

    public ParamsAfterLogin newParams(Parcel parcel) {
        return new ParamsAfterLogin(parcel);
    }

    public ParamsAfterLogin[] newParamsArray(int size) {
        return new ParamsAfterLogin[size];
    }
}
