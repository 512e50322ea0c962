/*
 * Click handler that opens the editor view straight from the add menu with no arguments. Unlike
 * the link option, it creates no tag first.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.views.ViewSceneComposer;

class AddTextClickListener implements View.OnClickListener {
  final TagMenuAdd owner;

  AddTextClickListener(TagMenuAdd owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
  }
}
