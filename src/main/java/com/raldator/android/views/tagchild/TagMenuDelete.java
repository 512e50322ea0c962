/*
 * Bubble child asking the user to confirm a delete. Confirm deletes the tag, and decline returns
 * to the editor with this menu's contentArgs, which carry back any editor state saved when the
 * prompt opened.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.views.ViewSceneComposer;

/**
 * Asks the user to confirm deleting a tag.
 */
public class TagMenuDelete extends ViewSceneComposer.BubbleChildListener {

  public TagMenuDelete(ViewSceneComposer.ViewNubbinBubble bubble, Bundle savedState) {
    super(bubble, null, null, savedState);

    /* Inflate view. */
    contentView = View.inflate(bubble.getContext(), R.layout.tag_menu_delete, null);
    // The prompt is at least a third of the bubble's width, using integer division. For example, a
    // 900-pixel bubble gives 300 pixels, and a 1000-pixel bubble gives 333.
    contentView.setMinimumWidth(bubble.getWidth()/3);

    /* Configure components. */
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_delete_decline),
        new DeclineClickListener(this));
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_delete_confirm),
        new ConfirmClickListener(this));
  }
}
