/*
 * Base for Flickr API HTTP requests. The constructor ties a request to a config and an API entry.
 * createRequest starts a URL at that entry's endpoint and can add the shared parameters. ApiCall
 * is the JSON binder whose root is a ResponseStatusHandler, and a RequestCallback receives each
 * fresh ApiCall so a request type can attach its own parse nodes beneath that root. The error
 * field is shared state: it is written during parsing and read afterwards.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.http.TLHttpCallCounter;
import com.raldator.common.http.TLHttpRequest;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.root.JsonBinder;
import com.raldator.common.root.TLReaderJson;

import java.util.Map;

public abstract class FlickrApiRequestBase extends TLHttpRequest {

    public final FlickrConfig config;
    public final TLFlickrApi api;

    /**
     * Set only when the response status is not ok, so it stays null on success.
     */
    protected FlickrApiError error;

    public FlickrApiRequestBase(final FlickrConfig config, final TLFlickrApi api, final String name) {
        // Name example: a null name with PHOTOS_SEARCH gives FlickrAPI:PHOTOS_SEARCH, and name x
        // gives FlickrAPI:x PHOTOS_SEARCH.
        super(config.context, "FlickrAPI:" + (name != null ? (name + ' ') : "") + api);
        this.config = config;
        this.api = api;
        this.cookie = this.config.getCookie();
        this.setExtraFlags(TLHttpCallCounter.EMPTY);
    }

    /**
     * When useCommonParams is false, method, api_key and format are not added; both request types
     * shown pass true.
     */
    protected final UrlBuilder createRequest(final boolean useCommonParams) {
        final UrlBuilder result = new UrlBuilder(this.api.mType.mUri);
        if (useCommonParams) {
            addCommonParams(result.params);
        }

        return result;
    }

    protected final void addMethod(final Map<String, String> params) {
        params.put("method", this.api.mMethod);
    }

    protected final void addApiKey(final Map<String, String> params) {
        params.put("api_key", this.config.getApiKey());
    }

    protected final void addFormat(final Map<String, String> params) {
        params.put("format", "json");
        params.put("nojsoncallback", "1");
    }

    protected final void addCommonParams(final Map<String, String> params) {
        addMethod(params);
        addApiKey(params);
        addFormat(params);
    }

    protected static class ApiCall extends JsonBinder {

        public interface ParseCallback {
            void accept(TLReaderJson.JsonObject object);
        }

        final FlickrApiRequestBase request;

        ParseCallback parser;

        public ApiCall(final FlickrApiRequestBase request) {
            super(request.context);

            this.request = request;

            setRoot(new ResponseStatusHandler(this));
        }
    }

    protected interface RequestCallback {
        void apply(ApiCall request);
    }

}
