/*
 * Execution step for TLApiRequestCheckUriInUse. Its results node always accepts, and the answer is
 * decided by a UriInUseResponseHandler, set as the result handler, which sees the whole JSON root.
 */
package com.raldator.common.protocol;

import com.raldator.common.protocol.ApiRequest.ApiRequestExecution;
import com.raldator.common.protocol.ApiRequest.ExecutionStep;

/**
 * Steps for parsing response of {@link TLApiRequestCheckUriInUse}
 */
class UriInUseCheckSteps implements ExecutionStep
{
	final TLApiRequestCheckUriInUse	request;

	UriInUseCheckSteps(final TLApiRequestCheckUriInUse request)
	{
		this.request = request;
	}

	@Override
	public void execute(final ApiRequestExecution execution)
	{
		execution.setResults(new AlwaysTrueStep(this));
		execution.setResultHandler(new UriInUseResponseHandler(this));
	}
}
