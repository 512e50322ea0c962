/*
 * Maps bitmaps to their computed Palette, matching by object identity and holding each bitmap only
 * through a weak reference. Entries sit in one list, ordered most recent first and guarded by a
 * single lock. put moves a hit or a new entry to the front. When the list reaches 256 entries, put
 * first drops entries whose bitmap was collected and then the last entry. get scans the list
 * linearly, and both get and put ignore null and the shared empty bitmap.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.raldator.android.common.root.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BitmapCache
{
    private static class CacheEntry
    {
        public final Palette value;
        /**
         * This is null when the entry is built with a null bitmap, and getBitmap then returns
         * null, just as it does after collection.
         */
        public final WeakReference bitmapRef;

        public CacheEntry(Bitmap bitmap, Palette value)
        {
            this.value = value;
            this.bitmapRef = (bitmap != null ? new WeakReference(bitmap) : null);
        }

        public Bitmap getBitmap()
        {
            return (bitmapRef != null ? (Bitmap)bitmapRef.get() : null);
        }

        public void clearRef()
        {
            if(bitmapRef != null)
                bitmapRef.clear();
        }
    }

    private final Object lock = new Object();
    /**
     * Index 0 holds the most recently put entry, and the initial capacity matches the 256-entry
     * limit in put.
     */
    private final ArrayList entries = new ArrayList(256);

    public void clear()
    {
        synchronized(lock)
        {
            if(entries.isEmpty())
                return;

            for(CacheEntry e : (ArrayList<CacheEntry>)entries)
                e.clearRef();

            entries.clear();
        }
    }

    public Palette get(Bitmap bitmap)
    {
        if(bitmap == null || bitmap == AppConstants.EMPTY_BITMAP)
            return null;

        synchronized(lock)
        {
            // Bitmaps are compared by reference, so an equal but distinct bitmap misses.
            for(CacheEntry e : (ArrayList<CacheEntry>)entries)
                if(e.getBitmap() == bitmap)
                    return e.value;
        }

        return null;
    }

    public void put(Bitmap bitmap, Palette value)
    {
        if(bitmap == null || bitmap == AppConstants.EMPTY_BITMAP)
            return;

        synchronized(lock)
        {
            CacheEntry entry = null;
            int s = entries.size();

            int i = 0;

            // After the loop, i < s means entry holds the match, and i == s means there was no
            // match.
            for(; i < s; i++)
            {
                entry = (CacheEntry)entries.get(i);
                if(entry.getBitmap() == bitmap)
                    break;
            }

            // A null palette removes the bitmap's entry if one exists.
            if(value == null)
            {
                //remove

                if(i < s)
                {
                    entry.clearRef();
                    entries.remove(i);
                }
            }
            else if(i < s)
            {
                //override
                if(entry.value == value)
                {
                    // With the same palette, the entry is only moved to the front and is not
                    // rebuilt.
                    if(i > 0)
                    {
                        entries.remove(i);
                        entries.add(0, entry);
                    }
                }
                else
                {
                    entry.clearRef();
                    entries.remove(i);
                    entries.add(0, new CacheEntry(bitmap, value));
                }
            }
            else
            {
                //new entry

                if(s >= 256)
                {
                    // drop entries whose bitmap has already been collected
                    for(int j = s - 1; j >= 0; j--)
                    {
                        CacheEntry e = (CacheEntry)entries.get(j);
                        if(e.getBitmap() == null)
                        {
                            entries.remove(j);
                            s--;
                        }
                    }

                    // If the list is still full after pruning, the least recent entry at the end
                    // is evicted. For example, 256 live entries leave s at 256, so index 255 is
                    // removed and the new entry goes to index 0, which keeps the size at 256.
                    if(s >= 256)
                    {
                        ((CacheEntry)entries.get(s - 1)).clearRef();
                        entries.remove(--s);
                    }
                }

                entries.add(0, new CacheEntry(bitmap, value));
            }

        }

    }
}
