/*
 * Orders animation items by layer, highest first, then by index, highest first. Layers 2 and 1 put
 * the layer-2 item first; with equal layers, an item with index 5 comes before one with index 3.
 */
package com.raldator.android.fragments;

import java.util.Comparator;

class PhotoItemComparator implements Comparator<FragmentFlickrPhotosSearch.AnimationItem> {

    final FragmentFlickrPhotosSearch.ItemViewsBuilder owner;

    PhotoItemComparator(FragmentFlickrPhotosSearch.ItemViewsBuilder owner) {
        this.owner = owner;
    }

    @Override
    public int compare(FragmentFlickrPhotosSearch.AnimationItem item1, FragmentFlickrPhotosSearch.AnimationItem item2) {
        return compareItems(item1, item2);
    }

    public int compareItems(FragmentFlickrPhotosSearch.AnimationItem item1, FragmentFlickrPhotosSearch.AnimationItem item2) {
        if (item1 == item2) {
            return 0;
        }
        int result = (item2.layer - item1.layer);
        if (result == 0) {
            result = (item2.index - item1.index); // reverse
        }
        return result;
    }
}
