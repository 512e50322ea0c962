/*
 * Scene stream request for the touches of one user. The base class receives 20 and a factory;
 * whenever the base needs a request, the factory builds a UserTouchesRequest for the given
 * protocol context and target and sets the stored user id on it. buildSceneUrl returns the
 * matching URL for a brief and a user id.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.UserTouchesRequest;

public class SceneBriefStreamItem extends SceneStreamRequest {
	public SceneBriefStreamItem(final String key,
			final TLAApplication app, TLObjectBrief target, String userId) {
		super(key, app, target, 20, new SceneBriefStreamFactory(userId));
	}

	public static String buildSceneUrl(TLObjectBrief brief, String userId) {
		return RequestUris.buildObjectUrl(brief,
				UserTouchesRequest.buildUrl(brief.mTarget, userId));
	}

	/**
	 * Holds only the user id, so every request the stream base creates targets the same user.
	 */
	private static class SceneBriefStreamFactory implements RequestFactory {
		private final String userId;

		public SceneBriefStreamFactory(final String userId) {
			this.userId = userId;
		}

		@Override
		public TLApiRequestGetSceneStreamBase createRequest(
				ProtocolContext protocolContext, TLApiTarget target) {
			UserTouchesRequest req = new UserTouchesRequest(protocolContext,
					target);
			req.setUserId(userId);
			return req;
		}
	}
}
