/*
 * Cached data item holding Flickr's photo license list. A network reader fetches the list on the
 * general executor, and the cache reader and writer handle it as a
 * TLFlickrApiRequestPhotosLicensesGet.Response. The network task reports back through
 * onRequestCompleted, with cache metadata tagged with the item's key. The default reader throws
 * instead of reading.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.flickr.TLFlickrApiRequestPhotosLicensesGet;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItem;
import com.raldator.common.root.TLRequestCompletion;

public class FlickrPhotoLicensesDataItem extends AbstractDataItem
{
    public FlickrPhotoLicensesDataItem(String key, TLAApplication application)
    {
        super(key, 0, application);
    }

    public static String getRequestUrl()
    {
        return TLFlickrApiRequestPhotosLicensesGet.buildUrl();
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
        TLFlickrApiRequestPhotosLicensesGet req = new TLFlickrApiRequestPhotosLicensesGet(this.application.getFlickrProtocol());

        TaskGetFromNetwork task = new TaskGetFromNetwork(this, application.getEngineHttp(), req);
        // Started on the shared general executor before being returned, so the read is already
        // underway when the caller gets the action.
        task.execute(DataProviderImpl.generalExecutor);

        return task;
    }

    @Override
    protected Action createCacheReader()
    {
        return this.requestObject(TLFlickrApiRequestPhotosLicensesGet.Response.class, null);
    }

    @Override
    protected Action createCacheWriter(boolean cachedResultExists, Object cachedResult)
    {
        return this.requestObjectOrCached(cachedResultExists, null);
    }

    private static class TaskGetFromNetwork extends TLAAsyncRequest
    {
        // constructor
        public TaskGetFromNetwork(FlickrPhotoLicensesDataItem owner, TLHttpClient engine, TLFlickrApiRequestPhotosLicensesGet request)
        {
            super(engine, request);

            this.owner = owner;
        }

        private FlickrPhotoLicensesDataItem owner;

        @Override
        protected void onPostExecute(TaskResult result)
        {
        	// A task with no owner drops its result.
        	if (owner != null)
        	{
                TLRequestCompletion code;
                code = result != null
                        ? (TLRequestCompletion) result.value
                        : null;

                // A missing TaskResult or value is treated as ERROR_INTERNAL, so code is never
                // null below.
                code = code != null ? code : TLRequestCompletion.ERROR_INTERNAL;

                TLFlickrApiRequestPhotosLicensesGet.Response payload =
                        (TLFlickrApiRequestPhotosLicensesGet.Response) ((TLFlickrApiRequestPhotosLicensesGet) request).getResponse();

                // A reported success without a parsed response body is downgraded to
                // ERROR_INTERNAL.
                if (code == TLRequestCompletion.SUCCESS && payload == null) {
                    TLALogger.debug("DataItemFlickrPhotoLicenses::TaskGetFromNetwork::onPostExecute: success but no response data");
                    code = TLRequestCompletion.ERROR_INTERNAL;
                }

                ResourceMeta meta = null;

                // On any failure the payload is dropped and meta stays null, so only a success
                // carries cache metadata.
                if (code != TLRequestCompletion.SUCCESS) {
                    payload = null;
                } else {
                    // The two arguments are one day (86,400,000 ms) and seven days (604,800,000
                    // ms).
                    meta = ((TLFlickrApiRequestPhotosLicensesGet) request).createCacheInfo(24 * 60 * 60 * 1000, 7 * 24 * 60 * 60 * 1000);
                    // Tags the metadata with the item key.
                    meta.uri = owner.key;
                }

                owner.onRequestCompleted(code,
                        new Response<TLFlickrApiRequestPhotosLicensesGet.Response>(meta, payload),
                        null);
			}
        }
    }
}
