/*
 * Fetches search suggestions for a user-specific target through TLApiRequestGetSuggestions, using
 * the stored query, channel and result count. createRequest fills in the request, attaches the
 * current cache metadata and starts SuggestionsTask on the suggest executor, returning the task as
 * the Action. When the task finishes, onPostExecute reports the completion and the request's
 * response to the owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiRequestGetSuggestions;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemSuggestions extends UserSpecificDataItem {
	private final String query;
	private final String channel;
	private final int maxResults;
	
	public DataItemSuggestions(String key, TLAApplication application, TLObjectBrief brief, String query, String channel, int maxResults) {
		super(key, 4, application, brief);
		this.query = query;
		this.channel = channel;
		this.maxResults = maxResults;
	}
	
	public static String buildSuggestionsUrl(String query, String channel, int amount) {
		return RequestUris.buildSuggestSearchUrl(query, channel, amount);
	}

	@Override
	protected Action createRequest(String query) {
		// The argument is the access token, while the stored query field is sent as the url.
		TLApiRequestGetSuggestions request = new TLApiRequestGetSuggestions(application.getConnector().api, brief.mTarget);
		request.setAccessToken(query);
		request.setUrl(this.query);
		// The channel goes out as the request scope, and maxResults as the item count.
		request.setScope(channel);
		request.setItemCount(maxResults);
		request.setCacheInfo(Response.metaOf(data));
		
		SuggestionsTask task = new SuggestionsTask(this, application.getEngineHttp(), request);
		// Runs on the same suggest executor as DataItemSuggestVideo, not on the general executor
		// that the tag view and user items in this package use.
		task.execute(DataProviderImpl.suggestExecutor, new Void[0]);
		
		return task;
	}
	
	private static class SuggestionsTask extends TLAAsyncRequest {
		private DataItemSuggestions owner;
		
		public SuggestionsTask(DataItemSuggestions owner, TLHttpClient httpEngine, TLApiRequestGetSuggestions request) {
			super(httpEngine, request);
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			if (owner != null) {
				// Missing results fall back to ERROR_INTERNAL before the success check, so only a
				// real SUCCESS gets cache info.
				TLRequestCompletion completion = result != null? (TLRequestCompletion)result.value : null; 
				ResourceMeta meta = null;
				
				if (completion == null) {
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}
				if (completion == TLRequestCompletion.SUCCESS) {
					meta = ((TLApiRequestGetSuggestions)request).createCacheInfo(900000, 1800000);
					meta.uri = owner.key;
				}
				// getResponse() is passed through whatever the completion, with meta left null on
				// failure. Unlike the tag view and user items, there is no success-but-empty check
				// and no clearing of the payload here.
				owner.onRequestCompleted(completion, new Response(meta, ((TLApiRequestGetSuggestions)request).getResponse()), null);
			}
		}
	}
}
