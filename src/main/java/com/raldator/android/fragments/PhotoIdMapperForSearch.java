/*
 * Gives a photo item's photo id as its key for the item-views builder; any item that isn't a
 * PhotoItem fails the cast with a ClassCastException.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.CommonUtils;

class PhotoIdMapperForSearch implements CommonUtils.KeyExtractor {

    final FragmentFlickrPhotosSearch.ItemViewsBuilder owner;

    PhotoIdMapperForSearch(FragmentFlickrPhotosSearch.ItemViewsBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Object extract(Object item) {
        return extractId((FragmentFlickrPhotosSearch.PhotoItem) item);
    }

    public String extractId(FragmentFlickrPhotosSearch.PhotoItem item) {
        return item.photo.mId;
    }
}
