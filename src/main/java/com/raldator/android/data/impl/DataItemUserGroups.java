/*
 * Loads the group list for a given user id and caches it as a TLApiRequestGetUserGroups.Response.
 * startRequest is overridden to create the request with user id, access token and the current
 * cache metadata, then runs UserGroupsTask on the general executor. When the task finishes,
 * onPostExecute validates the response, builds cache info only on success and passes completion,
 * data and error details to onRequestCompletedWithError.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiRequestGetUserGroups;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemUserGroups extends UserSpecificDataItem {
	private final String userId;

	public DataItemUserGroups(String key, TLAApplication application, TLObjectBrief brief, String userId) {
		super(key, 1, application, brief);
		this.userId = userId;
	}

	public static String buildUserGroupsUrl(TLObjectBrief brief, String userId) {
		return RequestUris.buildObjectUrl(brief, TLApiRequestGetUserGroups.getUserGroupsUrl(brief.mTarget, userId));
	}

	@Override
	protected Action createCacheReader() {
		// No empty instance exists for this response type, so the reader and the writer both use
		// null as the fallback.
		return requestObject(TLApiRequestGetUserGroups.Response.class, null);
	}
	
	@Override
	protected Action createCacheWriter(boolean ok, Object result) {
		return requestObjectOrCached(ok, null);
	}

	@Override
	protected Action createRequest(String query) {
		// Not reachable in normal use: startRequest replaces the request-building path, and this
		// method throws IllegalAccessError if it is called anyway.
		throw new IllegalAccessError("Do not call this method!");
	}
	
	@Override
	protected Action startRequest(String query, TLDataItem.GetOptions options) {
		TLApiRequestGetUserGroups request = new TLApiRequestGetUserGroups(application.getConnector().api, brief.mTarget);
		request.setUserId(this.userId);
		request.setAccessToken(query);
		// The current cache metadata rides along with the request, as in the channels and profile
		// items.
		request.setCacheInfo(Response.metaOf(data));
		
		UserGroupsTask task = new UserGroupsTask(this, application.getEngineHttp(), request);
		task.execute(DataProviderImpl.generalExecutor, new Void[0]);
		
		return task;
	}
	
	private static class UserGroupsTask extends TLAAsyncRequest {
		private DataItemUserGroups owner;
		
		public UserGroupsTask(DataItemUserGroups owner, TLHttpClient httpEngine, TLApiRequestGetUserGroups request) {
			super(httpEngine, request);
			this.owner = owner;
		}
		
		@Override
		protected void onPostExecute(TaskResult result) {
			if (owner != null) {
				TLRequestCompletion completion = result != null? (TLRequestCompletion)result.value : null; 
				ResourceMeta meta = null;
				TLApiRequestGetUserGroups.Response user = (TLApiRequestGetUserGroups.Response)((TLApiRequestGetUserGroups)request).getResponse();
				
				// Guards against a success that produced no parsed groups; the completion is
				// logged and downgraded, and a null completion also becomes ERROR_INTERNAL.
				if (completion == TLRequestCompletion.SUCCESS && user == null) {
					TLALogger.error("DataItemUserGroups::TaskGetFromNetwork::onPostExecute: success but no response data");
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}
				if (completion == null) {
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}
				if (completion == TLRequestCompletion.SUCCESS) {
					// Uses the same cache limits as the channels item, 900000 and 86400000, and
					// stamps the entry with the owner's key.
					meta = ((TLApiRequestGetUserGroups)request).createCacheInfo(900000, 86400000);
					meta.uri = owner.key;
				} else {
					// Failure clears the data and meta so no partial group list reaches the owner.
					user = null;
					meta = null;
				}
				owner.onRequestCompletedWithError(completion, new Response(meta, user), null, ((TLApiRequestGetUserGroups)request).getErrorDetails());
			}
		}
	}
}
