/*
 * Scene parser used by ObjectParser: each finished scene becomes the parent's shared object, which
 * ObjectParser.isLeaf then passes on.
 */
package com.raldator.common.protocol;

/**
 * Parses TLScene
 */
class SceneParser extends SceneBaseParser
{
	final ObjectParser						parent;

	SceneParser(final ObjectParser parent, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.parent = parent;
	}

	@Override
	protected void handleScene(TLScene scene)
	{
		this.parent.object = scene;
	}

	@Override
	protected TLScene reset()
	{
		return new TLScene();
	}
}
