/*
 * Bubble child that edits a text tag's title. The constructor inflates the editor, fills the field
 * from the tag, wires the delete button and restores view state saved under viewStateKey.
 * isCloseable saves a non-empty title as a TEXT tag, or deletes the tag when the title is empty.
 * The checkmark moves to the viewer only after a successful save, and keyboard focus waits for the
 * next frame update through needsFocus.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer;

public class TagTextEditor extends ViewSceneComposer.BubbleChildListener {
  /**
   * TextEditorDeleteClickListener stores the editor's view state under this key before opening the
   * delete prompt. The class-name prefix keeps it apart from TagImageEditor's key.
   */
  private static final String stateKeyPrefix = TagTextEditor.class.getName() + "#";
  static final String viewStateKey = stateKeyPrefix + "view_state";

  /**
   * Set when setEditText returns false, and cleared by the next onFrameUpdated once the keyboard
   * is requested.
   */
  public boolean needsFocus;

  public TagTextEditor(final ViewSceneComposer.ViewNubbinBubble bubble, Bundle savedState) {
    super(bubble, null, ViewBubble.ButtonType.CHECKMARK, savedState);

    /* Inflate view. */
    contentView = View.inflate(bubble.getContext(), R.layout.tag_text_editor, null);
    contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(),
        ViewGroup.LayoutParams.WRAP_CONTENT));

    /* Configure components. */
    final LocalTag tag = getNubbinTag();
    // Focus and keyboard are deferred to onFrameUpdated when setEditText returns false.
    if (!setEditText(getField(), tag != null ? tag.title : null)) {
      needsFocus = true;
    }

    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_editor_delete),
        new TextEditorDeleteClickListener(this));

    /* Restore the state. */
    if (this.contentArgs == null) {
      return;
    }

    SparseArray<Parcelable> frameViewState = this.contentArgs.getSparseParcelableArray(viewStateKey);
    if (frameViewState == null) {
      return;
    }

    // Restoring last lets text typed before the delete prompt replace the title just loaded from
    // the tag.
    com.raldator.android.common.root.views.ViewUtils.restoreHierarchyState(this.contentView, frameViewState);
  }

  public ViewEditText getField() {
    return (ViewEditText)contentView.findViewById(R.id.tag_text_editor_field);
  }

  @Override
  public boolean isCloseable() {
    if (!hasBubble()) {
      return false;
    }

    LocalTag tag = getNubbinTag();
    ViewEditText field = getField();
    // The field's text is used only when the field preserves it. Otherwise the stored title is
    // used, or an empty string when there is no tag.
    String title = field.isPreserveText() ? field.getText().toString() : (tag != null ?
        tag.title : "");

    // An empty or null title deletes the tag and returns false. For example, a title cleared to an
    // empty string removes the tag instead of saving a blank TEXT tag.
    if (TextUtils.isEmpty(title)) {
      deleteNubbinTag();
      return false;
    }

    /* Save the current title. */
    createTag(LocalTag.DesignType.TEXT, title, null);
    return true;
  }

  @Override
  public void onButtonClicked(ViewBubble bubble, View buttonView, ViewBubble.ButtonType buttonType) {
    // A false result, after a deletion or with no bubble, keeps the view from switching to the
    // viewer.
    if (isCloseable()) {
      showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
    }
  }

  @Override
  public void onFrameUpdated() {
    super.onFrameUpdated();
    if (needsFocus) {
      needsFocus = false;
      com.raldator.android.common.root.views.ViewUtils.showKeyboard(this.getField());
    }
  }
}
