/*
 * Click handler that moves the add menu's bubble to the media submenu. It creates no tag itself
 * and leaves that to the option picked there.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.views.ViewSceneComposer;

class AddMediaClickListener implements View.OnClickListener {
  final TagMenuAdd owner;

  AddMediaClickListener(TagMenuAdd owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_ADD_MEDIA, null);
  }
}
