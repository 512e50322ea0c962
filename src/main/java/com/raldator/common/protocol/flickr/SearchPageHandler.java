/*
 * Binder node for the photos object of a search response. It copies page, perpage, pages and total
 * into the owning request's Response, which must already be the search Response type for the casts
 * to succeed.
 */
package com.raldator.common.protocol.flickr;

import com.raldator.common.root.JsonBinder;

class SearchPageHandler extends JsonBinder.Node {

    final SearchRequestBuilder builder;

    SearchPageHandler(final SearchRequestBuilder owner) {
        builder = owner;
    }

    @Override
    public boolean isSatisfied() {
        ((TLFlickrApiRequestPhotosSearch.Response)builder.request.response).mPageIndex = getObject().getInt("page");
        ((TLFlickrApiRequestPhotosSearch.Response)builder.request.response).mPageSize = getObject().getInt("perpage");
        ((TLFlickrApiRequestPhotosSearch.Response)builder.request.response).mPageCount = getObject().getInt("pages");
        ((TLFlickrApiRequestPhotosSearch.Response)builder.request.response).mTotalCount = getObject().getInt("total");
        return false;
    }

}
