/*
 * Click handler for the media menu's gallery image option. It hands the menu the IMAGE design type
 * with the GALLERY source, and the menu decides what follows.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;

class GalleryImageClickListener implements View.OnClickListener {
  final TagMenuAddMedia owner;

  GalleryImageClickListener(TagMenuAddMedia owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.chooseDesignType(LocalTag.DesignType.IMAGE, ContentSourceType.GALLERY);
  }
}
