/*
 * Data item holding the member list of one group as seen by one user. startRequest sends a
 * get-group-members API call on DataProviderImpl.generalExecutor, and GroupMembersTask turns its
 * outcome into a Response passed to onRequestCompletedWithError together with the error details.
 * The cache reader and writer go through the AbstractDataItem helpers. createRequest throws, so
 * network fetches for this item go through startRequest.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiRequestGetGroupMembers;
import com.raldator.common.protocol.TLApiRequestGetUserGroups;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public class DataItemGroupMembers extends UserSpecificDataItem {
	private final String groupId;

	public DataItemGroupMembers(String key, TLAApplication app, TLObjectBrief user, String groupId) {
		super(key, 1, app, user);
		this.groupId = groupId;
	}

	public static String buildKey(TLObjectBrief user, String groupId) {
		return RequestUris.buildObjectUrl(user, TLApiRequestGetGroupMembers.getGroupMembersUrl(user.mTarget, groupId));
	}

	@Override
	protected Action createCacheReader() {
		// The cache reader deserializes with the group-members response type.
		return requestObject(TLApiRequestGetGroupMembers.Response.class, null);
	}

	@Override
	protected Action createCacheWriter(boolean requestStatus, Object payloadParam) {
		// payloadParam is ignored; null is passed as the payload compared against the current
		// data.
		return requestObjectOrCached(requestStatus, null);
	}

	@Override
	protected Action createRequest(String requestKey) {
		throw new IllegalAccessError("Do not call this method!");
	}

	@Override
	protected Action startRequest(String key, TLDataItem.GetOptions options) {
		TLApiRequestGetGroupMembers req = new TLApiRequestGetGroupMembers(application.getConnector().api, brief.mTarget);
		req.setGroupId(groupId);
		// The key argument is used as the access token, and the current data's meta is sent as
		// cache info.
		req.setAccessToken(key);
		req.setCacheInfo(Response.metaOf(data));
		GroupMembersTask task = new GroupMembersTask(this, application.getEngineHttp(), req);
		task.execute(DataProviderImpl.generalExecutor);
		return task;
	}

	private static class GroupMembersTask extends TLAAsyncRequest {

		private DataItemGroupMembers owner;

		public GroupMembersTask(DataItemGroupMembers owner, TLHttpClient httpClient, TLApiRequestGetGroupMembers request) {
			super(httpClient, request);
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(TaskResult taskResult) {
			if (owner == null) return;

			TLRequestCompletion completion = taskResult != null ? (TLRequestCompletion)taskResult.value : null;
			if (completion == null) completion = TLRequestCompletion.ERROR_INTERNAL;

			TLApiRequestGetGroupMembers.Response response = (TLApiRequestGetGroupMembers.Response)((TLApiRequestGetGroupMembers)request).getResponse();
			// A success with no parsed response is downgraded to ERROR_INTERNAL, so this method
			// never passes a successful Response without a payload.
			if (completion == TLRequestCompletion.SUCCESS  &&  response == null) {
				TLALogger.error("DataItemUserGroups::DataItemGroupMembers::onPostExecute: success but no response data");
				completion = TLRequestCompletion.ERROR_INTERNAL;
			}

			ResourceMeta info = null;
			if (completion == TLRequestCompletion.SUCCESS) {
				// Passes 15 minutes and 24 hours in milliseconds (900000 and 86400000) to build
				// the cache metadata, whose uri is then set to the item key.
				info = ((TLApiRequestGetGroupMembers)request).createCacheInfo(15 * 60 * 1000, 24 * 60 * 60 * 1000);
				info.uri = owner.key;
			} else {
				// On any failure both meta and payload reach the owner as null.
				response = null;
			}

			owner.onRequestCompletedWithError(completion, new Response(info, response), null, ((TLApiRequestGetGroupMembers)request).getErrorDetails());
		}
	}
}
