/*
 * Sends a whole tag to the server as a POST, with the tag's brief uuid in the URL and the tag's
 * own JSON as the body. setTag must be called before the request is built. The body is also
 * decoded and logged for tracing. Both a bare 404 status and a not_found error code end as SUCCESS
 * with NOT_FOUND, so an update to a missing tag is a result, not a failure.
 */
package com.raldator.common.protocol;

import com.raldator.common.http.TLHttpRequestType;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.LogFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.common.root.TLWriterJson;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class TLApiRequestTagUpdate extends ResponseApiRequest {

    private TLTag tag;

    public TLApiRequestTagUpdate(ProtocolContext context,
                                 TLApiTarget apiTarget) {
        super(context, TLApi.TAG, apiTarget, "Update");
    }

    public void setTag(TLTag tag) {
        this.tag = tag;
    }

    @Override
    protected void parseResponse() {

        requestType = TLHttpRequestType.POST;

        // The URL comes from tag.mBrief.mUuid, so a null tag fails here with a
        // NullPointerException before anything is sent.
        UrlBuilder builder = urlBuilder(tag.mBrief.mUuid);
        addVersion(builder.params);
        addClientCredentials(builder.params, false);
        addAuthorization();

        this.url = builder.build();
        // The body is everything TLWriterJson.object writes for the tag, not just changed fields.
        this.postData = new TLWriterJson().object(tag).toBytes();

        try {
            context.info("TLApiRequestTagUpdate::prepareRequest: tag:");
            // The bytes are decoded into a separate String only for the log; postData itself is
            // sent unchanged.
            LogFormat.logText(context, new String(postData, "UTF-8"));
        } catch (UnsupportedEncodingException error) {
            // logging only; the request goes on without it
        }

        // Content length is the byte count of the body, which is what the server reads, not the
        // character count.
        contentLength = postData.length;
        postMimeType = "application/json;charset=UTF-8";
    }

    @Override
    protected TLRequestCompletion processResponse() throws UnsupportedEncodingException {

        TLRequestCompletion completion;

        if (statusCode == HttpURLConnection.HTTP_OK) {

            this.response = Response.SUCCEEDED;
            completion = TLRequestCompletion.SUCCESS;

        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {

            this.response = Response.NOT_FOUND;
            completion = TLRequestCompletion.SUCCESS;

        } else { // error

            completion = execute(new TagUpdateCallback(this));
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
