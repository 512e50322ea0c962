/*
 * Reads the metadata of a scene stream result into the request's response, which must already be a
 * TLApiRequestGetSceneStreamBase.Response. The "more" flag goes into mHasMore, and the value found
 * under the request's resultKey becomes the estimated total.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLReaderJson;

class SceneStreamMetaHandler implements ApiRequest.ApiRequestExecution.ResultHandler {

	final GetSceneStreamListener	callback;

	
	SceneStreamMetaHandler (GetSceneStreamListener callback) {
		this.callback = callback;
	}
	
	
	@Override
	public void handle(TLReaderJson.JsonObject node) {
		((TLApiRequestGetSceneStreamBase.Response) this.callback.request.response).mHasMore = node.getBoolean ("more");
		// the total count is only read when a key for it is set
		if(!CommonUtils.isEmpty(this.callback.request.resultKey)) {
			((TLApiRequestGetSceneStreamBase.Response) this.callback.request.response).mEstimatedTotalCnt = node.getInt (this.callback.request.resultKey);
		}
	}
}
