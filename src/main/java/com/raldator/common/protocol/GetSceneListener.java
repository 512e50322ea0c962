/*
 * Execution step for a single scene fetch: execute installs a GetSceneResponseHandler, given the
 * request's protocol context and target, as the results handler.
 */
package com.raldator.common.protocol;

class GetSceneListener implements ApiRequest.ExecutionStep {

	final TLApiRequestGetScene request;
	
	GetSceneListener (TLApiRequestGetScene request) {
		this.request = request;
	}

	
	@Override
	public void execute(ApiRequest.ApiRequestExecution execution) {
		execution.setResults(new GetSceneResponseHandler (this, this.request.protocolContext, this.request.target));
	}
}
