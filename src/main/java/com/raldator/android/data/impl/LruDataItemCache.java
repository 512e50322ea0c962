/*
 * Size-bounded cache of data items that creates absent items through a factory and force-refreshes
 * a key only the first time it is seen since the last clearAll; LruEvictionCache cancels items
 * pushed out by the limit.
 */
package com.raldator.android.data.impl;

import android.support.v4.util.LruCache;

import com.raldator.common.root.TLDataItemImpl;

import java.util.HashSet;

public class LruDataItemCache {
	public interface LruItemFactory {
		public TLDataItemImpl create(String key);
	}

	private final LruCache<String, TLDataItemImpl> cache;
	private HashSet<String> keys = null;

	public LruDataItemCache(int cacheSize) {
		cache = new LruEvictionCache(this, cacheSize);
	}

	public void clearAll() {
		cache.evictAll();
		if (keys != null) keys.clear();
	}

	public TLDataItemImpl getOrCreate(String key, LruItemFactory factory) {
		if (keys == null) keys = new HashSet<>();
		TLDataItemImpl item = cache.get(key);
		// With a null factory an absent key returns null and nothing is created; an evicted key
		// that comes back is recreated without forceRefresh because it is still in keys.
		if (item == null && factory != null) {
			cache.put(key, (item = factory.create(key)));
			if (keys.add(key))
				item.forceRefresh();
		}
		return item;
	}
}
