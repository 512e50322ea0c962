/*
 * Bubble child for the media submenu. It inflates the layout and binds one listener per shown
 * option. Each listener calls back into this menu with a design type and content source, except
 * the YouTube row, which calls chooseNubbin. The gallery image and YouTube rows are always wired,
 * while the video rows depend on a preference and on the device. A hidden row is removed together
 * with its divider view, so no stray separator remains.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.views.ViewSceneComposer;

/**
 * Provides options to add new media tag content.
 */
public class TagMenuAddMedia extends ViewSceneComposer.BubbleChildListener {

  public TagMenuAddMedia(ViewSceneComposer.ViewNubbinBubble bubble, Bundle savedState) {
    super(bubble, null, null, savedState);

    /* Inflate view. */
    contentView = View.inflate(bubble.getContext(), R.layout.tag_menu_add_media, null);

    /* Configure components. */
    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_image),
        new GalleryImageClickListener(this));

    // This single preference read governs both video options, so turning video tags off hides the
    // gallery and camera video rows alike.
    boolean supportsVideo = getApp().getPrefs().isVideoTagsAllowed();

    if (supportsVideo) {
      com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_video_from_gallery),
          new GalleryVideoClickListener(this));
    } else {
      contentView.findViewById(R.id.tag_menu_add_video_from_gallery).setVisibility(View.GONE);
      contentView.findViewById(R.id.tag_menu_add_video_from_gallery_div).setVisibility(View.GONE);
    }

    // Camera video also needs a camera on the device. If video is allowed but there is no camera,
    // only the gallery video row and its divider stay.
    if (supportsVideo && DeviceUtils.hasCamera(bubble.getContext())) {
      com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_video_from_camera),
          new CameraVideoClickListener(this));
    } else {
      contentView.findViewById(R.id.tag_menu_add_video_from_camera).setVisibility(View.GONE);
      contentView.findViewById(R.id.tag_menu_add_video_from_camera_div).setVisibility(View.GONE);
    }

    com.raldator.android.common.root.views.ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_menu_add_youtube),
        new YoutubeClickListener(this));
  }
}
