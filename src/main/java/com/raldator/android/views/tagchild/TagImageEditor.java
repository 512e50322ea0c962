/*
 * Bubble child that edits an image tag's caption. The constructor inflates the editor, fills the
 * caption field from the tag, shows the tag's content and fetches details for its source URI. A
 * ready result is shown at once through setImage, and a later one arrives through
 * ImageRequestCallback. The returned request action is kept in pendingRequest and run once when
 * the view is hidden. The checkmark saves the caption as an IMAGE tag and switches to the viewer,
 * and saved view state under viewStateKey is restored last in construction.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

public class TagImageEditor extends ViewSceneComposer.BubbleChildListener {
  /**
   * The class-name prefix keeps this key distinct from TagTextEditor's key, which uses the same
   * suffix.
   */
  private static final String stateKeyPrefix = TagImageEditor.class.getName() + "#";
  static final String viewStateKey = stateKeyPrefix + "view_state";

  public boolean needsFocus;
  /**
   * Holds the Action returned by fetchDetails. onHidden runs it once and then clears it; it is
   * null when the fetch returned no request.
   */
  Action pendingRequest;

  public TagImageEditor(final ViewSceneComposer.ViewNubbinBubble bubble, Bundle savedState) {
    super(bubble, null, ViewBubble.ButtonType.CHECKMARK, savedState);

    /* Inflate view. */
    contentView = View.inflate(bubble.getContext(), R.layout.tag_image_editor, null);
    contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(),
        ViewGroup.LayoutParams.WRAP_CONTENT));

    /* Configure components. */
    final LocalTag tag = getNubbinTag();
    // A false result from setEditText marks the field as needing focus, so the keyboard is shown
    // on the next frame update rather than now, before the view is laid out.
    if (!setEditText(getField(), tag != null ? tag.title : null)) {
      needsFocus = true;
    }

    final ViewContentImage imageView = getImageView();
    imageView.setContent(tag.content);
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(imageView,
      new VideoOpenClickListener(this));

    /* Display the current image. */
    final LoadResult load = fetchDetails(tag.content.sourceUri, new ImageRequestCallback(this));
    setImage(load.response);
    pendingRequest = load.request;

    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_editor_delete),
      new MenuDeleteClickListener(this));

    /* Restore the state. */
    if (this.contentArgs == null) {
      return;
    }

    SparseArray<Parcelable> frameViewState = this.contentArgs.getSparseParcelableArray(viewStateKey);
    if (frameViewState == null) {
      return;
    }

    // Restoring the hierarchy last lets saved view state, such as edited caption text, replace the
    // title just loaded from the tag.
    com.raldator.android.common.root.views.ViewUtils.restoreHierarchyState(this.contentView, frameViewState);
  }

  public ViewEditText getField() {
    return (ViewEditText)contentView.findViewById(R.id.tag_image_editor_field);
  }

  public ViewContentImage getImageView() {
    return (ViewContentImage)this.contentView.findViewById(R.id.tag_image_editor_image);
  }

  void setImage(Response result) {
    result = com.raldator.common.root.Response.castTo(Bitmap.class, result);
    // The response is cast to a Bitmap payload. Incomplete results and an
    // AppConstants.EMPTY_BITMAP payload leave the current image untouched.
    if (!com.raldator.common.root.Response.isComplete(result) || result.payload == AppConstants.EMPTY_BITMAP) {
      return;
    }

    TLALogger.debug("TagChildImageEditor::setImage: got image");
    getImageView().setImage((Bitmap)result.payload);
  }

  @Override
  public boolean isCloseable() {
    // Without a bubble nothing is saved and false is returned.
    if (!hasBubble()) {
      return false;
    }

    LocalTag tag = getNubbinTag();
    ViewEditText field = getField();
    // The field's text is used only when the field preserves it. Otherwise the tag's stored title
    // is used, or an empty string when there is no tag.
    String title = field.isPreserveText() ? field.getText().toString() : (tag != null ?
        tag.title : "");
    // Unlike the text editor, an empty title is still saved here, so an image tag can exist
    // without a caption. Whenever a bubble exists, the result is true.
    createTag(LocalTag.DesignType.IMAGE, title, null);
    return true;
  }

  @Override
  public void onButtonClicked(ViewBubble bubble, View buttonView, ViewBubble.ButtonType buttonType) {
    // The caption is saved first, and the view then moves to the viewer whatever isCloseable
    // returned.
    isCloseable();
    showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
  }

  @Override
  public void onHidden() {
    // The stored request action runs exactly once and is then cleared, so a second hide does
    // nothing extra before the superclass handles hiding.
    if (pendingRequest != null) {
      pendingRequest.run();
      pendingRequest = null;
    }
    super.onHidden();
  }

  @Override
  public void onFrameUpdated() {
    super.onFrameUpdated();
    // needsFocus is cleared before the keyboard is shown, so later frame updates do not reopen it.
    if (needsFocus) {
      needsFocus = false;
      com.raldator.android.common.root.views.ViewUtils.showKeyboard(this.getField());
    }
  }
}
