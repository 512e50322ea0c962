/*
 * Object parser for scene stream items. Each parsed object is appended to mList, and when an item
 * id comes with it, the object's brief uuid is mapped to that id. The response must already be a
 * TLApiRequestGetSceneStreamBase.Response, since it is cast here and never created.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

class SceneStreamItemHandler extends ObjectParser {

	final GetSceneStreamListener	callback;


	SceneStreamItemHandler (GetSceneStreamListener callback, ProtocolContext context, TLApiTarget target) {
		super (context, target);

		this.callback = callback;
	}


	@Override
	protected void handleObject (TLObjectGeneric obj, String itemId) {
		((TLApiRequestGetSceneStreamBase.Response) this.callback.request.response).mList.add (obj);
		if (!CommonUtils.isEmpty (itemId)) {((TLApiRequestGetSceneStreamBase.Response) this.callback.request.response).mMapStreamIds.put (obj.getBrief ().mUuid, itemId);}
	}
}
