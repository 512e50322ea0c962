package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.raldator.android.views.ViewBubble.ButtonType;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble.ViewType;
import com.raldator.android.views.ViewVideoImageOverlay;
import com.raldator.common.root.CommonUtils;

/**
 * Viewer for a tag with a local video.
 */
public class TagChildVideoTLLocalViewer extends TagVideoViewer {

	/**
	 * Null until the first tap opens the inline player; it decides whether frame updates activate
	 * the player or only set the tap listener.
	 */
	private HelperViewVideoController videoPlayer;
	private final LocalContent localData;
	private final View.OnClickListener clickListener = new ViewerClickListener(this);

	public TagChildVideoTLLocalViewer(ViewNubbinBubble nubbinBubble, Bundle savedState) {
		super(nubbinBubble, null, ButtonType.PENCIL, savedState);

		final LocalTag tag = getNubbinTag();
		final LocalContent content = tag.content;

		this.localData = new LocalContent();
		// Width comes from the content extras, while height comes from the tag extras.
		this.localData.width = (int) content.getLongExtra("localdata.thumbnail.w");
		this.localData.height = (int) tag.getLongExtra("localdata.thumbnail.h");

		//-----------------

		this.contentView = View.inflate(this.bubble.getContext(), R.layout.tag_videotllocal_viewer, null);
		this.contentView.setLayoutParams(new ViewGroup.LayoutParams(this.bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

		// enlarge the play button of the overlay
		((ViewVideoImageOverlay) this.contentView.findViewById(R.id.tag_video_image_active_overlay)).setBtnScale(3.0F);

		// attach linked image to its ImageView
		this.thumbnailView.attach(getVideoImageView());

		// show the local thumbnail data and keep its space
		this.thumbnailView.getImageView().setContent(this.localData);
		// Keeps the thumbnail area sized even before an image loads, so the bubble does not jump.
		this.thumbnailView.setKeepSpace(true);

		// fill caption. It may be hidden.
		final TextView caption = getCaptionView();
		caption.setText(ViewUtils.fromHtmlSafe(tag.title));
		// An empty title hides the caption entirely, so it takes no space.
		if (TextUtils.isEmpty(tag.title))
			caption.setVisibility(View.GONE);

		// launch load
		loadThumbnail();
	}

	private TextView getCaptionView() {
		return (TextView) this.contentView.findViewById(R.id.tag_videotllocal_viewer_caption);
	}

	/**
	 * Video (raw data) display area to show thumbnail and play clips.
	 * This view is attached to {@link #thumbnailView}.
	 */
	private View getVideoImageView() {
		return this.contentView.findViewById(R.id.tag_video_image);
	}

	@Override
	public void onFrameUpdated() {
		super.onFrameUpdated();
		if (this.videoPlayer != null)
			this.videoPlayer.moveToState(HelperViewController.State.ACTIVATED);
		else {
			// setup on-click listener for activation
			ViewUtils.setClickListenerCompat(this.thumbnailView.getLoadedView(), this.clickListener);
		}
	}

	@Override
	public void onBubbleDeactivated() {
		// Deactivation resets the player to CREATED and removes the tap listener; onFrameUpdated
		// then reactivates the player or sets the listener again.
		if (this.videoPlayer != null)
			this.videoPlayer.moveToState(HelperViewController.State.CREATED);
		ViewUtils.setClickListenerCompat(this.thumbnailView.getLoadedView(), (View.OnClickListener) null);

		super.onBubbleDeactivated();
	}

	@Override
	public void onHidden() {
		// The player is destroyed but the field is kept, so a later show reuses this controller.
		if (this.videoPlayer != null)
			this.videoPlayer.moveToState(HelperViewController.State.DESTROYED);

		super.onHidden();
	}

	@Override
	public void onButtonClicked(ViewBubble bubbleView, View child, ButtonType type) {
		if (type == ButtonType.PENCIL) {
			// move to editor
			showView(ViewType.EDITOR, null);
		} else {
			// handle release
			super.onButtonClicked(bubbleView, child, type);
		}
	}


	/**
	 * Opens the local video inline inside the bubble at most once, playing only between the stored
	 * trim bounds.
	 */
	final void openVideoPlayerInplace() {
		TLALogger.debug("TagChildVideoTLLocalViewer::openVideoPlayerInplace:");
		if (this.videoPlayer != null) {
			TLALogger.debug("TagChildVideoTLLocalViewer::openVideoPlayerInplace: already created");
		} else {
			final LocalContent content = getNubbinTag().content;

			long trimStart = content.getLongExtra("video.trim.start");
			long trimEnd = content.getLongExtra("video.trim.end");
			final String uri = getNubbinTag().content.sourceUri;

			if (CommonUtils.isEmpty(uri)) {
				TLALogger.debug("TagChildVideoTLLocalViewer::openVideoPlayerInplace: no URI");
			} else {
				// support inline video view
				TLALogger.debug("TagChildVideoTLRemoteViewer::openVideoPlayerInplace: will try uri[ " + uri + "]");

				// The stub can only be inflated once; if the video view already exists nothing is
				// created.
				if (this.contentView.findViewById(R.id.tag_video_image_active_video) != null) {
					// seems we already have view.
					TLALogger.debug("TagChildVideoTLLocalViewer::openVideoPlayerInplace: video view already exists");
				} else {
					final View videoPlayer = ((ViewStub) this.contentView.findViewById(R.id.tag_video_image_active_video_stub)).inflate();
					this.videoPlayer = new HelperViewVideoController(videoPlayer, uri, trimStart, trimEnd);

					// move to ready state
					this.videoPlayer.moveToState(HelperViewController.State.ACTIVATED);
				}
			}
		}
	}
}
