/*
 * Data item holding the tags of one object for one user. Its key is the scene URL built with only
 * the TAGS scope bitmask, wrapped with the user. createRequest sends a matching scene request on
 * DataProviderImpl.generalExecutor, and TagsTask passes the outcome, with error details, to
 * onRequestCompletedWithError. isNotFound reports whether the stored response says the object does
 * not exist.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLApiRequestGetScene;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScope;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class TagsDataItem extends UserSpecificDataItem {
	public final String objectId;

	public TagsDataItem(String key, TLAApplication app, TLObjectBrief user, String objectId) {
		super(key, 4, app, false, user);
		this.objectId = objectId;
	}

	public static String buildKey(TLObjectBrief user, String objectId) {
		String url = TLApiRequestGetScene.buildSceneUrl(user.mTarget, objectId, TLScope.toBitmask(TLScope.TAGS));
		return RequestUris.buildObjectUrl(user, url);
	}

	public boolean isNotFound() {
		Response<TLApiObjectGenericResponse> data = Response.castTo(TLApiObjectGenericResponse.class, this.data);
		// A complete response is required; incomplete or absent data reports false rather than not
		// found.
		return Response.isComplete(data) && data.payload.mCode == TLApiCodeGetObject.NOT_FOUND;
	}

	@Override
	protected Action createRequest(String requestKey) {
		// make the request
		TLApiRequestGetScene requestScene = new TLApiRequestGetScene(application.getConnector().api, brief.mTarget);
		requestScene.setAccessToken(requestKey);
		requestScene.setSceneId(objectId);
		// Requests only TAGS, the same scope that buildKey encodes into the key.
		requestScene.setScopes(new TLScope[] {TLScope.TAGS});

		TagsTask task = new TagsTask(this, application.getEngineHttp(), requestScene);
		task.execute(DataProviderImpl.generalExecutor);

		return task;
	}

	private static class TagsTask extends TLAAsyncRequest {

		private TagsDataItem owner;

		public TagsTask(TagsDataItem owner, TLHttpClient httpClient, TLApiRequestGetScene request) {
			super(httpClient, request);
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(TaskResult taskResult) {
			if (owner == null) return;

			TLRequestCompletion completion = taskResult != null ? (TLRequestCompletion)taskResult.value : null;
			if (completion == null) completion = TLRequestCompletion.ERROR_INTERNAL;

			ResourceMeta info = null;
			if (completion == TLRequestCompletion.SUCCESS) {
				// The success meta carries only the key as uri; no timestamp or expiry is set
				// here.
				info = new ResourceMeta();
				info.uri = owner.key;
			}

			// The parsed response is passed whatever the completion, so a failure can arrive with
			// a payload but null meta.
			owner.onRequestCompletedWithError(completion, new Response<>(info, ((TLApiRequestGetScene) request).getResponse()), null, ((TLApiRequestGetScene)request).getErrorDetails());
		}
	}
}
