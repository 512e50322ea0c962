/*
 * A Flickr photo search data item that removes its key from the owner's flickrSearchRequests when
 * onIdle runs.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;

class TextItem extends FlickrSearchPhotosDataItem {
    final TextItemFactory factory;

    TextItem(TextItemFactory factory, String key, TLAApplication context, String clientId, String clientSecret, boolean createFile) {
        super(key, context, clientId, clientSecret, createFile);
        this.factory = factory;
    }

    @Override protected void onIdle() {
        // The owner is reached through the factory that built this item.
        factory.owner.flickrSearchRequests.remove(key);
    }
}
