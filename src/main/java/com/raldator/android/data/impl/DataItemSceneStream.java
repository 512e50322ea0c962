/*
 * Loads a scene stream for an object by handing SceneStreamRequest the key, application, object
 * brief, a fixed value of 20 and a request factory. The factory builds a UserScenesRequest for
 * each session and target it is given and passes the scene id through setUserId.
 * buildSceneStreamUrl composes the matching object URL from the brief's target and the same scene
 * id.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.UserScenesRequest;

public class DataItemSceneStream extends SceneStreamRequest {
	
	public DataItemSceneStream(String key, TLAApplication application, TLObjectBrief brief, String sceneId) {
		super(key, application, brief, 20, new SceneStreamFactory(sceneId));
	}
	
	public static String buildSceneStreamUrl(TLObjectBrief brief, String sceneId) {
		return RequestUris.buildObjectUrl(brief, UserScenesRequest.buildUrl(brief.mTarget, sceneId));
	}

	private static class SceneStreamFactory implements SceneStreamRequest.RequestFactory {
		private final String sceneId;
		
		public SceneStreamFactory(String sceneId) {
			this.sceneId = sceneId;
		}

		@Override
		public TLApiRequestGetSceneStreamBase createRequest(ProtocolContext session, TLApiTarget target) {
			UserScenesRequest request = new UserScenesRequest(session, target);
			request.setUserId(sceneId);
			return request;
		}
	}
}
