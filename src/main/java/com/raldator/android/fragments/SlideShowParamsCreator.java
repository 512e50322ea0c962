/*
 * Parcelable creator for FragmentSlideShow.Params. createFromParcel rebuilds an instance through
 * the Params parcel constructor, and newArray allocates an array of the requested size with every
 * entry null.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class SlideShowParamsCreator implements Parcelable.Creator<FragmentSlideShow.Params> {
	@Override
	public FragmentSlideShow.Params createFromParcel(Parcel source) {
		return new FragmentSlideShow.Params(source);
	}

	@Override
	public FragmentSlideShow.Params[] newArray(int size) {
		return new FragmentSlideShow.Params[size];
	}
}
