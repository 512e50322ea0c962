/*
 * Forwards an item click to the list's listener, finding the item through the clicked view's
 * layout params.
 */
package com.raldator.android.views;

import android.view.View;

class ViewListObjectsItemClickListener implements View.OnClickListener {
  final ViewListObjects objects;

  ViewListObjectsItemClickListener(ViewListObjects objects) {
    this.objects = objects;
  }

  @Override
  public void onClick(View v) {
    if (objects.listener == null) {
      return;
    }

    // The view's layout params must be ViewListObjectsBase.LayoutParams, or this cast throws.
    ViewListObjectsBase.LayoutParams lp = (ViewListObjectsBase.LayoutParams) v.getLayoutParams();

    if (lp == null || lp.item == null) {
      return;
    }

    objects.listener.onItemClicked((ViewListObjects.Item) lp.item);
  }
}
