/*
 * Rebuilds Flickr search Params from a parcel through their Parcel constructor, which must read
 * fields in the order they were written. newArray returns an array of the requested size with
 * every slot null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class ParamsCreator2 implements Parcelable.Creator<FragmentFlickrPhotosSearch.Params> {

    @Override
    public FragmentFlickrPhotosSearch.Params createFromParcel(Parcel in) {
        return newParams(in);
    }

    @Override
    public FragmentFlickrPhotosSearch.Params[] newArray(int size) {
        return newParamsArray(size);
    }

    public FragmentFlickrPhotosSearch.Params newParams(Parcel in) {
        return new FragmentFlickrPhotosSearch.Params(in);
    }

    public FragmentFlickrPhotosSearch.Params[] newParamsArray(int size) {
        return new FragmentFlickrPhotosSearch.Params[size];
    }
}
