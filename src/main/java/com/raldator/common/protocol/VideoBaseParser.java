/*
 * Builds a TLVideo from the current JSON object in isSatisfied, lets child parsers add its owner
 * and stream variants, and passes it to handleVideo in isLeaf. Width and height are not read from
 * the video object itself; they come from the first accepted variant, in array order.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.JsonBinder.Node;

/**
 * Parses TLVideo
 */
public abstract class VideoBaseParser extends Node
{
	private final ProtocolContext		context;
	private final TLApiTarget			target;
	TLVideo								video;

	public VideoBaseParser(final ProtocolContext context, TLApiTarget target)
	{
		this.context = context;
		this.target = target;
		addObjectChild("owner", new VideoOwnerParser(this, this.context, this.target));
		// Variants arrive as an array of objects: a plain root node takes the array, and a
		// VariantParser handles each element.
		addArrayChild("variants", JsonBinder.createRootNode()).addObjectChild(null, new VariantParser(this));
	}

	@Override
	public boolean isSatisfied()
	{
		this.video = reset();
		this.video.mBrief.mTarget = this.target;
		this.video.mBrief.mUuidLocal = getObject().getString("state");
		this.video.mBrief.mUuid = getObject().getString("id");
		this.video.mBrief.mTitle = getObject().getString("title");
		this.video.mThumbnail = getObject().getString("thumbnail");
		this.video.mVisibility = TLObjectVisibility.fromCode(getObject().getString("visibility"));
		this.video.mTimeCreated = this.context.parseDate(getObject().getString("created"), false);
		this.video.mTouchCount = getObject().getInt("touches");
		this.video.mUriEmbeded = getObject().getString("embedUrl"); 
		this.video.mInteractive = getObject().getBoolean("interactive");
		
		return false;
	}

	@Override
	public boolean isLeaf()
	{
		// With no accepted variant, width and height keep whatever the TLVideo from reset starts
		// with; variants of 1280x720 then 640x360 give 1280x720.
		if (!CommonUtils.isEmpty(this.video.mStreamVariants))
		{
			// Update video dimensions from first available variant
			TLVideo.StreamVariant variant = (TLVideo.StreamVariant) this.video.mStreamVariants.get(0);
			this.video.mWidth = variant.mWidth;
			this.video.mHeight = variant.mHeight;
		}

		TLVideo video = this.video;
		this.video = null;
		handleVideo(video);
		return false;
	}

	protected TLVideo reset()
	{
		return new TLVideo();
	}

	protected abstract void handleVideo(TLVideo video);
}
