/*
 * Base bubble child for video tags. It owns a HelperViewLinkImage bound to four thumbnail view
 * ids, which loads through VideoImageCallbacks and so through fetchDetails. loadThumbnail starts
 * the load, and onHidden detaches the helper before the superclass hides.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.data.LocalContent;
import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewSceneComposer;

public class TagVideoViewer extends ViewSceneComposer.BubbleChildListener {

  protected final HelperViewLinkImage thumbnailView;

  public TagVideoViewer(final ViewSceneComposer.ViewNubbinBubble bubble, View fullscreenView, ViewBubble.ButtonType closeButton, Bundle savedState) {
    super(bubble, fullscreenView, closeButton, savedState);

    thumbnailView = new HelperViewLinkImage(new VideoImageCallbacks(this),
        R.id.tag_video_image_default, R.id.tag_video_image_active,
        R.id.tag_video_image_active_frame, R.id.tag_video_image_progress);
  }

  protected final void loadThumbnail() {
    LocalContent content = getNubbinTag().content;
    // The thumbnail key is read from the content's localdata.thumbnail extra. getNubbinTag is
    // dereferenced directly, so a tag must exist when this runs.
    String thumbnailLink = content.getStringExtra("localdata.thumbnail");
    thumbnailView.setImageKey(thumbnailLink, false, false);
  }

  @Override
  public void onHidden() {
    thumbnailView.detach();
    super.onHidden();
  }
}
