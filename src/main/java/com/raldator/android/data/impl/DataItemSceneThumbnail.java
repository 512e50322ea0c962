/*
 * Fetches one scene thumbnail for a signed-in user and turns it into a Bitmap for the data layer.
 * createRequest configures a TLApiRequestGetSceneThumbnail from the item's fields and runs a
 * ThumbnailFetchTask on the image executor. The task downloads the image, then prepares or decodes
 * it. Its completion callback hands the status, bitmap, raw content and cache metadata back to the
 * owning item. The cache read and write hooks defer to inherited helpers.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.ResponseData;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.TLApiRequestGetSceneThumbnail;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Action;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.io.IOException;

public class DataItemSceneThumbnail extends UserSpecificDataItem {

    /**
     * Fixed at construction and copied into every request; useCache is sent as the include-nubbins
     * setting, not used for any local cache decision here.
     */
    private final String uuid;
    private final TLThumbnailSize size;
    private final boolean useCache;

    public DataItemSceneThumbnail(String key, TLAApplication app, TLObjectBrief user, String uuid, TLThumbnailSize size, boolean useCache) {
        super(key, 0, app, user);

        this.uuid = uuid;

        this.size = size;

        this.useCache = useCache;
    }

    /**
     * Thumbnail path for the user's target, wrapped by RequestUris.buildObjectUrl so it is scoped
     * to that user; the same user, uuid, size and flag give the same URL.
     */
    public static String getRequestUrl(TLObjectBrief user, String uuid, TLThumbnailSize size, boolean useCache) {
        final String targetUrl = TLApiRequestGetSceneThumbnail.buildThumbnailUrl(user.mTarget, uuid, size, useCache);

        return RequestUris.buildObjectUrl(user, targetUrl);
    }

    @Override
    protected Action createCacheReader() {
        return completeIfIdle();
    }

    @Override
    protected Action createCacheWriter(boolean response, Object data) {
        return requestBitmap(response, data);
    }

    /**
     * Builds a fresh request on each call and returns the running task as the Action handle for
     * the in-flight fetch; target becomes the access token, and Response.metaOf(data) sends the
     * item's current cache metadata along.
     */
    @Override
    protected Action createRequest(String target) {
        final TLApiRequestGetSceneThumbnail request = new TLApiRequestGetSceneThumbnail(application.getConnector().api, brief.mTarget);

        request.setExtraFlags(ApiCallCounter.cdnCounts);
        request.setAccessToken(target);
        request.setSceneId(uuid);
        request.setSize(size);
        request.setIncludeNubbins(useCache);
        request.setCacheInfo(Response.metaOf(data));

        final ThumbnailFetchTask task = new ThumbnailFetchTask(this, application.getEngineHttp(), request);

        task.execute(DataProviderImpl.imageExecutor);

        return task;
    }

    /**
     * execute fills bitmap and content, and onPostExecute reads them afterwards, so both fields
     * are written before the completion callback runs.
     */
    private static class ThumbnailFetchTask extends TLAAsyncRequest {

        private DataItemSceneThumbnail owner;
        private ResponseData content;

        private Bitmap bitmap;

        public ThumbnailFetchTask(DataItemSceneThumbnail owner, TLHttpClient http, TLApiRequestGetSceneThumbnail request) {
            super(http, request);

            this.owner = owner;
        }

        @Override
        protected TLRequestCompletion execute(Void... params) throws IOException {
            // Only a SUCCESS status leads to image handling; any other status is returned
            // unchanged with bitmap left null.
            TLRequestCompletion status = super.execute(params);

            if (status == TLRequestCompletion.SUCCESS) {
                final TLApiRequestGetSceneThumbnail.ThumbnailResult r;

                r = (TLApiRequestGetSceneThumbnail.ThumbnailResult) ((TLApiRequestGetSceneThumbnail)request).getResponse();

                if (null != r) {
                    // no image data in the response: use the placeholder bitmap
                    if (r.data == null) {
                        bitmap = AppConstants.EMPTY_BITMAP;
                    } else {
                        final LocalContent cr;

                        // A non-null result carries the raw response, and possibly an already
                        // decoded image, in its extras under the tmp.content keys read below.
                        cr = ContentHelper.prepareContentImage(this, r.data, 1280, true, "DataItemSceneThumbnail::TaskGetSceneThumbnailFromNetwork");

                        // A null result after cancellation is not reported as an error: control
                        // falls through and SUCCESS is returned with no bitmap.
                        if (cr == null) {
                            if (!isCanceled()) {
                                TLALogger.debug("DataItemSceneThumbnail::TaskGetSceneThumbnailFromNetwork::doInBackgroundOrFail: prepareContentImage failed");
                                ((TLApiRequestGetSceneThumbnail) request).setCacheable(false);
                                return TLRequestCompletion.ERROR_PARSE;
                            }
                        } else {
                            content = (ResponseData) cr.extras.get("tmp.content.data");
                            bitmap = (Bitmap) cr.extras.get("tmp.content.image");

                            // Fallback when preparation gave no decoded image: decode the raw
                            // bytes directly, and if that fails mark the request not cacheable and
                            // report ERROR_PARSE instead of SUCCESS.
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeByteArray(content.data, 0, content.length);
                                if (bitmap == null) {
                                    TLALogger.debug("DataItemSceneThumbnail::TaskGetSceneThumbnailFromNetwork::doInBackgroundOrFail: decodeByteArray(sz=" + content.length + ") failed");

                                    ((TLApiRequestGetSceneThumbnail) request).setCacheable(false);

                                    return TLRequestCompletion.ERROR_PARSE;
                                }
                            }

                        }
                    }
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (null != owner) {
                // A missing result or result value becomes ERROR_INTERNAL, so the owner never
                // receives a null status.
                final TLRequestCompletion resulto = (null != result) ? (TLRequestCompletion)result.value : null;
                final TLRequestCompletion status = (resulto != null) ? resulto : TLRequestCompletion.ERROR_INTERNAL;

                // Cache metadata exists only on SUCCESS; its uri is set to the owner's key so the
                // metadata names the same key as the item, and on errors the Response carries null
                // metadata.
                final ResourceMeta info = (status == TLRequestCompletion.SUCCESS) ? ((TLApiRequestGetSceneThumbnail)request).createCacheInfo(900000, 86400000) : null;

                if (status == TLRequestCompletion.SUCCESS)
                    info.uri = owner.key;

                // bitmap is the decoded image, the shared EMPTY_BITMAP placeholder, or null after
                // a parse failure, cancellation or a non-SUCCESS status.
                final Response response = new Response(info, bitmap);

                // Success and failure alike are reported through onRequestCompletedWithError,
                // along with the raw content and the request's error details.
                owner.onRequestCompletedWithError(status, response, content, ((TLApiRequestGetSceneThumbnail)request).getErrorDetails());
            }
        }

    }

}
