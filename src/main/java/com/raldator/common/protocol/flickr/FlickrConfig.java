package com.raldator.common.protocol.flickr;

import com.raldator.common.root.Logger;

/**
 * What every Flickr request needs: the logger, the cookie sent with each call and the API key.
 */
public class FlickrConfig {

    /**
     * Holds the Logger given to the constructor.
     */
    public final Logger context;
    private final String cookie;
    private final String apiKey;

    /**
     * Stores the three values as given, without any checks.
     */
    public FlickrConfig(final Logger context, final String cookie, final String apiKey) {
        this.context = context;
        this.cookie = cookie;
        this.apiKey = apiKey;
    }

    public String getCookie() {
        return cookie;
    }

    public String getApiKey() {
        return apiKey;
    }
}
