/*
 * Parcelable creator for FragmentWebView.Params, whose untyped Creator methods delegate to typed
 * helpers that rebuild a Params from a Parcel or allocate an empty typed array.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsCreator8 implements Parcelable.Creator {
    @Override
    public Object createFromParcel(final Parcel source) {
        return createParams(source);
    }

    @Override
    public Object[] newArray(final int size) {
        return createParamsArray(size);
    }

    public FragmentWebView.Params createParams(final Parcel source) {
        // The Params parcel constructor must read fields in the order they were written.
        return new FragmentWebView.Params(source);
    }

    public FragmentWebView.Params[] createParamsArray(final int size) {
        return new FragmentWebView.Params[size];
    }
};
