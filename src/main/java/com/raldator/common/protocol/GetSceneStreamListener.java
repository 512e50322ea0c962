package com.raldator.common.protocol;

class GetSceneStreamListener implements ApiRequest.ExecutionStep {
	final TLApiRequestGetSceneStreamBase  request;

	GetSceneStreamListener (TLApiRequestGetSceneStreamBase request) {
		this.request = request;
	}

	@Override
	public void configure (ApiRequest.ApiRequestExecution execution) {
		// Items and paging metadata go into the request's Response, which must already exist.
		execution.addItemParser (new SceneStreamItemHandler (this, this.request.protocolContext, this.request.target));
		execution.addObjectParser (new SceneStreamMetaHandler (this));
	}
}
