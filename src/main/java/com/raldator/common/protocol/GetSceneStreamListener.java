/*
 * Execution step for scene streams. It registers a SceneStreamItemHandler through addResultItem
 * and a SceneStreamMetaHandler through setResultHandler, and both write into the request's
 * response.
 */
package com.raldator.common.protocol;

class GetSceneStreamListener implements ApiRequest.ExecutionStep {
	final TLApiRequestGetSceneStreamBase  request;

	GetSceneStreamListener (TLApiRequestGetSceneStreamBase request) {
		this.request = request;
	}

	@Override
	public void execute(ApiRequest.ApiRequestExecution execution) {
		execution.addResultItem(new SceneStreamItemHandler (this, this.request.protocolContext, this.request.target));
		execution.setResultHandler(new SceneStreamMetaHandler (this));
	}
}
