/*
 * Scene stream data item for one channel's objects. It gives the shared SceneStreamRequest base a
 * factory that builds a ChannelObjectsRequest for the channel uuid. buildCacheKey gives the
 * matching key for a brief and channel.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.ChannelObjectsRequest;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;

public class SceneStreamDataItem extends SceneStreamRequest
{
	public SceneStreamDataItem(String key, TLAApplication app, TLObjectBrief brief, String channelUuid)
	{
        super(key, app, brief, 20, new SceneStreamRequestFactory(channelUuid));
    }

	private static class SceneStreamRequestFactory implements RequestFactory
	{
		/**
		 * Set from the channelUuid argument of the data item's constructor.
		 */
		private final String sceneId;

		public SceneStreamRequestFactory(String sceneId)
		{
			this.sceneId = sceneId;
		}

		@Override
		public TLApiRequestGetSceneStreamBase createRequest(
				ProtocolContext context, TLApiTarget target)
		{
			// Builds a new request on each call, using the context and target that the caller
			// supplies.
			ChannelObjectsRequest req = new ChannelObjectsRequest(context, target);
			req.setChannelId(sceneId);

			return req;
		}
	}

    public static String buildCacheKey(TLObjectBrief brief, String channelUuid)
    {
        return RequestUris.buildObjectUrl(brief, ChannelObjectsRequest.buildUrl(brief.mTarget, channelUuid));
    }
}
