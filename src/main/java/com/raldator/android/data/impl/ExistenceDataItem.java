/*
 * Data item answering whether an object still exists for a user, kept as a Response<Boolean> where
 * false means missing. createRequest fetches the object as a scene on
 * DataProviderImpl.generalExecutor, and ExistenceTask converts the result to a Boolean.
 * publishToCache can mark the object missing locally, and once it is missing, forceRefresh does
 * nothing.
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
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class ExistenceDataItem extends UserSpecificDataItem {
	private final String objectId;

	public ExistenceDataItem(String key, TLAApplication app, TLObjectBrief user, String objectId) {
		super(key, 37, app, false, user);
		this.objectId = objectId;
	}

	public static String buildKey(TLApiTarget target, String userKey) {
		return RequestUris.buildExistsUrl(target, userKey);
	}

	@Override
	public void forceRefresh() {
		// A missing item is not refreshed, so the missing mark stays until the data is replaced.
		if (isMissing()) return;
		super.forceRefresh();
	}

	public boolean isMissing() {
		Response<Boolean> data = Response.castTo(Boolean.class, this.data);
		// Missing means a complete response whose payload is false; incomplete or absent data
		// counts as not missing.
		return Response.isComplete(data) && !data.payload;
	}

	public void publishToCache() {
		// An item already marked missing keeps its original timestamp.
		if (isMissing()) return;

		// mark the object as missing with the current timestamp
		ResourceMeta meta = new ResourceMeta();
		meta.uri = key;
		meta.timestamp = ResourceMeta.currentTime();
		set(new Response<Boolean>(meta, false), null);
	}

	@Override
	protected Action createRequest(String requestKey) {
		// make the request
		TLApiRequestGetScene requestScene = new TLApiRequestGetScene(application.getConnector().api, brief.mTarget);
		requestScene.setAccessToken(requestKey);
		requestScene.setSceneId(objectId);

		ExistenceTask task = new ExistenceTask(this, application.getEngineHttp(), requestScene);
		task.execute(DataProviderImpl.generalExecutor);

		return task;
	}
	
	private static class ExistenceTask extends TLAAsyncRequest {

		private ExistenceDataItem owner;

		public ExistenceTask(ExistenceDataItem owner, TLHttpClient httpClient, TLApiRequestGetScene request) {
			super(httpClient, request);
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(TaskResult taskResult) {
			if (owner == null) return;

			TLRequestCompletion completion = taskResult != null ? (TLRequestCompletion)taskResult.value : null;
			if (completion == null) completion = TLRequestCompletion.ERROR_INTERNAL;

			// On failure both meta and payload stay null in the Response passed on.
			ResourceMeta info = null;
			Boolean payload = null;
			if (completion == TLRequestCompletion.SUCCESS) {
				info = new ResourceMeta();
				info.uri = owner.key;
				info.timestamp = ResourceMeta.currentTime();
				final TLApiObjectGenericResponse response = (TLApiObjectGenericResponse) ((TLApiRequestGetScene) request).getResponse();
				// Only an explicit NOT_FOUND code gives false; a null response body is treated as
				// existing.
				payload = response == null || response.mCode != TLApiCodeGetObject.NOT_FOUND;
				if (payload) {
					// An existing object gets updatedAt 15 minutes (900000 ms) after the check; a
					// missing result leaves updatedAt unset.
					info.updatedAt = info.timestamp + 15 * 60 * 1000;
				}
			}
			// Response is Response<Boolean>.
			owner.onRequestCompletedWithError(completion, new Response<>(info, payload), null, ((TLApiRequestGetScene)request).getErrorDetails());
		}
	}
}
