/*
 * Builds one TLChannel per JSON object. isSatisfied fills a new channel from id, title,
 * description, created and size, and the owner and scene child handlers attach their results to
 * it. isLeaf then hands it to the subclass through onChannel.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder;

public abstract class ChannelRequestBase extends JsonBinder.Node {



	private final ProtocolContext session;
	private final TLApiTarget target;
	TLChannel channel;

	public ChannelRequestBase(ProtocolContext session_, TLApiTarget target_) {
		session = session_;
		target = target_;

		addObjectChild("owner",new ChannelOwnerHandler(this,session_,target_));
		addObjectChild("scene",new ChannelSceneHandler(this,session_,target_));
	}

	@Override
	public boolean isSatisfied() {
		// Subclasses can override reset() to supply the instance that gets filled.
		channel = reset();
		channel.mBrief.mTarget = target;
		channel.mBrief.mUuid = getObject().getString("id");
		channel.mBrief.mTitle = getObject().getString("title");
		channel.mDescription = getObject().getString("description");
		channel.mTimeCreated = session.parseDate(getObject().getString("created"),false);
		channel.mSize = getObject().getInt("size");
		return false;
	}

	@Override
	public boolean isLeaf() {
		TLChannel channel_ = this.channel;
		// The field is cleared before onChannel, so child handlers attach nothing until
		// isSatisfied sets a new channel.
		channel = null;
		onChannel(channel_);
		return false;
	}

	protected TLChannel reset() {
		return new TLChannel();
	}

	protected abstract void onChannel(TLChannel channel_);



}
