/*
 * Removes an upload on the server with an HTTP DELETE built from the contentId held by the base
 * class. A 200 reply gives SUCCEEDED and a 404 gives NOT_FOUND, both reported as SUCCESS. Every
 * other status goes to DeleteRequestCallback through execute, and its completion is returned with
 * no response value set here.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * DELETE request for an upload, addressed by the contentId from the base class.
 */
public class TLApiRequestUploadContentTransferDelete extends TLApiContentTransferRequest {

    public TLApiRequestUploadContentTransferDelete(ProtocolContext context,
                                                   TLApiTarget apiTarget) {
        super(context, apiTarget, "Delete");
    }

    @Override
    protected void parseResponse() {

        requestType = TLHttpRequestType.DELETE;

        // contentId is inherited from TLApiContentTransferRequest and has to be set on the request
        // before the URL is built.
        UrlBuilder builder = urlBuilder(contentId);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        TLRequestCompletion completion;

        if (statusCode == HttpURLConnection.HTTP_OK) {
            response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;

        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            response = Response.NOT_FOUND;
            completion = TLRequestCompletion.SUCCESS;

        } else {
            // Unlike the 200 and 404 branches, response stays as it was; only the callback's
            // completion is returned.
            completion = execute(new DeleteRequestCallback(this));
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
