/*
 * Rebuilds the Flickr search fragment's list view state from a parcel through its Parcel
 * constructor, which must read fields in the order they were written. newArray returns an array of
 * the requested size with every slot null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class StateViewListCreator implements Parcelable.Creator<FragmentFlickrPhotosSearch.StateViewList> {

    @Override
    public FragmentFlickrPhotosSearch.StateViewList createFromParcel(Parcel in) {
        return newStateViewList(in);
    }

    @Override
    public FragmentFlickrPhotosSearch.StateViewList[] newArray(int size) {
        return newStateViewListArray(size);
    }

    public FragmentFlickrPhotosSearch.StateViewList newStateViewList(Parcel in) {
        return new FragmentFlickrPhotosSearch.StateViewList(in);
    }

    public FragmentFlickrPhotosSearch.StateViewList[] newStateViewListArray(int size) {
        return new FragmentFlickrPhotosSearch.StateViewList[size];
    }
}
