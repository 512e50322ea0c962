/*
 * Lists the Flickr API calls in use, each pairing its endpoint type with the name sent as the
 * method parameter.
 */
package com.raldator.common.protocol.flickr;

public enum TLFlickrApi {

    PHOTOS_LICENSES_GETINFO(TLFlickrApiType.REST,  "flickr.photos.licenses.getInfo"),
    PHOTOS_SEARCH(         TLFlickrApiType.REST,  "flickr.photos.search");

    public final TLFlickrApiType mType;
    public final String          mMethod;

    TLFlickrApi(final TLFlickrApiType type, final String methodID) {
        mType = type;
        mMethod = methodID;
    }
}
