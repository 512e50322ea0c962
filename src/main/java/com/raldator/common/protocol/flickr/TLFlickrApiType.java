/*
 * Names each endpoint kind with its base URI, which UrlBuilder starts from.
 */
package com.raldator.common.protocol.flickr;

public enum TLFlickrApiType {

    REST("https://api.flickr.com/services/rest");

    public final String mUri;

    TLFlickrApiType(final String base) {
        mUri = base;
    }
}
