/*
 * Scene stream request for the videos of one user. The base class receives 20 and a factory;
 * whenever the base needs a request, the factory builds a UserVideosRequest for the given protocol
 * context and target and sets the stored user id on it. buildSceneListUrl returns the matching URL
 * for a brief and a user id.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.UserVideosRequest;

public class SceneListStreamItem extends SceneStreamRequest {

	public SceneListStreamItem(final String key,
			final TLAApplication app, TLObjectBrief target, String userId) {
		super(key, app, target, 20, new SceneListStreamFactory(userId));
	}

	public static String buildSceneListUrl(TLObjectBrief brief, String userId) {
		return RequestUris.buildObjectUrl(brief,
				UserVideosRequest.buildUrl(brief.mTarget, userId));
	}

	/**
	 * Holds only the user id, so every request the stream base creates targets the same user.
	 */
	private static class SceneListStreamFactory implements RequestFactory {
		private final String userId;

		public SceneListStreamFactory(final String userId) {
			this.userId = userId;
		}

		@Override
		public TLApiRequestGetSceneStreamBase createRequest(
				ProtocolContext protocolContext, TLApiTarget target) {
			UserVideosRequest req = new UserVideosRequest(protocolContext,
					target);
			req.setUserId(userId);
			return req;
		}
	}

}
