/*
 * Resets the hint view each time the dialog it listens to is shown.
 */
package com.raldator.android.views;

import android.content.DialogInterface;

class ViewHintGenericShowListener implements DialogInterface.OnShowListener {
  final ViewHintGeneric hintView;

  ViewHintGenericShowListener(ViewHintGeneric hintView) {
    this.hintView = hintView;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    hintView.onReset();
  }
}
