/*
 * Click handler for the delete prompt's decline button. It returns to the editor and hands back
 * the prompt's own contentArgs, so the editor can restore view state stored under its
 * viewStateKey.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.views.ViewSceneComposer;

class DeclineClickListener implements View.OnClickListener {
  final TagMenuDelete owner;

  DeclineClickListener(TagMenuDelete owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, owner.contentArgs);
  }
}
