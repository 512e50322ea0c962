/*
 * Fetches details for a single video and hands the outcome to the AbstractDataItem machinery.
 * createDefaultReader builds a VideoDetailsRequest, seeds it with the cache metadata of the
 * current data and runs SuggestVideoTask on the suggest executor. The task's onPostExecute turns
 * the completion into a Response and reports it through onRequestCompleted. Cache reads and writes
 * handle a TLSuggestVideo, with TLSuggestVideo.EMPTY as the fallback value.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLSuggestVideo;
import com.raldator.common.protocol.youtube.VideoDetailsRequest;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemSuggestVideo extends AbstractDataItem {
	private final String query;
	
	public DataItemSuggestVideo(String key, TLAApplication application, String query) {
		super(key, 0, application);
		this.query = query;
	}
	
	public static String buildYoutubeUrl(String query) {
		return RequestUris.buildSuggestItemUrl(query, "youtube.com");
	}

	@Override
	protected Action createCacheReader() {
		return requestObject(TLSuggestVideo.class, TLSuggestVideo.EMPTY);
	}
	
	@Override
	protected Action createCacheWriter(boolean ok, Object result) {
		return requestObjectOrCached(ok, TLSuggestVideo.EMPTY);
	}

	@Override
	protected Action createDefaultReader() {
		VideoDetailsRequest request = new VideoDetailsRequest(TLALogger.getLogger());
		request.setApiKey("YOUR_GOOGLE_API_KEY");
		// The stored query string is sent as the video id, not as a search term.
		request.setVideoId(query);
		request.setCacheInfo(Response.metaOf(data));
		
		SuggestVideoTask task = new SuggestVideoTask(this, application.getEngineHttp(), request);
		task.execute(DataProviderImpl.suggestExecutor, new Void[0]);
		
		return task;
	}
	
	private static class SuggestVideoTask extends TLAAsyncRequest {
		private DataItemSuggestVideo owner;
		
		public SuggestVideoTask(DataItemSuggestVideo owner, TLHttpClient httpEngine, VideoDetailsRequest request) {
			super(httpEngine, request);
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			if (owner != null) {
				// A missing TaskResult or a null value is reported as ERROR_INTERNAL, so the owner
				// always receives a non-null completion.
				TLRequestCompletion completion = result != null? (TLRequestCompletion)result.value : null; 
				TLSuggestVideo video = null;
				ResourceMeta meta = null;
				
				if (completion == null) {
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}
				if (completion == TLRequestCompletion.SUCCESS) {
					// On success the cache info is built with the same two limits as the
					// suggestions and tag view items. expiresAt is then pulled back to updatedAt,
					// so the stored entry is already at its expiry time.
					meta = ((VideoDetailsRequest)request).createCacheInfo(900000, 1800000);
					meta.expiresAt = meta.updatedAt;
					meta.uri = owner.key;
					
					video = ((VideoDetailsRequest)request).getDetails();
					// A successful call without details still stores EMPTY rather than null. On
					// failure both meta and video stay null, yet dump(true) still runs and a
					// Response is still sent.
					if (video == null) {
						video = TLSuggestVideo.EMPTY;
					}
				}
				((VideoDetailsRequest)request).dump(true);
				owner.onRequestCompleted(completion, new Response(meta, video), null);
			}
		}
	}
}
