/*
 * Reads code and description from the current JSON object into a new ErrorDetails and attaches it
 * to the request of the running execution; missing fields become empty strings, and the method
 * always returns true.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;

/**
 * Parses top level error
 */
class ErrorResponseParser extends Node
{
	final ApiRequest.ApiRequestExecution					responseHolder;

	ErrorResponseParser(final ApiRequest.ApiRequestExecution responseHolder)
	{
		this.responseHolder = responseHolder;
	}

	@Override
	public boolean isSatisfied()
	{
		final ErrorDetails error = new ErrorDetails();
		error.code = getObject().getString("code", "");
		error.description = getObject().getString("description", "");

		this.responseHolder.request.errorDetails = error;
		return true;
	}
}
