/*
 * Scene parser for SceneUpdateRequest; each scene passed to handleScene becomes the request's
 * response.
 */
package com.raldator.common.protocol;

class SceneUpdateResult extends SceneBaseParser {

    final SceneUpdateCallback callback;

    SceneUpdateResult(SceneUpdateCallback callback, ProtocolContext context, TLApiTarget apiScope) {
        super(context, apiScope);
        this.callback = callback;
    }

    @Override
    protected void handleScene(TLScene scene) {
        callback.request.response = scene;
    }
}
