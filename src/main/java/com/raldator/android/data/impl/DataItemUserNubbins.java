/*
 * Loads a user's nubbin list page by page, either refreshing it or appending more items to what is
 * already held. startRequest creates UserNubbinsTask from the access token, get options and
 * current data. fetchPages then issues repeated TLApiRequestGetUserNubbins calls on a background
 * thread, chaining each page from the uuid of the last item collected. onPostExecute hands the
 * combined Response and any error details to onRequestCompletedWithError.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetUserNubbins;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemUserNubbins extends UserSpecificDataItem {
	private final String filter;

	public DataItemUserNubbins(String key, TLAApplication application, TLObjectBrief brief, String filter) {
		super(key, 1, application, brief);
		this.filter = filter;
	}

	public static String buildUserNubbinsUrl(TLObjectBrief brief, String userId) {
		return RequestUris.buildObjectUrl(brief, TLApiRequestGetUserNubbins.getUserNubbinsUrl(brief.mTarget, userId));
	}

	@Override
	protected Action createCacheReader() {
		return requestObject(TLApiRequestGetUserNubbins.Response.class, null);
	}
	
	@Override
	protected Action createCacheWriter(boolean ok, Object result) {
		return requestObjectOrCached(ok, null);
	}

	@Override
	protected Action createRequest(String query) {
		throw new IllegalAccessError("Do not call this method!");
	}
	
	@Override
	protected Action startRequest(String query, TLDataItem.GetOptions options) {
		// The current data is passed in so the task can choose between refresh and append.
		UserNubbinsTask task = new UserNubbinsTask(this, query, options, data);
		task.execute(DataProviderImpl.generalExecutor, new Void[0]);
		
		return task;
	}
	
	private static class UserNubbinsTask extends BackgroundTask {
		private DataItemUserNubbins owner;

		private final ProtocolContext session;
		private final TLHttpClient httpService;
		private final String cacheKey;
		private final TLApiTarget target;

		private final String query;
		private final Response cachedResult;
		private final TLDataItem.GetOptions options;

		private Response result;
		private ErrorDetails errorInfo;

		public UserNubbinsTask(DataItemUserNubbins owner, String querystring, TLDataItem.GetOptions options, Response currentCache) {
			this.owner = owner;
			
			// Session, HTTP client, cache key and target are copied from the owner here;
			// afterwards the loop still reads owner.filter.
			this.httpService = owner.application.getEngineHttp();
			this.session = owner.application.getConnector().api;
			this.cacheKey = owner.key;
			this.target = owner.brief.mTarget;
			
			this.query = querystring;
			this.options = options;
			this.cachedResult = Response.castTo(TLApiRequestGetUserNubbins.Response.class, currentCache);
		}
		
		@Override
		protected Object doInBackground(Object[] params) throws InterruptedException {
			return fetchPages((Void[]) params);
		}

		protected TLRequestCompletion fetchPages(Void... voids) throws InterruptedException {
			TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
			int itemCount = 0;
			TLApiRequestGetUserNubbins.Response result = null;
			ResourceMeta continuationCache = null;
			ResourceMeta lastCache = null;

			// Append mode applies only to MORE with a complete, non-empty cached list. It seeds
			// the result with a copy of the cached items and targets 20 new ones; every other case
			// starts with no result.
			if (options != TLDataItem.GetOptions.MORE) {
				// If we're not fetching more, clear the original list
				itemCount = 0;
			} else if (!Response.isComplete(cachedResult)) {
				// clear the original list if it hasn't been loaded yet!
				itemCount = 0;
			} else if (((TLApiRequestGetUserNubbins.Response) cachedResult.payload).mList.isEmpty()) {
				// clear the original list if it is empty!
				itemCount = 0;
			} else {
				// DEFAULT: Fetch more
				itemCount = 20;

				// initialise the result
				result = new TLApiRequestGetUserNubbins.Response();
				result.mList.addAll(((TLApiRequestGetUserNubbins.Response) cachedResult.payload).mList);
				
				// inherit the cache info
				continuationCache = Response.metaOf(cachedResult);
			}
			
			// Without a seeded result, the target is 50 when nothing usable is cached, otherwise
			// the cached list size, so a refresh reloads as many items as were held. Example: 35
			// cached items on a refresh give itemCount 35.
			if (result != null) {
				// we adjusted itemCount above
			} else if (!Response.isComplete(cachedResult)) {
				itemCount = 50;
			} else if (((TLApiRequestGetUserNubbins.Response) cachedResult.payload).mList.isEmpty()) {
				itemCount = 50;
			} else {
				itemCount = ((TLApiRequestGetUserNubbins.Response) cachedResult.payload).mList.size();
			}
			
			// Now fetch from net
			for (;;) {
				TLApiRequestGetUserNubbins request = new TLApiRequestGetUserNubbins(session, target);
				
				request.setUserId(owner.filter);
				request.setAccessToken(query);
				
				// Only the first request carries the inherited cache metadata; clearing it keeps
				// that metadata off the later page requests.
				if (continuationCache != null) {
					request.setCacheInfo(continuationCache);
					continuationCache = null;
				}
				if (result != null) {
					// Each page after the first starts from the uuid of the last item gathered,
					// including items copied from the cache in append mode.
					request.setStart(((TLNubbin) result.mList.get(result.mList.size()-1)).mBrief.mUuid);
				}
				if (itemCount > 0) {
					request.setItemCount(itemCount);
				}
				completion = httpService.execute(request);
				// A failed page stops the loop with its error details. Pages already gathered are
				// dropped, because this.result is only set on success.
				if (completion != TLRequestCompletion.SUCCESS) {
					errorInfo = request.getErrorDetails();
					break;
				}

				// cache the last response
				lastCache = request.createCacheInfoWithOptions(900000, 86400000000L, true);
				
			   	TLApiRequestGetUserNubbins.Response page = (TLApiRequestGetUserNubbins.Response) request.getResponse();
				// The first page becomes the result itself; later pages are appended, and their
				// mHasMore replaces the accumulated flag.
				if (result == null) {
			   		result = page;
			   	} else {
			   		result.mList.addAll(page.mList);
		   			result.mHasMore = page.mHasMore;
			   	}
			   	
		   		// Cancellation after a successful page leaves completion at SUCCESS, so the
		   		// partial list is still stored.
		   		if (isCanceled()) {
		   			break;
		   		}
			   	
			   	// itemCount counts down by each page size. Example: a target of 35 and a first
			   	// page of 20 leave 15, so a second request follows if mHasMore is set; a second
			   	// page of 20 leaves -5 and ends the loop.
			   	itemCount -= page.mList.size();
			   	if (itemCount <= 0 || !result.mHasMore) {
			   		break;
			   	}
			   	
			   	// sleep briefly between requests 
			   	Thread.sleep(100);

			   	if (isCanceled()) {
			   		break;
			   	}
			}			

			// Update the data
			if (completion == TLRequestCompletion.SUCCESS) {
				lastCache.uri = cacheKey;
				this.result = new Response(lastCache, result);
			}
			return completion;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			if (owner != null) {
				TLRequestCompletion completion = result != null? (TLRequestCompletion)result.value : null; 
				// On failure this.result is still null, so the owner gets a null Response along
				// with the failing page's error details.
				completion = (completion == null)? TLRequestCompletion.ERROR_INTERNAL : completion;
				
				owner.onRequestCompletedWithError(completion, this.result, null, this.errorInfo);
			}
		}
	}
}
