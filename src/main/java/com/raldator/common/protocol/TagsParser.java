/*
 * Tag parser that appends each finished tag to the scene its SceneBaseParser is building, creating
 * the list on the first tag; a tag that arrives with no scene in progress is dropped.
 */
package com.raldator.common.protocol;

import java.util.ArrayList;

/**
 * Parses array of TLTag wrapped by {@link SceneBaseParser}
 */
class TagsParser extends TagBaseParser
{
	final SceneBaseParser					parent;

	TagsParser(final SceneBaseParser parent, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.parent = parent;
	}

	@Override
	protected void handleTag(TLTag tag)
	{
		if (parent.scene != null)
		{
			if (parent.scene.mTags == null)
				parent.scene.mTags = new ArrayList<TLTag>();
			parent.scene.mTags.add(tag);
		}
	}
}
