/*
 * Cached data item for a Flickr photo search built from text, tags and a safe-search flag. The
 * network reader sends one search asking for 100 results per page, with the originalformat and
 * license extras. The response is cached as a TLFlickrApiRequestPhotosSearch.Response, and the
 * network task reports back through onRequestCompleted. Calling the default reader throws.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosSearch;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public class FlickrSearchPhotosDataItem extends AbstractDataItem
{
    /**
     * The three search inputs are fixed at construction and reused on every network read.
     */
    private final String text;
    private final String tags;
    private final boolean safeSearch;
    
    public FlickrSearchPhotosDataItem(String key, TLAApplication application, String text, String tags, boolean safeSearch)
    {
        super(key, 0, application);

        this.text = text;
        this.tags = tags;
        this.safeSearch = safeSearch;
    }

    /**
     * Uses the same page size of 100 and the same extras string as createNetworkReader, so the URL
     * describes the same search; change both together.
     */
    public static String buildSearchUrl(String text, String tags, boolean safeSearch)
    {
        return TLFlickrApiRequestPhotosSearch.buildUrl(text, tags, safeSearch, 100, "originalformat,license");
    }

    @Override
    protected Action createDefaultReader()
    {
        // Throws on any call, so the default read path cannot be used for this item.
        throw new IllegalAccessError("Do not call this method");
    }

    @Override
    protected Action createNetworkReader(TLDataItem.GetOptions options)
    {
        TLFlickrApiRequestPhotosSearch req = new TLFlickrApiRequestPhotosSearch(this.application.getFlickrProtocol());

        req.setText(text);
        req.setLicense(tags);
        req.setCommons(safeSearch);
        req.setPerPage(100);
        req.setExtras("originalformat,license");

        TaskGetFromNetwork task = new TaskGetFromNetwork(this, application.getEngineHttp(), req);
        // Started on the shared general executor before being returned, so the read is already
        // underway when the caller gets the action.
        task.execute(DataProviderImpl.generalExecutor);

        return task;
    }

    @Override
    protected Action createCacheReader()
    {
        return this.requestObject(TLFlickrApiRequestPhotosSearch.Response.class, null);
    }

    @Override
    protected Action createCacheWriter(boolean cachedResultExists, Object cachedResult)
    {
        return this.requestObjectOrCached(cachedResultExists, null);
    }

    private static class TaskGetFromNetwork extends TLAAsyncRequest
    {
        // constructor
        public TaskGetFromNetwork(FlickrSearchPhotosDataItem owner, TLHttpClient engine, TLFlickrApiRequestPhotosSearch request)
        {
            super(engine, request);

            this.owner = owner;
        }

        private FlickrSearchPhotosDataItem owner;

        @Override
        protected void onPostExecute(TaskResult result)
        {
        	// Results are dropped when the task has no owner.
        	if (owner != null)
        	{
                TLRequestCompletion code;
                code = result != null
                        ? (TLRequestCompletion) result.value
                        : null;

                // A missing TaskResult or value becomes ERROR_INTERNAL, so code is never null
                // below.
                code = code != null ? code : TLRequestCompletion.ERROR_INTERNAL;

                TLFlickrApiRequestPhotosSearch.Response payload =
                        (TLFlickrApiRequestPhotosSearch.Response) ((TLFlickrApiRequestPhotosSearch) request).getResponse();

                // A reported success with no parsed response body also becomes ERROR_INTERNAL.
                if (code == TLRequestCompletion.SUCCESS && payload == null) {
                    TLALogger.debug("DataItemFlickrSearchPhotos::TaskGetFromNetwork::onPostExecute: success but no response data");
                    code = TLRequestCompletion.ERROR_INTERNAL;
                }

                ResourceMeta meta = null;

                // On failure the payload is discarded and meta stays null.
                if (code != TLRequestCompletion.SUCCESS) {
                    payload = null;
                } else {
                    // The two arguments are 15 minutes (900,000 ms) and one day (86,400,000 ms).
                    meta = ((TLFlickrApiRequestPhotosSearch) request).createCacheInfo(15 * 60 * 1000, 1 * 24 * 60 * 60 * 1000);
                    meta.uri = owner.key;
                }

                owner.onRequestCompleted(code,
                        new Response<TLFlickrApiRequestPhotosSearch.Response>(meta, payload),
                        null);
			}
        }
    }
}
