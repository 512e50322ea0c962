package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.TLActivityBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.HelperViewLinkImage;
import com.raldator.android.views.ViewBubble.ButtonType;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLVideo;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.LevelFilter;

/**
 * Base for tags that show a remote video identified by the tag link.
 */
public abstract class TagChildVideoTLRemoteBase extends ViewSceneComposer.BubbleChildListener {

	/**
	 * Latest accepted result of {@link #dataRequest}.
	 */
	Response remoteData;

	/**
	 * Currently running request to fetch video data. Not null means action is still in the air.
	 */
	Action dataRequest;

	/**
	 * Image that may be used to reflect uri-based bitmap. Also contains thumbnail loaders.
	 */
	protected final HelperViewLinkImage thumbnailView =
			new HelperViewLinkImage(new BaseVideoCallbacks(this),
					R.id.tag_video_image_default, R.id.tag_video_image_active,
					R.id.tag_video_image_active_frame, R.id.tag_video_image_progress);

	/**
	 * Brief of the video object parsed from the tag link.
	 */
	protected final TLObjectBrief videoBrief;

	//-----------

	public TagChildVideoTLRemoteBase(ViewNubbinBubble nubbinBubble, View editorContentRoot, ButtonType releaseButton, boolean allowRotation, Bundle savedState) {
		super(nubbinBubble, editorContentRoot, releaseButton, allowRotation, savedState);

		// Null when the link is not a video link; then scheduleDataRequest never sends a request.
		this.videoBrief = TLActivityBase.fetchObjectGenericBriefFromUri(getNubbinTag().link, TLObjectType.VIDEO, true);

		TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::TagChildVideoTLRemoteBase: video: " + this.videoBrief);
	}

	//========================= Data loading

	protected final void scheduleDataRequest(boolean mayAnimate) {
		// Only one request runs at a time, and none runs without a brief.
		if (null == this.dataRequest && null != this.videoBrief) {
			LoadResult remoteResponse = fetchBrief(this.videoBrief, new VideoDataCallback(this));

			// remember data request
			this.dataRequest = remoteResponse.request;

			// here we may get data
			setVideoData(remoteResponse.response);
			// The thumbnail is refreshed even with no data yet, so the progress indicator shows
			// while the request runs.
			refreshThumbnail(mayAnimate);
		}
	}

	/**
	 * Accepts a response only when it is complete, valid, holds a video or no object at all, and
	 * differs from the stored data; returns whether remoteData changed.
	 */
	boolean setVideoData(Response response) {
		Response casted = Response.castTo(TLApiObjectGenericResponse.class, response);
		boolean changed = false;
		if (!Response.isComplete(casted)) {
			// nothing yet
		} else if (!CommonUtils.acceptsAtLevel((LevelFilter) casted.payload, TLALogger.getLogger(), 0)) {
			TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::setVideoData: invalid data: " + CommonUtils.describe(casted.payload));
		} else if (((TLApiObjectGenericResponse) casted.payload).mObj != null
				&& !(((TLApiObjectGenericResponse) casted.payload).mObj instanceof TLVideo)) {
			TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::setVideoData: not a video: " + CommonUtils.describe(casted.payload) +
					" uri[" + getNubbinTag().link + "]");
		} else if (Response.samePayload(this.remoteData, casted)) {
			// same data
		} else {
			// yep, we have new data
			this.remoteData = casted;
			changed = true;
			TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::setVideoData: data:" + this.remoteData.payload +
					" uri[" + getNubbinTag().link + "]");
		}

		return changed;
	}

	//========================= Util

	protected void refreshThumbnail(boolean mayAnimate) {
		final TLVideo video = getVideo();
		this.thumbnailView.setImageKey(video != null ? video.mThumbnail : null, this.dataRequest != null, mayAnimate);
	}

	protected final TLVideo getVideo() {
		// Data that came back without the SUCCEEDED code counts as no video.
		return (this.remoteData != null && ((TLApiObjectGenericResponse) this.remoteData.payload).mCode == TLApiCodeGetObject.SUCCEEDED)
				? (TLVideo) ((TLApiObjectGenericResponse) this.remoteData.payload).mObj : null;
	}

	/**
	 * Plays the video outside the bubble: interactive videos open their web page, others play the
	 * stream variant best suited to the screen pixel size. Returns false when there is nothing to
	 * play.
	 */
	protected final boolean showVideoStandalone() {
		boolean shown = false;
		final TLVideo video = getVideo();
		if (video == null) {
			// no idea what to play
			TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::showVideoStandalone: no video data");
		} else if (video.mInteractive) {
			// interactive video: open its web page
			TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::showVideoStandalone: looks like TL4V video: " + video);
			showUri(TLApi.WEBPAGE_VIDEO.getUrl(this.videoBrief.mTarget, this.videoBrief.mUuid));
			shown = true;
		} else {
			// pick a stream variant for the screen size
			final DisplayMetrics displayMetrics = this.contentView.getContext().getResources().getDisplayMetrics();
			final TLVideo.StreamVariant variant = video.findBestVariant(displayMetrics.widthPixels, displayMetrics.heightPixels);
			if (null == variant) {
				TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::showVideoStandalone: no variant: " + video);
			} else {
				TLALogger.debug("TagChildVideoTLRemoteBase::[" + this.getClass() + "]::showVideoStandalone: will try stream: " + variant);
				playVideoStream(variant.mUri);
				shown = true;
			}
		}

		return shown;
	}


	//------------

	@Override
	public void onHidden() {
		// Cancelling the pending request before detaching stops a late callback from touching a
		// detached view.
		releaseDataRequest();
		this.thumbnailView.detach();
		super.onHidden();
	}

	protected void releaseDataRequest() {
		if (this.dataRequest != null) {
			// Running the action cancels the request; the field is cleared so a new one can be
			// scheduled.
			this.dataRequest.run();
			this.dataRequest = null;
		}
	}

	/**
	 * By default the bitmap is not handled here, so the helper sets it on the view.
	 */
	protected boolean onThumbnailLoaded(Bitmap bitmap) {
		return false;
	}
}
