/*
 * Shows a remote video tag in a composer bubble as a captioned thumbnail and plays it on tap. The
 * constructor picks a layout, seeds the image size from the tag's extras and starts the data
 * request, and onThumbnailLoaded keeps the size and the tag in step with each bitmap.
 * onArrowChanged stores the measure specs that calcLayout turns into sizes. The bubble lifecycle
 * drives the inline player: onFrameUpdated activates it or arms the thumbnail click,
 * onBubbleDeactivated returns it to CREATED and disarms the click, and onHidden destroys it.
 */
package com.raldator.android.views.tagchild;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.HelperViewController;
import com.raldator.android.views.HelperViewVideoController;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.ViewVideoImageOverlay;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLVideo;

public class VideoRemoteViewer extends TagChildVideoTLRemoteBase {

    /**
     * True for a read-only composer. It selects the v2 layouts and removes the caption line limit,
     * unlike super.fullscreen, which is the base class's own flag.
     */
    private final boolean fullscreen;

    /**
     * True only until the constructor ends, so only a thumbnail delivered during construction
     * takes the record-only branch of onThumbnailLoaded.
     */
    private boolean firstImage = true;

    private final View.OnClickListener openClickListener = new RemoteViewerClickListener(this);

    /**
     * Null until the first onArrowChanged. While it is null, calcLayout returns null and a size
     * change re-shows the viewer.
     */
    private TagChildLayoutUtils.LayoutSpec measureInput;

    private HelperViewVideoController videoPlayer;

    private LocalContent imageSize;

