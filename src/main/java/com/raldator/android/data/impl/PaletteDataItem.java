package com.raldator.android.data.impl;

import android.graphics.Bitmap;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

import java.util.List;

/**
 * Data item holding a palette for a bitmap, backed by BitmapCache so each bitmap is analysed only
 * once.
 */
public class PaletteDataItem extends TLDataItemImpl
{
    public final Bitmap bitmap;
    private final BitmapCache generator;

    public PaletteDataItem(Bitmap bitmap, BitmapCache cache)
    {
        super("palette:///", 6, null, TLALogger.getLogger());

        this.bitmap = bitmap;
        this.generator = cache;
    }

    @Override
    protected Response loadLocalData()
    {
        // Returns null when the cache has no palette, which leaves it to the default reader to
        // generate one.
        Response response = null;
        android.support.v7.a.d palette = generator.get(bitmap);

        if (palette != null) {
            ResourceMeta meta = new ResourceMeta();
            meta.uri = this.key;
            meta.timestamp = ResourceMeta.currentTime();

            response = new Response<android.support.v7.a.d>(meta, palette);
        }

        return response;
    }

    @Override
    protected void onDataPublished()
    {
        Response<android.support.v7.a.d> response = Response.castTo(android.support.v7.a.d.class, data);

        // Every published palette is put into the cache, keyed by the bitmap.
        generator.put(bitmap, Response.payloadOf(response));
    }

    @Override
    protected Action createDefaultReader()
    {
        PaletteTask task = new PaletteTask(this);
        // Palette generation runs on its own executor, separate from general network work.
        task.executeOnExecutor(DataProviderImpl.paletteExecutor);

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
            return generatePalette((Void[]) params);
        }

        protected android.support.v7.a.d generatePalette(Void... params)
        {
            android.support.v7.a.d palette = null;

            // A task cancelled before it starts returns null, which onPostExecute reports as
            // ERROR_INTERNAL.
            if (isCancelled() == false) {
                palette = android.support.v7.a.d.a(this.owner.bitmap).a();

                if (palette != null) {
                    // Each swatch is touched in the background, off the UI thread.
                    for (android.support.v7.a.d.c swatch : (List<android.support.v7.a.d.c>) palette.a()) {
                        swatch.d();
                    }
                }
            }

            return palette;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            // This stays ERROR_INTERNAL with null meta unless a palette was produced.
            TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
            android.support.v7.a.d palette = result != null ? (android.support.v7.a.d)result.value : null;

            ResourceMeta meta = null;

            if (palette != null) {
                completion = TLRequestCompletion.SUCCESS;

                meta = new ResourceMeta();
                meta.uri = owner.key;
                meta.timestamp = ResourceMeta.currentTime();
            }

            owner.onRequestCompleted(completion,
                    new Response<android.support.v7.a.d>(meta, palette),
                    null);
        }
    }
}
