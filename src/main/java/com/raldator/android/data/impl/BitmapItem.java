/*
 * Wraps a bitmap as a palette data item; when onIdle runs, it removes that bitmap from the owner's
 * bitmap cache.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;

class BitmapItem extends PaletteDataItem {
    final DataProviderImpl owner;

    BitmapItem(DataProviderImpl owner, Bitmap bitmap, BitmapCache cache) {
        super(bitmap, cache);
        this.owner = owner;
    }

    @Override protected void onIdle() {
        // The owner's cache may be null, and then nothing is removed.
        if (owner.bitmapCache != null) {
            owner.bitmapCache.remove(bitmap);
        }
    }
}
