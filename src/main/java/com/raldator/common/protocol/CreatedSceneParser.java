/*
 * Scene parser for the create-scene reply; each finished scene is stored as the response of the
 * CreateSceneRequest, reached through its step provider.
 */
package com.raldator.common.protocol;

class CreatedSceneParser extends SceneBaseParser
{
	final CreateSceneStepsProvider	parent;

	CreatedSceneParser(final CreateSceneStepsProvider parent, ProtocolContext context, TLApiTarget target)
	{
		super(context, target);
		this.parent = parent;
	}

	@Override
	protected void handleScene(final TLScene scene)
	{
		this.parent.request.response = scene;
	}
}
