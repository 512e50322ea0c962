/*
 * Request that updates a scene: the scene's brief uuid fills the endpoint URL, the whole scene is
 * serialized to JSON as the POST body, and SceneUpdateResult stores the returned scene as the
 * response. Both the outgoing body and the reply are written to the debug log.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.common.root.TLWriterJson;

import java.io.UnsupportedEncodingException;

/**
 * The object is to be used to update an existing scene using the API.
 */
public class SceneUpdateRequest extends ResponseApiRequest {

    private TLScene scene;

    public SceneUpdateRequest(ProtocolContext context, TLApiTarget target) {
        super(context, TLApi.SCENE, target, "Update");
    }

    public void setScene(TLScene scene) {
        this.scene = scene;
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        // Print data for debugging.
        try {
            context.debug("TLApiRequestUpdateScene::processResponse: response:");
            LogFormat.logText(context, new String(responseData.getData(), "UTF-8"));
        } catch (UnsupportedEncodingException ignore) {
        }

        // The raw body is logged before parsing, so it is visible even when parsing fails.
        return execute(new SceneUpdateCallback(this));
    }

    @Override
    protected void parseResponse() {
        requestType = TLHttpRequestType.POST;
        // setScene must have been called, since the uuid is read from scene.mBrief.
        UrlBuilder urlBuilder = urlBuilder(scene.mBrief.mUuid);
        addVersion(urlBuilder.params);
        addClientCredentials(urlBuilder.params, false);
        addAuthorization();
        url = urlBuilder.build();
        postData = new TLWriterJson().object(scene).toBytes();

        // Print data for debugging.
        try {
            context.debug("TLApiRequestUpdateScene::prepareRequest: scene:");
            LogFormat.logText(context, new String(postData, "UTF-8"));
        } catch (UnsupportedEncodingException ignore) {
        }

        // contentLength equals the body's byte count; the MIME type declares JSON in UTF-8, the
        // same charset used to log the body.
        contentLength = postData.length;
        postMimeType = "application/json;charset=UTF-8";
    }

}
