/*
 * Builds a TLTag from the current JSON object in isSatisfied, taking id, description as the title,
 * link and nubbin. A BoxParser child then fills in its box, and isLeaf clears the field and passes
 * the tag to handleTag. Subclasses may override reset to supply the instance.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;

/**
 * Parses TLTag
 */
public abstract class TagBaseParser extends Node
{
	private final ProtocolContext	context;
	private final TLApiTarget		target;
	TLTag							tag;

	public TagBaseParser(final ProtocolContext context, TLApiTarget target)
	{
		this.context = context;
		this.target = target;
		addObjectChild("box", new BoxParser(this));
	}

	@Override
	public boolean isSatisfied()
	{
		this.tag = reset();
		this.tag.mBrief.mTarget = this.target;
		this.tag.mBrief.mUuid = getObject().getString("id");
		this.tag.mBrief.mTitle = getObject().getString("description");
		this.tag.mLink = getObject().getString("link");
		this.tag.mNubbin = getObject().getString("nubbin");
		return false;
	}

	@Override
	public boolean isLeaf()
	{
		TLTag tag = this.tag;
		this.tag = null;
		handleTag(tag);
		return false;
	}

	protected TLTag reset()
	{
		return new TLTag();
	}
	
	protected abstract void handleTag(TLTag tag);
}
