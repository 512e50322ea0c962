/*
 * Parcelable creator for the groups fragment's Params. Unparceling delegates to the Params
 * constructor that reads from the parcel. newArray returns an array of nulls of the requested
 * size.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

final class UserGroupsParamsCreator implements Parcelable.Creator<FragmentUserGroups.Params> {
	@Override
	public FragmentUserGroups.Params createFromParcel(Parcel source) {
		return createParams(source);
	}
	@Override
	public FragmentUserGroups.Params[] newArray(int size) {
		return newParamsArray(size);
	}
	public FragmentUserGroups.Params createParams(Parcel source) {
		return new FragmentUserGroups.Params(source);
	}
	public FragmentUserGroups.Params[] newParamsArray(int size) {
		return new FragmentUserGroups.Params[size];
	};
}
