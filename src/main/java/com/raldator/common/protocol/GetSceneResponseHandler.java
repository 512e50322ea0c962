/*
 * Scene parser for the single scene request. The parsed scene is wrapped in a
 * TLApiObjectGenericResponse with code SUCCEEDED and stored as the owning request's response,
 * which is reached through the listener.
 */
package com.raldator.common.protocol;

class GetSceneResponseHandler extends SceneBaseParser {
	final GetSceneListener	callback;
	
	
	GetSceneResponseHandler (GetSceneListener callback, ProtocolContext context, TLApiTarget targetApi) {
		super (context, targetApi);
		
		this.callback = callback;
	}

	
	@Override
	protected void handleScene (TLScene scene) {
		this.callback.request.response = new TLApiObjectGenericResponse ();
		((TLApiObjectGenericResponse) this.callback.request.response).mObj = scene;
		((TLApiObjectGenericResponse) this.callback.request.response).mCode = TLApiCodeGetObject.SUCCEEDED;
	}
}
