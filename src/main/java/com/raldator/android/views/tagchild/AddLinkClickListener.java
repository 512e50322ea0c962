/*
 * Click handler for the add menu's link option. It creates a LINK tag with no title and no extra
 * data, then switches the bubble to the editor view.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewSceneComposer;

class AddLinkClickListener implements View.OnClickListener {
  final TagMenuAdd owner;

  AddLinkClickListener(TagMenuAdd owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.createTag(LocalTag.DesignType.LINK, null, null);
    owner.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
  }
}
