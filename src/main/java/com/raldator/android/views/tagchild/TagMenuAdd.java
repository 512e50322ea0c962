/*
 * Bubble child for the first add menu. It inflates the menu layout and wires the text, link and
 * media rows to listeners that call back into this object. Text opens the editor, link creates a
 * LINK tag and then opens the editor, and media opens the media submenu. No fullscreen view or
 * close button is passed to the superclass.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.views.ViewSceneComposer;

/**
 * Provides options to add new tag content.
 */
public class TagMenuAdd extends ViewSceneComposer.BubbleChildListener {

  public TagMenuAdd(ViewSceneComposer.ViewNubbinBubble bubble, Bundle savedState) {
    super(bubble, null, null, savedState);

    /* Inflate view. */
    contentView = View.inflate(bubble.getContext(), R.layout.tag_menu_add, null);

    /* Configure components. */
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_text),
        new AddTextClickListener(this));
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_link),
        new AddLinkClickListener(this));
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_media),
        new AddMediaClickListener(this));
  }
}
