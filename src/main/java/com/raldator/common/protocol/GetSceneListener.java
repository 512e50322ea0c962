package com.raldator.common.protocol;

class GetSceneListener implements ApiRequest.ExecutionStep {

	final TLApiRequestGetScene request;
	
	GetSceneListener (TLApiRequestGetScene request) {
		this.request = request;
	}

	
	@Override
	public void configure (ApiRequest.ApiRequestExecution execution) {
		execution.addObjectParser (new GetSceneResponseHandler (this, this.request.protocolContext, this.request.target));
	}
}
