/*
 * Data item holding Open Graph information for a URL. The cache reader and writer use the
 * AbstractDataItem helpers with TLOpenGraphInfo, and createDefaultReader sends a TLAApi request on
 * DataProviderImpl.opengraphExecutor. OpenGraphTask maps the task result to a completion status
 * and passes it, with the request's response, to onRequestCompleted.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAApi;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLOpenGraphInfo;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class OpenGraphDataItem extends AbstractDataItem {
	private final String url;
	private final boolean refresh;

	public OpenGraphDataItem(String key, TLAApplication app, String url, boolean refresh) {
		super(key, 0, app);
		this.url = url;
		this.refresh = refresh;
	}

	public static String buildKey(String url, boolean refresh) {
		return RequestUris.buildOpenGraphUrl(url, refresh);
	}

	@Override
	protected Action createCacheReader() {
		return requestObject(TLOpenGraphInfo.class, null);
	}

	@Override
	protected Action createCacheWriter(boolean requestStatus, Object payloadParam) {
		return requestObjectOrCached(requestStatus, null);
	}

	@Override
	protected Action createDefaultReader() {
		TLAApi req = new TLAApi(application.getConnector().api, application.getDebugFeatures().api);
		req.setExtraFlags(ApiCallCounter.cdnCounts);
		req.setUrl(url);
		// The refresh flag chooses whether the direct URL is used; buildKey takes the same flag.
		req.setUseDirectUrl(refresh);
		req.setCacheInfo(Response.metaOf(data));

		OpenGraphTask task = new OpenGraphTask(this, application.getEngineHttp(), req);
		task.execute(DataProviderImpl.opengraphExecutor);

		return task;
	}

	private static class OpenGraphTask extends TLAAsyncRequest {

		private OpenGraphDataItem owner;

		public OpenGraphTask(OpenGraphDataItem owner, TLHttpClient httpClient, TLAApi request) {
			super(httpClient, request);
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(TaskResult taskResult) {
			if (owner == null) return;

			// The local named response holds the completion status, not the payload.
			TLRequestCompletion response = taskResult != null ? (TLRequestCompletion)taskResult.value : null;
			if (response == null) response = TLRequestCompletion.ERROR_INTERNAL;

			ResourceMeta info = null;
			if (response == TLRequestCompletion.SUCCESS) {
				// Passes 15 and 30 minutes in milliseconds (900000 and 1800000) to build cache
				// metadata, then sets its uri to the item key.
				info = ((TLAApi)request).createCacheInfo(15 * 60 * 1000, 30 * 60 * 1000);
				info.uri = owner.key;
			}

			// Unlike the group-members task, this passes the request's response even when the
			// completion is not SUCCESS, with null meta.
			Response data = new Response(info, ((TLAApi)request).getResponse());
			owner.onRequestCompleted(response, data, null);
		}
	}
}
