/*
 * Sends a DELETE request for one video under the VIDEO API and reduces the outcome to a completion
 * plus a Response value. setVideoId must be called before parseResponse builds the request URL
 * from it. A 200 status and an error whose code is not_found both count as success, with different
 * Response values.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public class TLApiRequestVideoDelete extends ResponseApiRequest {
    private String videoId;

    public TLApiRequestVideoDelete(ProtocolContext session, TLApiTarget target) {
        super(session, TLApi.VIDEO, target, "Delete");
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    @Override
    protected void parseResponse() {
        requestType = TLHttpRequestType.DELETE;

        UrlBuilder builder = urlBuilder(videoId);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {
        TLRequestCompletion completion;

        // For any other status the completion comes from execute. Unless the error code is
        // not_found, that completion is returned and response is not assigned here.
        if (statusCode == 200) {
            response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;
        } else {
            // no results to bind: only the error object is read
            completion = execute(execution -> { });

            // check not found (treat as success)
            if (errorDetails != null && "not_found".equals(errorDetails.code)) {
                response = Response.NOT_FOUND;
                completion = TLRequestCompletion.SUCCESS;
            }
        }

        return completion;
    }

    /**
     * Both outcomes are accepted.
     */
    public static enum Response implements LogFilter {
        SUCCEEDED, NOT_FOUND;

        @Override
        public boolean accepts(Logger logger) {
            return true;
        }
    }
}
