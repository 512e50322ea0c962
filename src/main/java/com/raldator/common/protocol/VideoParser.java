/*
 * Video parser used by ObjectParser: each finished video becomes the parent's shared object, which
 * ObjectParser.isLeaf then passes on.
 */
package com.raldator.common.protocol;

/**
 * Parses TLVideo
 */
class VideoParser extends VideoBaseParser
{
	final ObjectParser						parent;

	VideoParser(final ObjectParser parent, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.parent = parent;
	}

	@Override
	protected void handleVideo(TLVideo video)
	{
		this.parent.object = video;
	}

	@Override
	protected TLVideo reset()
	{
		return new TLVideo();
	}

}
