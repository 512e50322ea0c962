/*
 * Gives a photo item's photo id as its key for the items builder; any item that isn't a PhotoItem
 * fails the cast with a ClassCastException.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.CommonUtils;

class PhotoIdMapperForCache implements CommonUtils.KeyExtractor {

    final FragmentFlickrPhotosSearch.ItemsBuilder owner;

    PhotoIdMapperForCache(FragmentFlickrPhotosSearch.ItemsBuilder owner) {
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
