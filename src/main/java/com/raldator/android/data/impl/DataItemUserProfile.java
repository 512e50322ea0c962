/*
 * Loads a user profile for a given user id and set of scopes, and stores it as a TLUser.
 * createRequest fills a UserProfileRequest with the access token, user id, scopes and current
 * cache metadata, then runs UserProfileTask on the general executor. The task's onPostExecute
 * validates the response and reports completion, user and error details through
 * onRequestCompletedWithError. The cache writer falls back to TLUser.EMPTY.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScope;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.protocol.UserProfileRequest;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemUserProfile extends UserSpecificDataItem {
	public final String userId;
	private final TLScope[] scopes;

	public DataItemUserProfile(String key, TLAApplication application, TLObjectBrief brief, String userId, TLScope[] scopes, boolean authed) {
		super(key, authed? 32 : 0, application, true, brief);
		this.userId = userId;
		this.scopes = scopes;
	}

	public static String buildUserProfileUrl(TLObjectBrief brief, String userId, TLScope[] scopes) {
		// Scopes enter the URL as the bitmask from TLScope.toBitmask, while the request itself
		// receives the scope array.
		return RequestUris.buildObjectUrl(brief, UserProfileRequest.buildUrl(brief.mTarget, userId, TLScope.toBitmask(scopes)));
	}

	@Override
	protected Action createRequest(String query) {
		UserProfileRequest request = new UserProfileRequest(application.getConnector().api, brief.mTarget);
		request.setAccessToken(query);
		request.setUserId(this.userId);
		request.setScopes(this.scopes);
		request.setCacheInfo(Response.metaOf(this.data));
		
		UserProfileTask task = new UserProfileTask(this, application.getEngineHttp(), request);
		task.execute(DataProviderImpl.generalExecutor, new Void[0]);
		
		return task;
	}
	
	private static class UserProfileTask extends TLAAsyncRequest {
		private DataItemUserProfile owner;
		
		public UserProfileTask(DataItemUserProfile owner, TLHttpClient httpEngine, UserProfileRequest request) {
			super(httpEngine, request);
			this.owner = owner;
		}
		
		@Override
		protected void onPostExecute(TaskResult result) {
			if (owner != null) {
				TLRequestCompletion completion = result != null? (TLRequestCompletion)result.value : null; 
				ResourceMeta meta = null;
				TLUser user = (TLUser)((UserProfileRequest)request).getResponse();
				
				// A success without a TLUser is logged and downgraded to ERROR_INTERNAL; a null
				// completion meets the same result just below.
				if (completion == TLRequestCompletion.SUCCESS && user == null) {
					TLALogger.error("DataItemUserProfile::TaskGetFromNetwork::onPostExecute: success but no response data");
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}

				if (completion == null) {
					completion = TLRequestCompletion.ERROR_INTERNAL;
				}
				if (completion == TLRequestCompletion.SUCCESS) {
					// Profiles use a first cache limit of 60000, shorter than the 900000 used by
					// the other items in this package, and the request is dumped only on success.
					meta = ((UserProfileRequest)request).createCacheInfo(60000, 86400000);
					meta.uri = owner.key;
					((UserProfileRequest)request).dump(false);
				} else {
					// Failure clears user and meta, so the error details are the only result the
					// owner receives.
					user = null;
					meta = null;
				}
				owner.onRequestCompletedWithError(completion, new Response(meta, user), null, ((UserProfileRequest)request).getErrorDetails());
			}
		}
	}

	@Override
	protected Action createCacheWriter(boolean ok, Object result) {
		// Only the writer is overridden here; it uses TLUser.EMPTY as its fallback when storing.
		return requestObjectOrCached(ok, TLUser.EMPTY);
	}
}
