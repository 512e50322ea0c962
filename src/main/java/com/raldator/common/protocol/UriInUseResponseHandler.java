package com.raldator.common.protocol;

import com.raldator.common.protocol.ApiRequest.ApiRequestExecution;
import com.raldator.common.root.TLReaderJson.JsonObject;

/**
 * Parser of response for {@link TLApiRequestCheckUriInUse}
 */
class UriInUseResponseHandler implements ApiRequestExecution.ResultHandler
{
	final UriInUseCheckSteps	parent;

	UriInUseResponseHandler(final UriInUseCheckSteps parent)
	{
		this.parent = parent;
	}

	@Override
	public void handle(final JsonObject jsonRoot)
	{
		// The answer depends only on whether the root has an object under checkedUrl; any other shape
		// counts as NOT_FOUND.
		this.parent.request.response = jsonRoot.getObject(this.parent.request.checkedUrl) != null ? TLApiRequestCheckUriInUse.Response.IN_USE
				: TLApiRequestCheckUriInUse.Response.NOT_FOUND;
	}
}
