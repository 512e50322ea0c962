/*
 * LruCache subclass that cancels each data item as it leaves the cache, whether it is pushed out
 * by the size limit, removed, replaced by a put or cleared by evictAll.
 */
package com.raldator.android.data.impl;

import android.support.v4.util.LruCache;

import com.raldator.common.root.TLDataItemImpl;

class LruEvictionCache extends LruCache<String, TLDataItemImpl> {
	final LruDataItemCache owner;

	LruEvictionCache(LruDataItemCache owner, int cacheSize) {
		super(cacheSize);
		this.owner = owner;
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, TLDataItemImpl oldValue, TLDataItemImpl newValue) {
		onEvicted(evicted, key, oldValue, newValue);
	}

	protected void onEvicted(boolean evicted, String key, TLDataItemImpl oldValue, TLDataItemImpl newValue) {
		// cancel the item that left the cache
		if (oldValue != null) oldValue.cancel();
	}
}
