/*
 * Builds an HTTP DELETE for one channel, addressed by the uuid passed to setChannelUuid, and turns
 * the reply into a Response value. The uuid must be set before the request is built, because
 * parseResponse puts it into the URL. A 200 reply and a not_found error both end as SUCCESS, so a
 * caller tells them apart by response and not by the completion.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class TLApiRequestRemoveChannel extends ResponseApiRequest {

    private String channelUuid;

    public TLApiRequestRemoveChannel(ProtocolContext context,
                                     TLApiTarget apiTarget) {
        super(context, TLApi.CHANNEL, apiTarget, "Delete");
    }

    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    @Override
    protected void parseResponse() {

        requestType = TLHttpRequestType.DELETE;

        UrlBuilder builder = urlBuilder(channelUuid);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();
        url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        TLRequestCompletion completion;

        // Only status 200 counts as success here; every other code, 204 included, takes the error
        // path.
        if (statusCode == HttpURLConnection.HTTP_OK) {

            this.response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;

        } else { // error
            // The not_found check runs after execute, so it sees errorDetails as it stands once
            // the handler has run; when errorDetails is null or holds another code, the handler's
            // completion is returned unchanged and response is not set here.
            completion = execute(new RemoveChannelErrorHandler(this));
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
