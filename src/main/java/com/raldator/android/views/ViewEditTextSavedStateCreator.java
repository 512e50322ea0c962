/*
 * Rebuilds ViewEditText.SavedState from a Parcel through its Parcel constructor and creates typed
 * arrays of it. The raw Creator methods forward to the typed ones.
 */
package com.raldator.android.views;

import android.os.Parcel;
import android.os.Parcelable;

final class ViewEditTextSavedStateCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return createSavedState(source);
  }

  @Override
  public Object[] newArray(int size) {
    return newSavedStateArray(size);
  }

  public ViewEditText.SavedState createSavedState(Parcel source) {
    return new ViewEditText.SavedState(source);
  }

  public ViewEditText.SavedState[] newSavedStateArray(int size) {
    return new ViewEditText.SavedState[size];
  }
}
