/*
 * Execution step for the channel status query: execute installs a GetObjectChannelStatusResponse
 * as the results-array handler, and that handler writes the outcome back to the stored request.
 */
package com.raldator.common.protocol;

class GetObjectChannelStatusListener implements ApiRequest.ExecutionStep {
	final TLApiRequestGetObjectChannelStatus  request;

	GetObjectChannelStatusListener (TLApiRequestGetObjectChannelStatus request) {
		this.request = request;
	}

	@Override
	public void execute(ApiRequest.ApiRequestExecution execution) {
		execution.setResultsArray(new GetObjectChannelStatusResponse (this));
	}
}
