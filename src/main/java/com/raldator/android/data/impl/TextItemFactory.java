/*
 * Builds TextItem search items for a data item cache. first, second and flag become the item's
 * clientId, clientSecret and createFile arguments, and the owner's app becomes its context.
 */
package com.raldator.android.data.impl;

class TextItemFactory implements DataItemCache.DataItemFactory {
    final DataProviderImpl owner;
    final String first;
    final String second;
    final boolean flag;

    TextItemFactory(DataProviderImpl owner, String first, String second, boolean flag) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override public FlickrSearchPhotosDataItem create(String key) {
        // Each create call reuses the same three values and varies only the key.
        return new TextItem(this, key, owner.app, first, second, flag);
    }
}
