/*
 * Loads an image for a URI key over HTTP on the shared image executor and hands the bitmap, cache
 * metadata and raw response back to its owning data item. The cache reader step completes if idle,
 * and the cache writer step delegates to requestBitmap. The default reader builds an image GET
 * request seeded with cache info from the data already held. The background task prepares the
 * downloaded image at 1280, falls back to decoding the raw bytes, and marks the request
 * non-cacheable when no bitmap results.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalContent;
import com.raldator.common.http.ResponseData;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.http.TLHttpRequestGetImage;
import com.raldator.common.root.Action;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.io.IOException;

public class DataItemBitmapFromNetwork extends AbstractDataItem {
    public DataItemBitmapFromNetwork(String uri, TLAApplication application) {
        super(uri, 0, application);
    }

    @Override
    protected Action createCacheReader() {
        return completeIfIdle();
    }

    @Override
    protected Action createCacheWriter(boolean flag, Object value) {
        return this.requestBitmap(flag, value);
    }

    @Override
    protected Action createDefaultReader() {
        TLHttpRequestGetImage request = new TLHttpRequestGetImage(TLALogger.getLogger());
        request.setUrl(this.key);
        // Passes the metadata of the data already held, so the request can carry its cache info.
        request.setCacheInfo(Response.metaOf(this.data));
        TaskBitmapFromNetwork task = new TaskBitmapFromNetwork(this, this.application.getEngineHttp(), request);
        task.execute(DataProviderImpl.imageExecutor, new Void[0]);
        return task;
    }

    /**
     * Background request that turns a successful image response into a bitmap; fields set in
     * execute are read later in onPostExecute.
     */
    private static class TaskBitmapFromNetwork extends TLAAsyncRequest {
        private DataItemBitmapFromNetwork owner;
        private Bitmap bitmap;
        private ResponseData content;

        public TaskBitmapFromNetwork(DataItemBitmapFromNetwork owner, TLHttpClient httpClient, TLHttpRequestGetImage request) {
            super(httpClient, request);
            this.owner = owner;
        }

        @Override
        protected TLRequestCompletion execute(Void... params) throws IOException {
            // Only a SUCCESS completion is post-processed; any other completion is returned
            // unchanged, as is a SUCCESS with no image.
            TLRequestCompletion completion = super.execute(params);
            if (completion == TLRequestCompletion.SUCCESS) {
                TLHttpRequestGetImage.ImageResult image = ((TLHttpRequestGetImage) this.request).getImage();
                if (image != null) {
                    // A result with no bytes yields the shared empty bitmap rather than a failure.
                    if (image.data == null) {
                        this.bitmap = AppConstants.EMPTY_BITMAP;
                    } else {
                        LocalContent prepared = ContentHelper.prepareContentImage(this, image.data, 1280, true, "DataItemBitmapFromNetwork::TaskBitmapFromNetwork");
                        // If preparation fails after the task was canceled, the original
                        // completion is returned. Only an uncanceled failure becomes ERROR_PARSE
                        // and stops the response from being cached.
                        if (prepared == null) {
                            if (!this.isCanceled()) {
                                TLALogger.debug("DataItemBitmapFromNetwork::TaskBitmapFromNetwork::doInBackgroundOrFail: prepareContentImage failed");
                                ((TLHttpRequestGetImage) this.request).setCacheable(false);
                                completion = TLRequestCompletion.ERROR_PARSE;
                            }

                            return completion;
                        }

                        // Prepared content carries the raw response, and possibly an already
                        // decoded image, in its extras.
                        this.content = (ResponseData) prepared.extras.get("tmp.content.data");
                        this.bitmap = (Bitmap) prepared.extras.get("tmp.content.image");
                        if (this.bitmap == null) {
                            // With no decoded image in the extras, the raw response bytes are
                            // decoded directly.
                            this.bitmap = BitmapFactory.decodeByteArray(this.content.data, 0, this.content.length);
                        }

                        // Still having no bitmap means the bytes could not be decoded, so the
                        // request is made non-cacheable and reported as a parse error.
                        if (this.bitmap == null) {
                            TLALogger.debug("DataItemBitmapFromNetwork::TaskBitmapFromNetwork::doInBackgroundOrFail: decodeByteArray(sz=" + this.content.length + ") failed");
                            ((TLHttpRequestGetImage) this.request).setCacheable(false);
                            completion = TLRequestCompletion.ERROR_PARSE;
                        }
                    }
                }
            }

            return completion;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (this.owner != null) {
                // A missing result is treated as an internal error.
                TLRequestCompletion completion = result != null ? (TLRequestCompletion) result.value : null;
                if (completion == null) {
                    completion = TLRequestCompletion.ERROR_INTERNAL;
                }

                ResourceMeta meta = null;
                // Metadata is built only on success, with lifetimes of 900000 ms (15 minutes) and
                // 1800000 ms (30 minutes), and it is tagged with the item key.
                if (completion == TLRequestCompletion.SUCCESS) {
                    // cache lifetimes in milliseconds
                    meta = ((TLHttpRequestGetImage) this.request).createCacheInfo(900000L, 1800000L);
                    meta.uri = this.owner.key;
                }

                // The owner is notified on failure too, with null meta. The bitmap may be null,
                // the empty bitmap or a decoded image, and content is set only once preparation
                // succeeded.
                this.owner.onRequestCompleted(completion, new Response(meta, this.bitmap), this.content);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) throws IOException {
            // Bridges the generic async entry point to the typed execute above.
            return execute((Void[]) params);
        }
    }
}
