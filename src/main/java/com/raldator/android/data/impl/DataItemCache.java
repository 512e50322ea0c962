/*
 * Keyed store of data items that creates each item on first request through a caller's factory and
 * calls forceRefresh at most once per key until the key set is cleared; releaseAll cancels and
 * drops every item, and reloadAll refreshes every held item.
 */
package com.raldator.android.data.impl;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLDataItemImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class DataItemCache {
	public interface DataItemFactory {
		public TLDataItemImpl create(String key);
	}

	private HashMap<String, TLDataItemImpl> items = null;	// lazily initialized
	private HashSet<String> loadedKeys = null;	// keys refreshed since the last clear

	public void releaseAll() {
		// The map is detached before cancelling, so a getOrCreate made while items are being
		// cancelled starts a fresh map.
		HashMap<String, TLDataItemImpl> items_ = items;
		if (items_ != null) {
			items = null;
			for (TLDataItemImpl di : items_.values()) {
				di.cancel();
			}
		}
		if (loadedKeys != null) loadedKeys.clear();
	}

	public void reloadAll() {
		if (loadedKeys != null) loadedKeys.clear();
		if (items != null) {
			if (loadedKeys == null)
				loadedKeys = new HashSet<>(items.size());

			final Collection<TLDataItemImpl> dataItems = items.values();
			for (TLDataItemImpl item : dataItems) {
				item.forceRefresh();
				loadedKeys.add(item.key);
			}
		}
	}

	public TLDataItemImpl getOrCreate(String key, DataItemFactory factory) {
		if (items == null) items = new HashMap<String, TLDataItemImpl>();
		if (loadedKeys == null) loadedKeys = new HashSet<>();
		TLDataItemImpl item = items.get(key);
		if (item == null) {
			items.put(key, (item = factory.create(key)));
			// Keys stay in loadedKeys after remove: getOrCreate("a"), then remove("a"), then
			// getOrCreate("a") yields a new item that is not refreshed until reloadAll or
			// releaseAll clears the set.
			if (loadedKeys.add(key))
				item.forceRefresh();
		}
		return item;
	}

	public void remove(String key) {
		if (!CommonUtils.isEmpty(key) && items != null) {
			items.remove(key);
		}
	}
}
