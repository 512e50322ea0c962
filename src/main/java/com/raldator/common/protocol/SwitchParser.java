/*
 * Binds either the scene or the video parser, chosen from the objectType that the parent
 * ObjectParser's isSatisfied sets. A null type falls back to the scene parser, and the result of
 * bindChild is returned.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;

/**
 * Switches context between Scene and Video contexts
 */
class SwitchParser extends Node
{
	final ObjectParser		parent;
	final Node				sceneParser;
	final Node				videoParser;

	SwitchParser(final ObjectParser parent, final Node sceneParser, final Node videoParser)
	{
		this.parent = parent;
		this.sceneParser = sceneParser;
		this.videoParser = videoParser;
	}

	@Override
	public boolean isSatisfied()
	{
		Node matchedParser = this.sceneParser;

		if (this.parent.objectType != null)
		{
			switch (this.parent.objectType)
			{
			case SCENE:
				matchedParser = this.sceneParser;
				break;
			case VIDEO:
				matchedParser = this.videoParser;
				break;
			}
		}

		return bindChild(matchedParser);
	}
}
