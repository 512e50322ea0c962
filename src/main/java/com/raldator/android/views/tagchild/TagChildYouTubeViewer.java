/*
 * Shows a YouTube tag as a thumbnail with a caption; a tap plays the video and the pencil button
 * switches to the editor. The constructor picks a layout by read-only and fullscreen mode, seeds
 * the image size from sizes saved in the tag, and starts loadVideoData. Each bitmap arrives in
 * handleBitmap, which saves a changed size in the tag and either relays out in place or rebuilds
 * the viewer. onArrowChanged stores the latest measure specs, which calcLayout needs; until they
 * arrive, no layout can be computed and a size change rebuilds the view.
 */
package com.raldator.android.views.tagchild;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.ViewVideoImageOverlay;
import com.raldator.android.views.tagchild.TagChildLayoutUtils.LayoutSpec;
import com.raldator.android.views.tagchild.TagChildLayoutUtils.ViewerLayout;
import com.raldator.android.views.tagchild.TagChildLayoutUtils.ViewerLayoutHelper;

/** Tag child YouTube viewer. NOTE: tag = YouTube image + caption. */
public class TagChildYouTubeViewer extends YouTubeBase {
	/**
	 * Latest specs from onArrowChanged; null until the first call, and calcLayout returns null
	 * while it is.
	 */
	private LayoutSpec measureSpec;
	/**
	 * True only until the constructor clears it, so only a bitmap delivered during loadVideoData
	 * is taken as the first image.
	 */
	private boolean awaitingFirstImage = true;
	private final boolean readOnly;
	private LocalContent imageContent;

