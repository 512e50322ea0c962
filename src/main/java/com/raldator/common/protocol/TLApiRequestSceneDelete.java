/*
 * Deletes one scene with an HTTP DELETE whose URL ends in the uuid from setSceneUuid, which must
 * be called before the request is built. A 200 reply gives SUCCEEDED. Any other status goes to
 * SceneDeleteErrorHandler, and an error code of not_found is then reported as SUCCESS with
 * NOT_FOUND, so a scene that is already gone does not fail the call.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class TLApiRequestSceneDelete extends ResponseApiRequest {

    private String sceneUuid;

    public TLApiRequestSceneDelete(ProtocolContext context,
                                   TLApiTarget apiTarget) {
        super(context, TLApi.SCENE, apiTarget, "Delete");
    }

    public void setSceneUuid(String sceneUuid) {
        this.sceneUuid = sceneUuid;
    }

    @Override
    protected void parseResponse() {

        requestType = TLHttpRequestType.DELETE;

        UrlBuilder builder = urlBuilder(sceneUuid);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        TLRequestCompletion completion;

        // Status 200 is the only success code checked; other 2xx codes go through the error
        // handler.
        if (statusCode == HttpURLConnection.HTTP_OK) {

            this.response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;

        } else { // error
            completion = execute(new SceneDeleteErrorHandler(this));
            // Read after execute, so the code is whatever errorDetails holds once the handler has
            // run; with null errorDetails the handler's completion stands.
            if ((errorDetails != null) && "not_found".equals(errorDetails.code)) {
                this.response = Response.NOT_FOUND;
                completion = TLRequestCompletion.SUCCESS;
            }
        }

        return completion;
    }

    public enum Response implements LogFilter {
        SUCCEEDED,
        NOT_FOUND;

        @Override
        public boolean accepts(Logger logger) {
            boolean state = true;
            return state;
        }
    }
}
