/*
 * Fetches a scene's item stream page by page on a background executor and hands the merged result
 * back to the owning data item. Subclasses supply the page size and a RequestFactory that builds
 * each page request. startRequest snapshots the current cached data into a FetchTask, whose loop
 * issues requests until it has enough items, reaches the end or is canceled. Its onPostExecute
 * then reports status, result and error to this object.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public abstract class SceneStreamRequest
	extends UserSpecificDataItem
{
	/**
	 * Builds a fresh request for every page, so the fetch loop can set start id and count on each
	 * one.
	 */
	protected interface RequestFactory
	{
		public TLApiRequestGetSceneStreamBase createRequest(ProtocolContext context, TLApiTarget target);
	}

	private static class FetchTask
		extends BackgroundTask<Void, Void, TLRequestCompletion>
	{
		private SceneStreamRequest owner;

		private final TLHttpClient httpClient;

		private final ProtocolContext session;

		private final String sceneUuid;

		private final TLApiTarget target;

		private final int limit;

		private final RequestFactory requestFactory;

		private final String sceneId;

		private final Response cache;

		private final TLDataItem.GetOptions options;

		private Response result;

		private ErrorDetails lastError;


		public FetchTask(
			SceneStreamRequest owner,
			String sceneId,
			TLDataItem.GetOptions options,
			Response cache
		)
		{
			// Everything needed is copied from the owner here, so the background loop does not
			// read the owner's fields.
			this.owner = owner;

			httpClient = owner.application.getEngineHttp();
			session = owner.application.getConnector().api;
			sceneUuid = owner.key;
			target = owner.brief.mTarget;
			limit = owner.pageSize;
			requestFactory = owner.factory;
			this.sceneId = sceneId;
			this.options = options;
			this.cache = Response.castTo(TLApiRequestGetSceneStreamBase.Response.class, cache);
		}


		@Override
		protected TLRequestCompletion doInBackground(Void... params)
			throws InterruptedException
		{
			TLRequestCompletion status = TLRequestCompletion.ERROR_INTERNAL;

			TLApiRequestGetSceneStreamBase.Response response;
			ResourceMeta meta;
			ResourceMeta resultMeta = null;

			response = null;
			meta = null;

			int maxItems = 0;

			// A MORE request with a complete, non-empty cache starts from a copy of the cached
			// list and id map. It reuses the cache metadata and asks for 20 items after the last
			// cached one.
			if(options == TLDataItem.GetOptions.MORE) {
				// Serve with cached data if available
				if(limit > 0) {

					if(Response.isComplete(cache)) {

						if(!((TLApiRequestGetSceneStreamBase.Response) cache.payload).mList.isEmpty()) {

							response = new TLApiRequestGetSceneStreamBase.Response();
							response.mList.addAll(((TLApiRequestGetSceneStreamBase.Response) cache.payload).mList);
							response.mMapStreamIds.putAll(((TLApiRequestGetSceneStreamBase.Response) cache.payload).mMapStreamIds);

							meta = Response.metaOf(cache);

							maxItems = 20;
						}
					}
				}
			}

			if(response != null) {

				// Incremental fetch keeps the page size set above

			} else if(limit > 0) {

				// Otherwise the target is the page size, or the size of a complete cached list, so
				// a refresh re-fetches as many items as are already cached: 73 cached with page
				// size 50 gives 73.
				maxItems = limit;

				if(Response.isComplete(cache)) {

					if(!((TLApiRequestGetSceneStreamBase.Response) cache.payload).mList.isEmpty()) {

						maxItems = ((TLApiRequestGetSceneStreamBase.Response) cache.payload).mList.size();
					}

				}
			}


			while(true) {

				TLApiRequestGetSceneStreamBase request = requestFactory.createRequest(session, target);

				request.setAccessToken(sceneId);


				// Cache metadata goes only on the first request and is then cleared.
				if(meta != null) {
					request.setCacheInfo(meta);
					meta = null;
				}


				// Continues from the stream id mapped to the last item's uuid, or from the uuid
				// itself when no id is mapped.
				if(response != null) {

					// Incremental request, re-set start id

					TLObjectBrief lastListItem = ((TLObjectGeneric) response.mList.get(response.mList.size() - 1)).getBrief();

					String startId = (String) response.mMapStreamIds.get(lastListItem.mUuid);

					if(CommonUtils.isEmpty(startId)) {
						startId = lastListItem.mUuid;
					}

					request.setStartId(startId);
				}


				if(maxItems > 0) {
					// Request a specific amount
					request.setItemCount(maxItems);
				}


				// On failure the loop stops with status not SUCCESS, so result stays null and
				// pages fetched earlier are dropped.
				status = httpClient.execute(request);

				if(status != TLRequestCompletion.SUCCESS) {

					lastError = request.getErrorDetails();
					break;
				}

				// Cache info for the result
				resultMeta = request.createCacheInfo(1000 * 60 * 15, 1000 * 60 * 60 * 24);


				TLApiRequestGetSceneStreamBase.Response current = (TLApiRequestGetSceneStreamBase.Response) request.getResponse();

				// The first page becomes the result; later pages are appended, and their hasMore
				// flag and estimated total replace the earlier values.
				if(response == null) {
					// Replace if empty
					response = current;
				} else {
					// Append
					response.mList.addAll(current.mList);
					response.mMapStreamIds.putAll(current.mMapStreamIds);

					response.mHasMore = current.mHasMore;
					response.mEstimatedTotalCnt = current.mEstimatedTotalCnt;
				}


				if(isCanceled()) {
					break;
				}


				// Stops once a single page covers the remaining count. With a target of 73 and
				// pages of 50 then 23, the first page leaves 23 and the second page ends the loop.
				if(maxItems <= current.mList.size()) {
					// Already in sync
					break;
				}

				// Ensure we haven't reached the end
				if(!response.mHasMore) {

					break;
				}


				maxItems -= current.mList.size();

				// Short pause between pages; an interrupt ends the task with InterruptedException.
				Thread.sleep(100);

				if(isCanceled()) {
					break;
				}
			}


			// A canceled run whose requests all succeeded still yields a result, tagged with the
			// scene key as its uri.
			if(status == TLRequestCompletion.SUCCESS) {

				resultMeta.uri = sceneUuid;

				result = new Response(resultMeta, response);
			}

			return status;
		}


		@Override
		protected void onPostExecute(TaskResult taskResult)
		{
			// A missing task result is reported as an internal error; result is null unless every
			// request succeeded.
			if(owner != null) {

				TLRequestCompletion status = taskResult != null ? (TLRequestCompletion) taskResult.value : null;

				if(status == null) {
					status = TLRequestCompletion.ERROR_INTERNAL;
				}

				owner.onRequestCompletedWithError(
					status,
					result,
					null,
					lastError
				);
			}
		}
	}

	private final int pageSize;

	private final RequestFactory factory;


	/**
	 * Constructor.
	 *
	 * @param uuid Scene uuid.
	 * @param app Application reference.
	 * @param brief Brief of required scene.
	 * @param pageSize Page size for page requests.
	 * @param factory Factory for request object to use.
	 */
	public SceneStreamRequest(String uuid, TLAApplication app, TLObjectBrief brief, int pageSize, RequestFactory factory)
	{
		super(uuid, 1, app, brief);

		this.pageSize = pageSize;
		this.factory = factory;
	}


	@Override
	protected Action createCacheReader()
	{
		return requestObject(TLApiRequestGetSceneStreamBase.Response.class, null);
	}


	@Override
	protected Action createCacheWriter(boolean didRequest, Object cache)
	{
		return requestObjectOrCached(didRequest, null);
	}


	@Override
	protected Action createRequest(String filter)
	{
		// Fetching goes through startRequest and FetchTask instead; calling this throws.
		throw new IllegalAccessError("Do not call this method!");
	}


	@Override
	protected Action startRequest(String streamId, TLDataItem.GetOptions options)
	{
		// The current data is passed as the cache, and streamId becomes each request's access
		// token.
		FetchTask task = new FetchTask(
			this,
			streamId,
			options,
			data
		);

		task.execute(DataProviderImpl.generalExecutor);

		return task;
	}

}
