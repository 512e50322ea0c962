/*
 * Builds a TLScene from the current JSON object in isSatisfied, lets child parsers fill in its
 * owner and tags, and passes the finished scene to handleScene in isLeaf. The children write into
 * the shared scene field, so they only have a target between those two calls.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.JsonBinder.Node;

/**
 * Parses TLScene
 */
public abstract class SceneBaseParser extends Node
{
	private final ProtocolContext	context;
	private final TLApiTarget		target;
	TLScene							scene;

	public SceneBaseParser(final ProtocolContext context, TLApiTarget target)
	{
		this.context = context;
		this.target = target;
		addObjectChild("owner", new OwnerParser(this, this.context, this.target));
		// Tags arrive as an array of objects: a plain root node takes the array, and a TagsParser
		// parses each element and appends it to this scene.
		addArrayChild("tags", JsonBinder.createRootNode()).addObjectChild(null, new TagsParser(this, this.context, this.target));
	}

	@Override
	public boolean isSatisfied()
	{
		this.scene = reset();
		this.scene.mBrief.mTarget = this.target;
		this.scene.mBrief.mUuidLocal = getObject().getString("state");
		this.scene.mBrief.mUuid = getObject().getString("id");
		this.scene.mBrief.mTitle = getObject().getString("title");
		this.scene.mUrl = getObject().getString("url");
		this.scene.mVisibility = TLObjectVisibility.fromCode(getObject().getString("visibility"));
		this.scene.mTimeCreated = this.context.parseDate(getObject().getString("created"), false);
		this.scene.mWidth = getObject().getInt("width");
		this.scene.mHeight = getObject().getInt("height");
		this.scene.mTouchCount = getObject().getInt("touches");
		return false;
	}

	@Override
	public boolean isLeaf()
	{
		TLScene scene = this.scene;
		this.scene = null;
		handleScene(scene);
		return false;
	}

	protected TLScene reset()
	{
		return new TLScene();
	}

	protected abstract void handleScene(TLScene scene);
}
