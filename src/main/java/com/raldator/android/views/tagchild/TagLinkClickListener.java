/*
 * Click handler for the link viewer. While the viewer is activated, it opens the tag view's
 * external content URI; clicks before activation are ignored.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class TagLinkClickListener implements View.OnClickListener {

  final TagChildLinkViewer2 owner;

  TagLinkClickListener(TagChildLinkViewer2 owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    if (owner.activated) {
      owner.showUri(owner.tagView.mUriContentExternal);
    }
  }
}
