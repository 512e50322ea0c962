/*
 * Loads the view of a named tag for a user-specific target and stores it as a TLTagView.
 * createRequest sends the tag name as the request URL, together with the access token, and runs
 * TagViewTask on the general executor. onPostExecute validates the response and reports
 * completion, data and error details through onRequestCompletedWithError. Cache reads fall back to
 * TLTagView.EMPTY, and writes use requestObjectOrCached with the same empty value.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiRequestGetTagView;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLTagView;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemTagView extends UserSpecificDataItem {
	private final String tagName;

	public DataItemTagView(String key, TLAApplication application, TLObjectBrief brief, String name) {
		super(key, 0, application, true, brief);
		this.tagName = name;
	}

	public static String buildTagViewUrl(TLObjectBrief brief, String tagName) {
		return RequestUris.buildObjectUrl(brief, TLApiRequestGetTagView.getTagViewUrl(brief.mTarget, tagName));
	}

	@Override
	protected Action createCacheReader() {
		return requestObject(TLTagView.class, TLTagView.EMPTY);
	}
	
	@Override
	protected Action createCacheWriter(boolean ok, Object result) {
		return requestObjectOrCached(ok, TLTagView.EMPTY);
	}

	@Override
	protected Action createRequest(String query) {
		TLApiRequestGetTagView request = new TLApiRequestGetTagView(application.getConnector().api, brief.mTarget);
		request.setAccessToken(query);
		// Unlike the profile, channel and group items, no cached metadata is attached to this
		// request.
		request.setUrl(tagName);
		
		TagViewTask task = new TagViewTask(this, application.getEngineHttp(), request);
		task.execute(DataProviderImpl.generalExecutor, new Void[0]);
		
		return task;
	}
	
	private static class TagViewTask extends TLAAsyncRequest {
		private DataItemTagView owner;
		
		public TagViewTask(DataItemTagView owner, TLHttpClient httpEngine, TLApiRequestGetTagView request) {
			super(httpEngine, request);
			this.owner = owner;
		}
		
		@Override
		protected void onPostExecute(TaskResult result) {
			if (owner != null) {
				TLRequestCompletion completion = result != null? (TLRequestCompletion)result.value : null; 
				ResourceMeta meta = null;
				// The response is read before the completion is checked, so it may be null or
				// partial here.
				TLTagView user = (TLTagView)((TLApiRequestGetTagView)request).getResponse();
				
				// A SUCCESS without a parsed TLTagView is logged and downgraded, so the owner
				// never sees success with a null payload.
				if (completion == TLRequestCompletion.SUCCESS && user == null) {
					TLALogger.error("DataItemTagView::TaskGetFromNetwork::onPostExecute: success but no response data");
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}

				// Runs after the downgrade, so a null completion also ends as ERROR_INTERNAL.
				if (completion == null) {
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}
				if (completion == TLRequestCompletion.SUCCESS) {
					meta = ((TLApiRequestGetTagView)request).createCacheInfo(900000, 1800000);
					meta.uri = owner.key;
				} else {
					// Any non-success discards what was parsed, so the Response carries neither
					// data nor meta. The request's error details are still forwarded separately.
					user = null;
					meta = null;
				}
				((TLApiRequestGetTagView)request).dump(false);
				owner.onRequestCompletedWithError(completion, new Response(meta, user), null, ((TLApiRequestGetTagView)request).getErrorDetails());
			}
		}
	}
}
