/*
 * Rebuilds FragmentSignUpWithGoogle.Params from a Parcel through its Parcel constructor, and makes
 * typed arrays of them, as Android's Parcelable creator contract requires.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class SignUpWithGoogleParamsCreator implements Parcelable.Creator<FragmentSignUpWithGoogle.Params> {
    @Override
    public FragmentSignUpWithGoogle.Params createFromParcel(Parcel in) {
        return new FragmentSignUpWithGoogle.Params(in);
    }

    @Override
    public FragmentSignUpWithGoogle.Params[] newArray(int size) {
        return new FragmentSignUpWithGoogle.Params[size];
    }
}
