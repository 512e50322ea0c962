/*
 * Attaches the search parse path to an ApiCall: a photos object handled by SearchPageHandler for
 * the paging counts, and beneath it the photo array, whose unnamed elements go to
 * SearchPhotoHandler.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.JsonBinder;

class SearchRequestBuilder implements FlickrApiRequestBase.RequestCallback {

    final TLFlickrApiRequestPhotosSearch request;

    SearchRequestBuilder(final TLFlickrApiRequestPhotosSearch owner) {
        request = owner;
    }

    @Override
    public void apply(final FlickrApiRequestBase.ApiCall call) {
        final JsonBinder.Node photos = new SearchPageHandler(this);
        photos.addArrayChild("photo", FlickrApiRequestBase.ApiCall.createRootNode())
                .addObjectChild(null, new SearchPhotoHandler(this, request.config));

        call.getRoot()
            .addObjectChild("photos", photos);

    }

}
