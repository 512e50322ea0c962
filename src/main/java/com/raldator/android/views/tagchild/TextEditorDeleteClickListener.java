/*
 * Handles the text editor's delete button. A tag with a title, or one that is not new, gets a
 * confirmation prompt, while a new untitled tag is deleted at once.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer;

class TextEditorDeleteClickListener implements View.OnClickListener {
  final TagTextEditor owner;

  TextEditorDeleteClickListener(TagTextEditor owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View view) {
    // With no bubble the click is ignored.
    if (!owner.hasBubble()) {
      return;
    }

    LocalTag tag = owner.getNubbinTag();
    ViewEditText field = owner.getField();
    String title = field.isPreserveText() ? field.getText().toString() : (tag != null ?
        tag.title : "");

    // Example: a new nubbin with an empty field skips the prompt and is deleted below. Typing any
    // text, or editing an existing nubbin, routes through MENU_DELETE instead.
    if (!TextUtils.isEmpty(title) || !owner.isNewNubbin()) {
      Bundle state = null;
      // The editor's view state is saved under TagTextEditor.viewStateKey so that declining the
      // prompt can restore typed text. With no saved state, a null bundle is passed.
      SparseArray<Parcelable> textViewState = com.raldator.android.common.root.views.ViewUtils.saveHierarchyState(owner.contentView);
      if (textViewState != null) {
        state = new Bundle();
        state.putSparseParcelableArray(TagTextEditor.viewStateKey, textViewState);
      }

      owner.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_DELETE, state);
      return;
    }

    owner.deleteNubbinTag();
  }
}
