/*
 * Bubble child that shows a text tag's title as a caption, with a pencil button that opens the
 * editor. In a read-only composer it uses the v2 layouts, choosing the fullscreen one when the
 * superclass is in fullscreen mode. In that case onArrowChanged sizes the caption frame to fit the
 * measured text within the given area. Outside read-only mode the plain layout is used and arrow
 * changes are ignored.
 */
package com.raldator.android.views.tagchild;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewSceneComposer;

public class TagTextViewer extends ViewSceneComposer.BubbleChildListener {

  /**
   * Captured once from whether the composer is read-only. super.fullscreen is a separate flag, the
   * one passed to the superclass.
   */
  private final boolean fullscreen;

  public TagTextViewer(final ViewSceneComposer.ViewNubbinBubble bubble, Bundle savedState) {
    // Fullscreen is requested from the superclass only when the composer is read-only and the
    // saved state asks for it.
    super(bubble, null, ViewBubble.ButtonType.PENCIL, bubble.isComposerReadOnly() && isFullscreen(savedState), savedState);
    fullscreen = bubble.isComposerReadOnly();

    /* Inflate view. */
    int layoutId;

    if (fullscreen) {
      layoutId = super.fullscreen ? R.layout.tag_text_viewer_v2_fullscreen : R.layout.tag_text_viewer_v2;
    } else {
      layoutId = R.layout.tag_text_viewer;
    }

    contentView = View.inflate(bubble.getContext(), layoutId, null);
    contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(),
        ViewGroup.LayoutParams.WRAP_CONTENT));

    /* Configure components. */
    LocalTag tag = getNubbinTag();

    /* Show the caption, if any. */
    if (tag != null && !com.raldator.common.root.CommonUtils.isEmpty(tag.title)) {
      TagChildLayoutUtils.setCaption(getCaptionView(), tag.title, getCaptionFrame());
    }
  }

  @Override
  public void onArrowChanged(int width, int height, int offset) {
    if (!fullscreen) {
      return;
    }

    TextView captionView = getCaptionView();

    // An empty caption view means no title was set, so there is nothing to size.
    String caption = captionView.length() > 0 ? captionView.getText().toString() : null;
    if (caption == null) {
      return;
    }

    View captionFrameView = getCaptionFrame();
    if (captionFrameView == null) {
      return;
    }

    int framePad = 0;
    Resources res = contentView.getResources();
    // The outer padding applies only outside fullscreen; in fullscreen the text spans the full
    // arrow width.
    if (!super.fullscreen) {
      framePad = res.getDimensionPixelSize(R.dimen.tag_text_viewer_outer_pad);
    }

    int textWidth = super.fullscreen ? width : bubble.getMaxWidth();
    // Example outside fullscreen: with a max width of 600, padding of 16 and a height of 400, the
    // text gets 568 by 368 pixels. A layout 500 pixels tall is capped at 368, which gives a
    // 400-pixel frame.
    int maxTextWidth = textWidth - framePad*2;
    int maxTextHeight = height - framePad*2;

    /* Limit the frame to the desired area. */
    TextPaint paint = captionView.getPaint();
    CharSequence text = captionView.getText();
    // StaticLayout measures the wrapped text height at the available width without drawing it.
    StaticLayout layout = new StaticLayout(text, 0, text.length(), paint,
            maxTextWidth, Layout.Alignment.ALIGN_NORMAL,
            1.0f, 0.0f, false, null, maxTextWidth);

    int textHeight = layout.getHeight();
    int boundedHeight = Math.min(textHeight, maxTextHeight);
    int frameHeight = boundedHeight + framePad*2;

    /* Apply the frame height. */
    ViewGroup.LayoutParams frameParams = captionFrameView.getLayoutParams();
    frameParams.height = frameHeight;
    // forceLayout marks the frame so that the height changed in place on its params is picked up
    // on the next layout pass.
    captionFrameView.forceLayout();
  }

  @Override
  public void onButtonClicked(ViewBubble bubble, View buttonView, ViewBubble.ButtonType buttonType) {
    if (buttonType == ViewBubble.ButtonType.PENCIL) {
      showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
      return;
    }

    super.onButtonClicked(bubble, buttonView, buttonType);
  }

  private TextView getCaptionView() {
    return (TextView)contentView.findViewById(R.id.tag_text_viewer_caption);
  }

  private View getCaptionFrame() {
    return contentView.findViewById(R.id.tag_text_viewer_caption_frame);
  }
}
