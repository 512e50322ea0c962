/*
 * Video parser for GetVideoRequest: handleVideo gets a video parsed by VideoBaseParser and stores
 * it as a generic response with the code SUCCEEDED.
 */
package com.raldator.common.protocol;

class GetVideoResult extends VideoBaseParser {

    final GetVideoCallback callback;

    GetVideoResult(GetVideoCallback callback, ProtocolContext context, TLApiTarget apiScope) {
        super(context, apiScope);
        this.callback = callback;
    }

    @Override
    protected void handleVideo(TLVideo video) {
        callback.request.response = new TLApiObjectGenericResponse();
        ((TLApiObjectGenericResponse) callback.request.response).mObj = video;
        ((TLApiObjectGenericResponse) callback.request.response).mCode = TLApiCodeGetObject.SUCCEEDED;
    }
}
