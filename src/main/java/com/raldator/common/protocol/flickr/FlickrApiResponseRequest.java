/*
 * Adds a parsed response object to the Flickr request base, plus a fixed pipeline for reading it.
 * execute checks the JSON content type, builds an ApiCall, lets the callback attach parse nodes,
 * and parses the body. checkResponse then grades the outcome. Subclasses assign response before
 * calling execute, because the attached handlers cast it and fill it during parsing.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.LogFilter;
import com.raldator.common.root.TLRequestCompletion;

import java.io.UnsupportedEncodingException;

public abstract class FlickrApiResponseRequest extends FlickrApiRequestBase {

    /**
     * Null until a subclass creates it; getResponse returns it as filled, and it is not cleared
     * when the check fails.
     */
    protected LogFilter response;

    public FlickrApiResponseRequest(final FlickrConfig config, final TLFlickrApi api, final String name) {
        super(config, api, name);
    }

    public final LogFilter getResponse() {
        return this.response;
    }

    /**
     * Order matters: an API error outranks everything else, so a failed status reports ERROR_API
     * even though no items were parsed. A missing or invalid response reports ERROR_PARSE.
     */
    protected final TLRequestCompletion checkResponse() {
        TLRequestCompletion result;

        if (this.error != null) {
            context.debug("TLFlickrApiRequestWithResponseBase::checkResponse[" + this.name + "] - API failed: " + this.error);
            result = TLRequestCompletion.ERROR_API;
        } else if (this.response == null) {
            context.debug("TLFlickrApiRequestWithResponseBase::checkResponse[" + this.name + "] - no response object created");
            result = TLRequestCompletion.ERROR_PARSE;
        } else if (!this.response.accepts(this.context)) {
            context.debug("TLFlickrApiRequestWithResponseBase::checkResponse[" + this.name + "] - invalid data");
            result = TLRequestCompletion.ERROR_PARSE;
        } else {
            result = TLRequestCompletion.SUCCESS;
        }

        return result;
    }

    protected final TLRequestCompletion execute(final FlickrApiRequestBase.RequestCallback callback) throws UnsupportedEncodingException {
        TLRequestCompletion result;

        // The do-while(false) lets each failed step break out with its result already set.
        do {
            // A non-JSON content type is reported as ERROR_API without the body being parsed.
            if (!validateContentType("application/json")) {
                result = TLRequestCompletion.ERROR_API;
                break;
            }

            final ApiCall request = new FlickrApiRequestBase.ApiCall(this);
            callback.apply(request);
            request.parse(responseData.asString());

            result = checkResponse();
            if (result != TLRequestCompletion.SUCCESS) {
                break;
            }

            result = TLRequestCompletion.SUCCESS;
        } while (false);
        return result;
    }



}
