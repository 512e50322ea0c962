/*
 * Appends each parsed photo to the search request's Response list, which processResponse creates
 * before parsing starts.
 */
package com.raldator.common.protocol.flickr;

class SearchPhotoHandler extends PhotoParser {

    final SearchRequestBuilder builder;

    SearchPhotoHandler(final SearchRequestBuilder owner, final FlickrConfig session) {
        super(session);

        builder = owner;
    }

    @Override
    protected void handlePhoto(final TLFlickrPhoto value) {
        ((TLFlickrApiRequestPhotosSearch.Response)builder.request.response).mList.add(value);
    }
}
