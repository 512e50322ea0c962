/*
 * Parses a scene object and stores it as the scene of the channel that ChannelRequestBase is
 * building.
 */
package com.raldator.common.protocol;

class ChannelSceneHandler extends SceneBaseParser {

	final ChannelRequestBase parent;

	ChannelSceneHandler(ChannelRequestBase parent_, ProtocolContext session_, TLApiTarget target_) {
		super(session_, target_);
		this.parent = parent_;
	}

	@Override
	protected void handleScene(TLScene scene_) {
		// The scene is dropped when no channel is being built.
		if(parent.channel != null) {
			parent.channel.mScene = scene_;
		}
	}

}
