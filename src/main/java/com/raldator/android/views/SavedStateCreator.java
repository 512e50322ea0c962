/*
 * Parcelable creator that rebuilds list saved state through the SavedState parcel constructor and
 * allocates typed arrays for Android parceling. The interface methods delegate to the two public
 * helpers, which do the actual work.
 */
package com.raldator.android.views;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<ViewListObjectsBase.SavedState>
{
	@Override
	public ViewListObjectsBase.SavedState createFromParcel(Parcel source)
	{
		return createSavedState(source);
	}

	@Override
	public ViewListObjectsBase.SavedState[] newArray(int size)
	{
		return createSavedStateArray(size);
	}

	public ViewListObjectsBase.SavedState createSavedState(Parcel source)
	{
		return new ViewListObjectsBase.SavedState(source);
	}

	public ViewListObjectsBase.SavedState[] createSavedStateArray(int size)
	{
		return new ViewListObjectsBase.SavedState[size];
	}
}
