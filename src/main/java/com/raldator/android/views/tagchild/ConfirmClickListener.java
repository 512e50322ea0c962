/*
 * Click handler for the delete prompt's confirm button, which deletes the bubble's tag through its
 * owner.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
  final TagMenuDelete owner;

  ConfirmClickListener(TagMenuDelete owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.deleteNubbinTag();
  }
}
