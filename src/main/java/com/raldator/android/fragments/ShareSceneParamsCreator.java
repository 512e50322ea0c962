/*
 * Parcelable creator for the share-scene params. createFromParcel builds a Params from the parcel,
 * and newArray returns a Params array of the given size with every slot null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareSceneParamsCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return createParams(in);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public FragmentShareScene.Params createParams(Parcel in){
        return new FragmentShareScene.Params(in);
    }

    public FragmentShareScene.Params[] createArray(int size){
        return new FragmentShareScene.Params[size];
    }

}
