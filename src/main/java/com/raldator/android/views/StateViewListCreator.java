/*
 * Parcelable creator for HelperViewUserNubbins.StateViewList. createFromParcel builds the state
 * through its Parcel constructor, and newArray returns an array of the requested length whose
 * slots are all null.
 */
package com.raldator.android.views;

import android.os.Parcel;
import android.os.Parcelable;

final class StateViewListCreator implements Parcelable.Creator {
	@Override
	public HelperViewUserNubbins.StateViewList createFromParcel(Parcel src) {
		return createState(src);
	}

	@Override
	public HelperViewUserNubbins.StateViewList[] newArray(int count) {
		return newStateArray(count);
	}

	public HelperViewUserNubbins.StateViewList createState(Parcel src) {
		return new HelperViewUserNubbins.StateViewList(src);
	}

	public HelperViewUserNubbins.StateViewList[] newStateArray(int count) {
		return new HelperViewUserNubbins.StateViewList[count];
	}
}
