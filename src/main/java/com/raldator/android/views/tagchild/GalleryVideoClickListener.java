/*
 * Click handler for the media menu's gallery video option. It hands the menu the VIDEO_TL_LOCAL
 * design type with the GALLERY source, and the menu decides what follows.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalTag;

class GalleryVideoClickListener implements View.OnClickListener {
  final TagMenuAddMedia owner;

  GalleryVideoClickListener(TagMenuAddMedia owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    owner.chooseDesignType(LocalTag.DesignType.VIDEO_TL_LOCAL, ContentSourceType.GALLERY);
  }
}
