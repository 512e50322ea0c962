package com.raldator.android.views.tagchild;

import android.view.View;

/**
 * Delegates entirely to the menu's chooseNubbin, which opens the YouTube search.
 */
class YoutubeClickListener implements View.OnClickListener {
  final TagMenuAddMedia owner;

  YoutubeClickListener(TagMenuAddMedia owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.chooseNubbin();
  }
}