    public VideoRemoteViewer(ViewSceneComposer.ViewNubbinBubble context, Bundle state) {
        // The close button is enabled only for a read-only composer whose saved state is
        // fullscreen.
        super(context, null, ViewBubble.ButtonType.PENCIL, context.isComposerReadOnly() && isFullscreen(state), state);

        fullscreen = context.isComposerReadOnly();

        // A read-only composer chooses between the two v2 layouts by the base fullscreen flag, and
        // an editable one always uses the older viewer layout. For example, read-only and not
        // fullscreen gives tag_videotlremote_viewer_v2.
        int id = fullscreen
            ? super.fullscreen
                ? R.layout.tag_videotlremote_viewer_v2_fullscreen
                : R.layout.tag_videotlremote_viewer_v2
            : R.layout.tag_videotlremote_viewer;

        LocalTag localTag = getNubbinTag();

        imageSize = new LocalContent();
        // The extras are written as longs by onThumbnailLoaded and narrowed to int here.
        imageSize.width = (int) localTag.getLongExtra("image.remote.w");
        imageSize.height = (int) localTag.getLongExtra("image.remote.h");

        contentView = View.inflate(bubble.getContext(), id, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        ((ViewVideoImageOverlay) contentView.findViewById(R.id.tag_video_image_active_overlay))
            .setBtnScale(3.0f);

        thumbnailView.attach(getImageView());
        thumbnailView.getImageView().setContent(imageSize);
        // caption etc.
        TagChildLayoutUtils.setCaption(getCaption(), localTag.title, getCaptionFrame());

        scheduleDataRequest(false);

        firstImage = false;

        // Space is kept for the thumbnail when a bitmap is already set or the stored size is
        // positive in both dimensions, for example extras of 640 by 360.
        if (thumbnailView.getImageView().getImage() != null
                || imageSize.width > 0 && imageSize.height > 0) {

            thumbnailView.setKeepSpace(true);
        }

    }

    /**
     * Compares the new bitmap size with imageSize. After construction, a matching size changes
     * nothing. A different one, say 480x360 against a stored 640x360, updates imageSize, writes
     * both extras to the tag, refreshes the composer and then relays out. Always returns false.
     */
    @Override
    protected boolean onThumbnailLoaded(Bitmap image) {

        int newWidth = image.getWidth();
        int newHeight = image.getHeight();

        boolean needsLayout = false;
        boolean tagChanged = false;
        boolean layoutChanged = false;

        if (firstImage) {
            // the first image only records its size, without a relayout
            layoutChanged = true;
            tagChanged = true;
        } else {
            boolean sizeChanged = newWidth != imageSize.width || newHeight != imageSize.height;

            if (sizeChanged) {
                layoutChanged = true;
                needsLayout = true;
                tagChanged = true;
            }
        }

        if (layoutChanged) {
            imageSize.width = newWidth;
            imageSize.height = newHeight;
        }

        if (tagChanged) {
            LocalTag tag = getNubbinTag();

            tag.putLongExtra("image.remote.w", newWidth);
            tag.putLongExtra("image.remote.h", newHeight);

            refreshComposer();
        }

        if (needsLayout) {
            if (measureInput != null) {
                TagChildLayoutUtils.ViewerLayout layout = calcLayout();

                if (layout == null) {
                    TLALogger.debug("TagChildVideoTLRemoteViewer::handleSetImage: calcLayout failed");
                }
                else if (!super.fullscreen && layout.height > measureInput.spec) {
                    // do nothing - layout change is going to cause parent
                    //               bubble to relayout this child view
                } else {
                    // The computed layout fits, so requesting layout on the content and image
                    // views is enough and no rebuild is needed.
                    contentView.requestLayout();
                    getImageView().requestLayout();
                    needsLayout = false;
                }
            }

            // Reached when measureInput is null, when calcLayout failed, or when a non-fullscreen
            // layout exceeds measureInput.spec, because only the in-place branch clears
            // needsLayout. Re-showing the VIEWER view rebuilds the child with the new size.
            if (needsLayout) {
                showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
            }
        }

        return false;
    }

    private TextView getCaption() {
        return (TextView) contentView.findViewById(R.id.tag_videotlremote_viewer_caption);
    }

    private View getCaptionFrame() {
        return contentView.findViewById(R.id.tag_videotlremote_viewer_caption_frame);
    }

    private View getImageView() {
        return contentView.findViewById(R.id.tag_video_image);
    }

    /**
     * Stores the measure specs and arrow size, then applies the computed layout: its width to the
     * content, its frame height to the image, and its caption height to the caption frame if the
     * layout has one. forceLayout makes the next pass remeasure these views. If calcLayout fails,
     * the views keep their current sizes.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onArrowChanged(int widthSpec, int heightSpec, int arrowSize) {
        if (measureInput == null) {
            measureInput = new TagChildLayoutUtils.LayoutSpec();
        }

        measureInput.setSpec(widthSpec, heightSpec, arrowSize);

        TagChildLayoutUtils.ViewerLayout layout = calcLayout();

        if (layout == null) {
            TLALogger.debug("TagChildVideoTLRemoteViewer::onMeasure: calcLayout failed");

            return;
        }

        contentView.forceLayout();

        contentView.getLayoutParams().width = layout.width;

        View imageView = getImageView();

        imageView.getLayoutParams().height = layout.frameHeight;

        imageView.forceLayout();

        View captionFrame = getCaptionFrame();

        if (captionFrame != null) {
            captionFrame.getLayoutParams().height = layout.captionHeight;

            captionFrame.forceLayout();
        }
    }

    /**
     * Either resumes an existing inline player or arms the thumbnail click that creates one;
     * onBubbleDeactivated undoes both.
     */
    @Override
    public void onFrameUpdated() {
        super.onFrameUpdated();

        if (videoPlayer != null) {
            videoPlayer.moveToState(HelperViewController.State.ACTIVATED);
        } else {
            ViewUtils.setClickListenerCompat(thumbnailView.getLoadedView(), openClickListener);
        }
    }

    @Override
    public void onBubbleDeactivated() {
        if (videoPlayer != null) {
            videoPlayer.moveToState(HelperViewController.State.CREATED);
        }

        // The click listener is cleared on deactivation and set again in onFrameUpdated.
        ViewUtils.setClickListenerCompat(thumbnailView.getLoadedView(), (View.OnClickListener) null);

        super.onBubbleDeactivated();
    }

    /**
     * Destroys the player but keeps the reference, so openVideoPlayerInplace returns early for
     * this instance afterwards.
     */
    @Override
    public void onHidden() {
        if (videoPlayer != null) {
            videoPlayer.moveToState(HelperViewController.State.DESTROYED);
        }

        super.onHidden();
    }

    @Override
    public void onButtonClicked(ViewBubble bubble, View sender, ViewBubble.ButtonType buttonType) {
        // The pencil button switches this bubble to the editor view, and other buttons keep the
        // base behaviour.
        if (buttonType == ViewBubble.ButtonType.PENCIL) {
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
        } else {
            super.onButtonClicked(bubble, sender, buttonType);
        }
    }

    /**
     * Creates the inline player at most once per instance. Interactive videos open their web page
     * instead. Other videos need a laid-out thumbnail, whose pixel size picks the stream variant.
     * When the active video view already exists, videoPlayer stays null and later clicks repeat
     * these checks.
     */
    final void openVideoPlayerInplace() {
        TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace:");

        if (videoPlayer != null) {
            TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: already created");

            return;
        }

        TLVideo video = getVideo();

        if (video == null) {
            TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: no video data");

            return;
        }

        if (video.mInteractive) {
            TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: looks like TL4V video: " + video);

            showUri(TLApi.WEBPAGE_VIDEO.getUrl(videoBrief.mTarget, videoBrief.mUuid));
        } else {
            // we are going to use ImageView's size as guess for the size of a bitmap frame
            View view = thumbnailView.getImageView();

            final int w = view.getWidth();
            final int h = view.getHeight();

            // A zero width or height means the view has not been laid out yet, so no variant can
            // be chosen.
            if (! (w > 0 && h > 0)) {
                TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: invalid size(" + w + ", " + h + ")");

                return;
            }

            TLVideo.StreamVariant variant = video.findBestVariant(w, h);

            if (variant == null) {
                TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: no stream: " + video);
            } else {
                TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: will try stream: " + variant);

                if (contentView.findViewById(R.id.tag_video_image_active_video) != null) {
                    TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: video view already exists");
                } else {
                    View videoPlayerView = ((ViewStub) contentView.findViewById(R.id.tag_video_image_active_video_stub)).inflate();

                    videoPlayer = new HelperViewVideoController(videoPlayerView, variant.mUri);
                    videoPlayer.moveToState(HelperViewController.State.ACTIVATED);
                    notifyContentChanging();
                }
            }
        }
    }

    /**
     * Returns null until onArrowChanged has stored measure input. With the base fullscreen flag,
     * the helper gets flag value 3 and the measured width spec; otherwise it gets 5 and the
     * bubble's maximum width. The caption line limit comes from a resource unless the composer is
     * read-only, in which case 0 is passed.
     */
    private TagChildLayoutUtils.ViewerLayout calcLayout() {
        if (measureInput == null) {
            return null;
        } else {
            TagChildLayoutUtils.ViewerLayoutHelper helper = new TagChildLayoutUtils.ViewerLayoutHelper(this,
                (super.fullscreen ? 2 : 4) | 1
                , super.fullscreen
                    ? measureInput.widthMeasureSpec
                    : bubble.getMaxWidth()
                , measureInput.heightMeasureSpec
                , "TagChildVideoTLRemoteViewer");

            helper.setCaptionView(getCaption(), !fullscreen
                ? contentView.getResources().getInteger(R.integer.tag_video_viewer_caption_lines_max)
                : 0);
            helper.setContentSize(imageSize.width, imageSize.height, false);
            helper.setBitmapSize(thumbnailView.getImageView().getImage());

            return helper.layout();
        }
    }
}
