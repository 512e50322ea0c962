/*
 * Reads one stream variant from the current JSON object, taking name, url, MIME type, width and
 * height. It appends the variant to the video that VideoBaseParser is building, creating the list
 * on first use. A variant rejected by the acceptsAtLevel check, run with no logger at level 0, is
 * dropped.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Logger;
import com.raldator.common.root.JsonBinder.Node;
import com.raldator.common.root.LevelFilter;

import java.util.ArrayList;

/**
 * Parses TLVideo.StreamVariant wrapped by {@link VideoBaseParser}
 */
class VariantParser extends Node
{
	final VideoBaseParser					parent;

	VariantParser(final VideoBaseParser parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean isSatisfied()
	{
		final TLVideo.StreamVariant variant = new TLVideo.StreamVariant();
		variant.mName = getObject().getString("variant");
		variant.mUri = getObject().getString("url");
		variant.mMime = getObject().getString("mimeType");
		variant.mWidth = getObject().getInt("width");
		variant.mHeight = getObject().getInt("height");
		
		if (CommonUtils.acceptsAtLevel((LevelFilter) variant, (Logger) null, 0))
		{
			if (this.parent.video.mStreamVariants == null)
				this.parent.video.mStreamVariants = new ArrayList<TLVideo.StreamVariant>();
	
			this.parent.video.mStreamVariants.add(variant);
		}

		return false;
	}
}
