/*
 * Forwards a click on the load-more button to the list's listener, if one is set.
 */
package com.raldator.android.views;

import android.view.View;

class ViewListObjectsButtonClickListener implements View.OnClickListener {
  final ViewListObjects objects;

  ViewListObjectsButtonClickListener(ViewListObjects objects) {
    this.objects = objects;
  }

  @Override
  public void onClick(View v) {
    if (objects.listener != null) {
      objects.listener.onLoadMoreClicked();
    }
  }
}
