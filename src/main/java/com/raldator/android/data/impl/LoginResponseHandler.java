/*
 * Finishes a refresh-token request: on success it copies the new tokens and expiry into the
 * owner's account and marks it logged in. On every path it reports a completion code to the owner.
 */
package com.raldator.android.data.impl;

import com.raldator.android.common.protocol.TLAAccountState;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.RefreshTokenRequest;
import com.raldator.common.protocol.TokenRequest;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

class LoginResponseHandler extends TLAAsyncRequest
{
	final DataProviderImpl.RefreshTokenItem owner;


	LoginResponseHandler(DataProviderImpl.RefreshTokenItem owner, TLHttpClient client, RefreshTokenRequest request)
	{
		super(client, request);
		this.owner = owner;
	}


	@Override
	protected void onPostExecute(final TaskResult task)
	{
		// Remains ERROR_INTERNAL only when task is null; otherwise the task's value replaces it.
		TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
		Response response = null;

		if (task == null)
		{

			// no result: report an internal error without a response

		}
		else
		{
			completion = (TLRequestCompletion) task.value;
			if (completion == TLRequestCompletion.SUCCESS)
			{
				// The casts assume request is the RefreshTokenRequest passed to the constructor
				// and that its response is a TokenResponse.
				TokenRequest.TokenResponse tokens = (TokenRequest.TokenResponse) ((RefreshTokenRequest) request).getResponse();

				owner.account.accessToken = tokens.accessToken;
				owner.account.refreshToken = tokens.refreshToken;
				owner.account.expireTime = tokens.expiresAt;

				owner.account.state = TLAAccountState.LOGGED_IN;
			}

			// report the account as the result, under the owner's key as meta.uri

			response = new Response(new ResourceMeta(), owner.account);
			response.meta.uri = owner.key;
		}

		// The response is null only when task was null.
		owner.onRequestCompleted(completion, response, null);
	}
}
