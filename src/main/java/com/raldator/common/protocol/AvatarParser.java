/*
 * Copies avatar image URLs from the current JSON object into the user that the owning
 * UserBaseParser is building, keyed by TLAvatarSize; keys with no matching size are logged and
 * skipped.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.JsonBinder.Node;
import com.raldator.common.root.TLReaderJson.JsonObject;

import java.util.Set;

/**
 * Parses avatar urls of TLUser wrapped by {@link UserBaseParser}
 */
class AvatarParser extends Node
{
	final UserBaseParser					parent;

	AvatarParser(final UserBaseParser parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean isSatisfied()
	{
		final JsonObject jsonObject = getObject();
		// Each key is a size code, and an empty value is dropped, so mAvatarUrls only gains
		// non-empty URLs for recognized sizes.
		for (final String sizeCode : (Set<String>) jsonObject.keys())
		{
			final TLAvatarSize size = TLAvatarSize.fromCode(sizeCode);
			if (size != null)
			{
				final String url = jsonObject.getString(sizeCode);
				if (!CommonUtils.isEmpty(url))
					this.parent.user.mAvatarUrls.put(size, url);
			}
			else
			{
				((UserBaseParser)this.parent).context.logger.debug("TLParserJsonUser::TLParserJsonUser::avatar::preProcess: unsupported size[" + sizeCode + "]");
			}
		}

		return false;
	}
}
