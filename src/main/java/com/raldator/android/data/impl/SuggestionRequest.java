/*
 * Fetches at most one suggestion through TLApiRequestGetSuggestions on the suggestion executor and
 * reports it to the data item. TLSuggestVideo.EMPTY stands for no suggestion. createRequest builds
 * the request from the query, the locale and the cache metadata of the current data.
 * SuggestionTask turns the response into a Response, with fresh cache metadata on success.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiRequestGetSuggestions;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.root.Action;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

public class SuggestionRequest
	extends UserSpecificDataItem
{
	private String locale;

	private String query;


	protected SuggestionRequest()
	{
		super(null, 0, null, null);
	}


	@Override
	protected Action createCacheReader()
	{
		// EMPTY is the default when nothing is cached.
		return requestObject(TLSuggestVideo.class, TLSuggestVideo.EMPTY);
	}


	@Override
	protected Action createCacheWriter(boolean didRequest, Object cache)
	{
		return requestObjectOrCached(didRequest, TLSuggestVideo.EMPTY);
	}


	@Override
	protected Action createRequest(String filter)
	{
		TLApiRequestGetSuggestions request = new TLApiRequestGetSuggestions(
			application.getConnector().api,
			brief.mTarget
		);

		request.setAccessToken(filter);
		request.setUrl(query);
		request.setScope(locale);
		// Only the first suggestion is used, so one item is requested.
		request.setItemCount(1);

		request.setCacheInfo(Response.metaOf(data));

		SuggestionTask task = new SuggestionTask(
			this,
			application.getEngineHttp(),
			request
		);

		task.execute(DataProviderImpl.suggestExecutor);

		return task;
	}


	private static class SuggestionTask
		extends TLAAsyncRequest
	{
		private SuggestionRequest owner;


		public SuggestionTask(
			SuggestionRequest owner,
			TLHttpClient httpClient,
			TLApiRequestGetSuggestions request
		)
		{
			super(httpClient, request);

			this.owner = owner;
		}


		@Override
		protected void onPostExecute(TaskResult taskResult)
		{
			if(owner != null) {

				TLRequestCompletion status = taskResult != null ? (TLRequestCompletion) taskResult.value : null;

				if(status == null) {
					status = TLRequestCompletion.ERROR_INTERNAL;
				}

				ResourceMeta meta = null;

				// On success the cache metadata uses 15 and 30 minute durations and is keyed by
				// the item key; on failure it stays null.
				if(status == TLRequestCompletion.SUCCESS) {

					// Cache info for the result
					meta = ((TLApiRequestGetSuggestions)request).createCacheInfo(1000 * 60 * 15, 1000 * 60 * 30);
					meta.uri = owner.key;
				}


				TLApiRequestGetSuggestions.Response response = (TLApiRequestGetSuggestions.Response)
					((TLApiRequestGetSuggestions)request).getResponse();


				TLSuggestVideo video = null;

				// A null response yields a null value, an empty list yields the EMPTY marker, and
				// otherwise the first item is used.
				if(response == null) {

					// Leave as null

				} else if(response.mList.size() <= 0) {

					// No suggestion

					video = TLSuggestVideo.EMPTY;

				} else {

					// Have suggestion

					video = (TLSuggestVideo) response.mList.get(0);
				}

				((TLApiRequestGetSuggestions)request).setCacheable(true);

				owner.onRequestCompleted(
					status,
					new Response(meta, video),
					null
				);
			}
		}

	}

}
