/*
 * Keeps complete Responses in memory by URI, with a byte budget and least-recently-used eviction.
 * Callers store with put and read with get; an expired entry found by get is removed and reported
 * as a miss. Each CacheEntry counts its payload size toward the budget. When the Engine trims, it
 * first drops expired entries and only then evicts the oldest entries if the cache is still over
 * budget.
 */
package com.raldator.android.data.cache.memory;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResponseStore;

import java.util.Locale;
import java.util.Map;

// In-memory cache of Responses
public class MemoryCacheImpl implements ResponseStore {


    private final Engine engine;


    // Construction -----------------------------------------------------------

    public MemoryCacheImpl(int sizeMb) {
        // The budget is in bytes and is at least one megabyte, so a sizeMb of 0 or less gives
        // 1048576.
        this.engine = new Engine(Math.max(sizeMb, 1) * 1024 * 1024);
    }


    @Override
    public Response get(String uri) {
        Response response = null;
        if (TextUtils.isEmpty(uri)) {
            TLALogger.debug("MemoryCacheImpl::get: no URI");

        } else {
            // The check for expiry and the removal run under the engine lock, so no other locked
            // call can run between them.
            synchronized (this.engine) {
                CacheEntry cacheEntry = this.engine.get(uri);
                if (cacheEntry == null) {
                    // cache miss

                } else if (cacheEntry.isExpired()) {
                    TLALogger.debug("MemoryCacheImpl::get: expired uri[" + uri + "]");
                    this.engine.remove(uri);

                } else {
                    // cache hit
                    response = cacheEntry.resource;
                }
            }
        }
        return response;
    }

    @Override
    public void put(Response response) {
        if (!Response.isValid(response)) {
            TLALogger.debug("MemoryCacheImpl::put: no URI " + response);

        // don't cache incomplete responses
        } else if (!Response.isComplete(response)) {
            this.engine.remove(response.meta.uri);

        } else {
            this.engine.put(response.meta.uri, new CacheEntry(response));
        }
    }

    public void clear() {
        this.engine.evictAll();
    }


    // CacheEntry -------------------------------------------------------------

    private static class CacheEntry {

        public final Response resource;
        public final int size;


        public CacheEntry(Response resource) {
            this.resource = resource;
            // The size is at least 1, so each entry counts toward the budget and can be evicted by
            // size.
            int size = (resource != null) ? AppConstants.sizeOf(resource.payload) : 1;
            this.size = Math.max(size, 1);
        }


        public boolean isExpired() {
            // An expiresAt of zero or less means the entry never expires by time, but it is still
            // expired once its resource is no longer present.
            return !Response.isPresent(this.resource) ||
                (this.resource.meta.expiresAt > 0 && this.resource.meta.expiresAt <= ResourceMeta.currentTime());
        }
    }


    // Engine -----------------------------------------------------------------

    // LRU Engine
    private static class Engine extends LruCache<String, CacheEntry> {

        public Engine(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, CacheEntry value) {
            return entrySize(key, value);
        }

        protected int entrySize(String key, CacheEntry value) {
            return (value == null) ? 0 : value.size;
        }

        @Override
        public void trimToSize(int maxSize) {
            // Drop expired entries first
            removeExpired();

            // Then trim the oldest entries if still too big
            if (size() > maxSize) {
                // Sizes are logged in megabytes, and Locale.US keeps the decimal point the same in
                // every locale.
                TLALogger.debug("MemoryCacheImpl::Engine::trimToSize: sz=" + String.format(Locale.US, "%.2f", size() / 1048576.0) +
                    " trim.sz=" + String.format(Locale.US, "%.2f", maxSize / 1048576.0));
                super.trimToSize(maxSize);
            }
        }

        public void removeExpired() {
            synchronized (this) {
                // The loop goes over a snapshot copy, so removing entries does not change the map
                // being iterated.
                for (Map.Entry<String, CacheEntry> entry : snapshot().entrySet()) {
                    CacheEntry cacheEntry = entry.getValue();
                    if (cacheEntry == null || cacheEntry.isExpired()) {
                        TLALogger.debug("MemoryCacheImpl::Engine::removeExpired: expired uri[" + entry.getKey() + "]");
                        remove(entry.getKey());
                    }
                }
            }
        }
    }
}
