/*
 * Rebuilds ViewImageViewer.ViewState from a Parcel through its Parcel constructor and creates
 * typed arrays of it. The raw Creator methods forward to the typed ones.
 */
package com.raldator.android.views;

import android.os.Parcel;
import android.os.Parcelable;

final class ViewImageViewerStateCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return createViewState(source);
  }

  @Override
  public Object[] newArray(int size) {
    return newViewStateArray(size);
  }

  public ViewImageViewer.ViewState createViewState(Parcel source) {
    return new ViewImageViewer.ViewState(source);
  }

  public ViewImageViewer.ViewState[] newViewStateArray(int size) {
    return new ViewImageViewer.ViewState[size];
  }
}