	public TagChildYouTubeViewer(ViewSceneComposer.ViewNubbinBubble owner, Bundle state) {
		// Fullscreen is requested only for a read-only owner whose saved state asks for it.
		super(owner, null, ViewBubble.ButtonType.PENCIL, owner.isComposerReadOnly() && isFullscreen(state), state);
		readOnly = owner.isComposerReadOnly();
		// Read-only (viewer) owners get the v2 layouts, split by fullscreen; editing owners always get the
		// plain viewer layout.
		int layoutId = readOnly ? fullscreen ? R.layout.tag_youtube_viewer_v2_fullscreen : R.layout.tag_youtube_viewer_v2 : R.layout.tag_youtube_viewer;
		// image size remembered in the tag
		LocalTag tag = getNubbinTag();
		imageContent = new LocalContent();
		// Image size saved by handleBitmap; an unset extra gives a zero size here, which
		// disables the keep-space check below.
		imageContent.width = (int) tag.getLongExtra("image.remote.w");
		imageContent.height = (int) tag.getLongExtra("image.remote.h");
		// inflate view
		contentView = View.inflate(bubble.getContext(), layoutId, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewVideoImageOverlay videoView = (ViewVideoImageOverlay) contentView.findViewById(R.id.tag_youtube_image_active_overlay);
		videoView.setBtnScale(3.0f);
		// link image holder to the image view
		imagePanel.attach(getImageView());
		imagePanel.getImageView().setContent(imageContent);
		// caption
		TextView captionView = getCaptionView();
		TagChildLayoutUtils.setCaption(captionView, tag.title, getCaptionFrame());
		// click plays the video
		YouTubeViewerClickListener l = new YouTubeViewerClickListener(this);
		ViewUtils.setClickListenerCompat(contentView, l);
		loadVideoData(false);
		awaitingFirstImage = false;
		if (imagePanel.getImageView().getImage() != null || (imageContent.width > 0 && imageContent.height > 0)) {
			// thumbnail image or metadata in place: keep space
			imagePanel.setKeepSpace(true);
		}
	}

	// handle loaded
	@Override protected boolean handleBitmap(Bitmap bmp) {
		// Trace: with a saved 480x360 and a new 320x180 bitmap, the size isn't fitted, so 320x180
		// is stored in imageContent and the tag, the composer is refreshed and a relayout follows.
		// A bitmap matching the saved size changes nothing.
		boolean requestLayout = true;
		boolean contentChanged = false;
		boolean fromNetwork = false;
		int bitmapWidth = bmp.getWidth(), bitmapHeight = bmp.getHeight();
		if (awaitingFirstImage) {
			// 1st time handler
			contentChanged = true;
			fromNetwork = true;
			// The first image only records and saves its size; no relayout is requested.
			requestLayout = false;
		} else {
			// if bounds have changed -> changed
			boolean fitted = (bitmapWidth == imageContent.width && bitmapHeight == imageContent.height);
			if (! fitted) {
				contentChanged = true;
				fromNetwork = true;
			} else {
				requestLayout = false;
			}
		}
		if (contentChanged) {
			imageContent.width = bitmapWidth;
			imageContent.height = bitmapHeight;
		}
		// Saved under the same extra keys the constructor reads, so a rebuilt viewer starts at
		// this size.
		if (fromNetwork) {
			LocalTag tag = getNubbinTag();
			tag.putLongExtra("image.remote.w", bitmapWidth);
			tag.putLongExtra("image.remote.h", bitmapHeight);
			refreshComposer();
		}
		if (requestLayout) {
			// Without measure specs nothing can be sized, so the whole viewer is shown again
			// instead.
			if (measureSpec != null) {
				ViewerLayout newLayout = calcLayout();
				if (newLayout == null) {
					TLALogger.debug("TagChildYouTubeViewer::handleSetImage: calcLayout failed");
				} else if (fullscreen || newLayout.height <= measureSpec.spec) {
					// new size fits: a layout pass is enough
					requestLayout = false;
					contentView.requestLayout();
					getImageView().requestLayout();
				}
			}
			if (requestLayout) {
				showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
			}
		}
		return false;
	}

	// helpers

	private TextView getCaptionView() {
		return (TextView) contentView.findViewById(R.id.tag_youtube_viewer_caption);
	}

	private View getCaptionFrame() {
		return contentView.findViewById(R.id.tag_youtube_viewer_caption_frame);
	}

	private View getImageView() {
		return contentView.findViewById(R.id.tag_youtube_image);
	}

	// measure interface

	@SuppressLint("DrawAllocation")
	@Override public void onArrowChanged(int widthMeasureSpec, int heightMeasureSpec, int resolvedSpec) {
		// Created lazily on the first measure pass; handleBitmap checks it for null.
		if (measureSpec == null) {
			measureSpec = new LayoutSpec();
		}
		measureSpec.setSpec(widthMeasureSpec, heightMeasureSpec, resolvedSpec);
		ViewerLayout layoutSpec = calcLayout();
		if (layoutSpec == null) {
			TLALogger.debug("TagChildYouTubeViewer::onMeasure: calcLayout failed");
		} else {
			// Writes the computed sizes into the layout params and marks each view for remeasure:
			// the content width, the image height from the layout's frame height, and the caption
			// frame height. The caption step is skipped when the layout has no caption frame.
			contentView.forceLayout();
			contentView.getLayoutParams().width = layoutSpec.width;
			// image
			View imageView = getImageView();
			imageView.getLayoutParams().height = layoutSpec.frameHeight;
			imageView.forceLayout();
			// caption
			View captionView = getCaptionFrame();
			if (captionView != null) {
				captionView.getLayoutParams().height = layoutSpec.captionHeight;
				captionView.forceLayout();
			}
		}
	}

	@Override public void onButtonClicked(ViewBubble bubble, View view, ViewBubble.ButtonType buttonType) {
		if (buttonType == ViewBubble.ButtonType.PENCIL) {
			showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
		} else {
			super.onButtonClicked(bubble, view, buttonType);
		}
	}

	private ViewerLayout calcLayout() {
		ViewerLayout results = null;
		if (measureSpec != null) {
			// Fullscreen gives options 2|1 = 3, full width with no outer padding and the spec
			// width as the max. Otherwise the options are 4|1 = 5, a frame filling the padded
			// inner width of the bubble's max width.
			ViewerLayoutHelper mgr = new ViewerLayoutHelper(this,
					(fullscreen ? 2 : 4) | 1,
					fullscreen ? measureSpec.widthMeasureSpec : bubble.getMaxWidth(),
					measureSpec.heightMeasureSpec, "TagChildYouTubeViewer");
			// Read-only viewers pass 0, meaning all caption lines are shown.
			mgr.setCaptionView(getCaptionView(), readOnly ? 0 : contentView.getResources().getInteger(R.integer.tag_video_viewer_caption_lines_max));
			// Stored sizes are bitmap pixels, so no density conversion is applied.
			mgr.setContentSize(imageContent.width, imageContent.height, false);
			// A null image makes calcFrame fall back to the stored size doubled.
			mgr.setBitmapSize(imagePanel.getImageView().getImage());
			results = mgr.layout();
		}
		return results;
	}
}
