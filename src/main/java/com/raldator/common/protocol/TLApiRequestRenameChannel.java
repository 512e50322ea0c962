/*
 * Renames a channel with a POST that carries the channel uuid in the URL and a JSON body holding
 * only the new title. Both setters must be called before the request is built. Reply handling
 * turns a 200 and three known error codes into SUCCESS, each with its own Response value, so a
 * rejected title reaches the caller as a result and not as a failed request.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.common.root.TLWriterJson;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class TLApiRequestRenameChannel extends ResponseApiRequest {

    private String channelUuid;
    private String title;

    public TLApiRequestRenameChannel(ProtocolContext context,
                                     TLApiTarget apiTarget) {
        super(context, TLApi.CHANNEL, apiTarget, "Rename");
    }

    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void parseResponse() {

        requestType = TLHttpRequestType.POST;

        UrlBuilder builder = urlBuilder(channelUuid);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();

        // The body is one object with a single title member, e.g. a title of Team gives an object
        // whose title is Team; the uuid travels only in the URL.
        TLWriterJson writer = new TLWriterJson();
        writer.beginObject()
                .name("title").value(title)
                .endObject();

        postData = writer.toBytes();

        // The length is taken from the encoded bytes, not the string, so a title with multi-byte
        // characters still gets a matching Content-Length.
        contentLength = postData.length;
        postMimeType = "application/json;charset=UTF-8";

        this.url = builder.build();
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        TLRequestCompletion completion;

        if (statusCode == HttpURLConnection.HTTP_OK) {

            this.response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;

        } else { // error
            // The handler runs first; the checks below then read errorDetails as it left it and
            // may override its completion.
            completion = execute(new RenameChannelErrorHandler(this));
            // The codes are checked only when errorDetails is non-null; any other code keeps the
            // completion from execute and leaves response unset by this method.
            if (errorDetails != null) {
                if ("duplicate_channel_title".equals(errorDetails.code)) {
                    this.response = Response.DUPLICATE_TITLE;
                    completion = TLRequestCompletion.SUCCESS;

                } else if ("invalid_channel_title".equals(errorDetails.code)) {
                    this.response = Response.INVALID_TITLE;
                    completion = TLRequestCompletion.SUCCESS;

                } else if ("too_fast".equals(errorDetails.code)) {
                    this.response = Response.TOO_FAST;
                    completion = TLRequestCompletion.SUCCESS;
                }
            }
        }

        return completion;
    }

    public enum Response implements LogFilter {
        SUCCEEDED,
        DUPLICATE_TITLE,
        INVALID_TITLE,
        TOO_FAST;

        @Override
        public boolean accepts(Logger logger) {
            boolean state = true;
            return state;
        }

    }
}
