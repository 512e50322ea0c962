/*
 * Data item that derives an Android Palette from a bitmap, using a BitmapCache keyed by that
 * bitmap. loadLocalData answers from the cache, and the default reader generates a palette on the
 * palette executor and reports it through onRequestCompleted. onDataPublished puts the published
 * palette back into the cache.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

import java.util.List;

public class PaletteDataItem extends TLDataItemImpl
{
    public final Bitmap bitmap;
    private final BitmapCache generator;

    public PaletteDataItem(Bitmap bitmap, BitmapCache cache)
    {
        // Every palette item uses the same fixed key, so the bitmap, not the key, identifies the
        // cache entry.
        super("palette:///", 6, null, TLALogger.getLogger());

        this.bitmap = bitmap;
        this.generator = cache;
    }

    @Override
    protected Response loadLocalData()
    {
        Response response = null;
        Palette palette = generator.get(bitmap);

        // A cache miss returns null rather than an empty response.
        if (palette != null) {
            ResourceMeta meta = new ResourceMeta();
            meta.uri = this.key;
            meta.timestamp = ResourceMeta.currentTime();

            response = new Response<Palette>(meta, palette);
        }

        return response;
    }

    @Override
    protected void onDataPublished()
    {
        Response<Palette> response = Response.castTo(Palette.class, data);

        // Caches the palette under this item's bitmap, so later items for the same bitmap can find
        // it in loadLocalData.
        generator.put(bitmap, (Palette) Response.payloadOf(response));
    }

    @Override
    protected Action createDefaultReader()
    {
        PaletteTask task = new PaletteTask(this);
        task.execute(DataProviderImpl.paletteExecutor);

        return task;
    }

    private static class PaletteTask extends BackgroundTask
    {
        private final PaletteDataItem owner;

        // constructor
        public PaletteTask(PaletteDataItem owner)
        {
            this.owner = owner;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The parameters are unused; generatePalette works on the owner's bitmap.
            return generatePalette((Void[]) params);
        }

        protected Palette generatePalette(Void... params)
        {
            Palette palette = null;

            // A task canceled before it starts work returns null, which onPostExecute reports as
            // ERROR_INTERNAL.
            if (isCanceled() == false) {
                palette = Palette.from(this.owner.bitmap).generate();

                if (palette != null) {
                    // Calling getTitleTextColor makes each swatch compute its text colors now, on
                    // the background thread, rather than on first use by the caller.
                    for (Palette.Swatch swatch : (List<Palette.Swatch>) palette.getSwatches()) {
                        swatch.getTitleTextColor();
                    }
                }
            }

            return palette;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            // Stays ERROR_INTERNAL with null meta unless a palette was produced.
            TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
            Palette palette = result != null ? (Palette)result.value : null;

            ResourceMeta meta = null;

            if (palette != null) {
                completion = TLRequestCompletion.SUCCESS;

                meta = new ResourceMeta();
                meta.uri = owner.key;
                meta.timestamp = ResourceMeta.currentTime();
            }

            owner.onRequestCompleted(completion,
                    new Response<Palette>(meta, palette),
                    null);
        }
    }
}
