/*
 * Loads one object on behalf of a signed-in account. UserSpecificDataItem first obtains the
 * account, then createRequest builds a GetVideoRequest with the account's access token and the
 * stored requestValue, and runs it as an AccountRequestTask on the shared general executor. When
 * the task finishes, onPostExecute turns its result into a completion code and, on success only,
 * adds cache metadata keyed by the item key. It passes everything to onRequestCompletedWithError
 * so that token validation errors are handled. Cache reads and writes use the generic
 * requestObject helpers.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.GetVideoRequest;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.android.data.RequestUris;

public class AccountRequestDataItem extends UserSpecificDataItem {
	public final String requestValue;
	
	public AccountRequestDataItem(String key, TLAApplication app,
			TLObjectBrief brief, String requestValue) {
		// Passes false for useCache, whereas the four-argument base constructor passes true.
		super(key, 0, app, false, brief);
		
		this.requestValue = requestValue;
	}

	public static String buildAccountUrl(TLObjectBrief brief, String requestValue) {
		return RequestUris.buildObjectUrl(brief, GetVideoRequest.buildUrlWithScope(brief.mTarget, requestValue, 0));
	}

	@Override
	protected Action createCacheReader() {
		return requestObject(TLApiObjectGenericResponse.class, null);
	}

	@Override
	protected Action createCacheWriter(final boolean succeeded, final Object cacheInfo) {
		return requestObjectOrCached(succeeded, null);
	}

	@Override
	protected Action createRequest(String accessToken) {
		GetVideoRequest request = new GetVideoRequest(application.getConnector().api, brief.mTarget);
		request.setAccessToken(accessToken);
		request.setVideoId(requestValue);

		AccountRequestTask requestTask = new AccountRequestTask(AccountRequestDataItem.this,
				application.getEngineHttp(), request);

		// The task is started before it is returned, so the caller receives an action that is
		// already running.
		requestTask.execute(DataProviderImpl.generalExecutor);
		return requestTask;
	}

	private static class AccountRequestTask extends TLAAsyncRequest {
		private AccountRequestDataItem owner;

		public AccountRequestTask(AccountRequestDataItem ref, final TLHttpClient httpClient,
				final GetVideoRequest request) {
			super(httpClient, request);

			owner = ref;
		}

		@Override
		protected void onPostExecute(TaskResult taskResult) {
			// report the result to the owner
			if (owner != null) {
				// A missing task result and a missing value both become ERROR_INTERNAL, so the
				// owner always receives a non-null code.
				TLRequestCompletion result = null;
				if (taskResult != null)
					result = (TLRequestCompletion) taskResult.value;
				if (result == null)
					result = TLRequestCompletion.ERROR_INTERNAL;

				ResourceMeta resMeta = null;
				// Metadata is built only on success; on failure the Response carries null metadata
				// but still holds the request's response, and the error details are passed as
				// well.
				if (result == TLRequestCompletion.SUCCESS) {
					resMeta = ((GetVideoRequest) request).createCacheInfo(900000L, 1800000L);
					// Setting the uri to the item key ties the cached entry to this item.
					resMeta.uri = owner.key;
				}

				owner.onRequestCompletedWithError(result,
						new Response(resMeta, ((GetVideoRequest) request).getResponse()),
						null, ((GetVideoRequest) request).getErrorDetails());
			}
		}
	};
}
