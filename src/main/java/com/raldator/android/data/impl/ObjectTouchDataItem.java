/*
 * User-specific data item for an object's touch state. createRequest sends a GetObjectRequest with
 * the access token and touch key on the general executor. The network task hands the result and
 * any error details to onRequestCompletedWithError. deliverResponse lets a caller store a touch
 * response directly, with the same 15-minute updatedAt as a network result.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAsyncRequest;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.GetObjectRequest;
import com.raldator.common.protocol.TLApiRequestGenericObjectTouchBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.Action;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

public class ObjectTouchDataItem extends UserSpecificDataItem
{
    /**
     * Together with touchKey, selects the object whose touch state is requested.
     */
    private final TLObjectType objectType;
    private final String touchKey;

    // constructor
    public ObjectTouchDataItem(String key, TLAApplication app, TLObjectBrief brief, TLObjectType objectType, String touchKey)
    {
        super(key, 37, app, false, brief);

        this.objectType = objectType;
        this.touchKey = touchKey;
    }

    @Override
    protected Action createRequest(String accessToken)
    {
        // The request uses the brief's API target and the configured objectType.
        GetObjectRequest req = new GetObjectRequest(application.getConnector().api, brief.mTarget, objectType);

        req.setAccessToken(accessToken);
        req.setObjectId(touchKey);

        TaskGetFromNetwork task = new TaskGetFromNetwork(this, application.getEngineHttp(), req);
        // Started before being returned, so the caller receives a read that is already running.
        task.execute(DataProviderImpl.generalExecutor);

        return task;
    }


    private static class TaskGetFromNetwork extends TLAAsyncRequest
    {
        // constructor
        public TaskGetFromNetwork(ObjectTouchDataItem owner, TLHttpClient engine, GetObjectRequest request)
        {
            super(engine, request);
            this.owner = owner;
        }

        private ObjectTouchDataItem owner;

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

                // A missing result or value counts as ERROR_INTERNAL.
                code = code != null ? code : TLRequestCompletion.ERROR_INTERNAL;

                ResourceMeta meta = null;
                TLApiRequestGenericObjectTouchBase.Response payload = null;

                // Only a success gets metadata and a payload; any other code delivers a response
                // with both set to null.
                if (code == TLRequestCompletion.SUCCESS)
                {
                    meta = new ResourceMeta();
                    meta.uri = owner.key;
                    meta.timestamp = ResourceMeta.currentTime();
                    // updatedAt is the fetch time plus 15 minutes, which is 900,000 ms.
                    meta.updatedAt = meta.timestamp + 15 * 60 * 1000;
                    payload = (TLApiRequestGenericObjectTouchBase.Response) ((GetObjectRequest) request).getResponse();
                }

                // The error details are passed along so an invalid access token is noticed.
                owner.onRequestCompletedWithError(code,
                        new Response<TLApiRequestGenericObjectTouchBase.Response>(meta, payload),
                        null,
                        ((GetObjectRequest) request).getErrorDetails());
			}
        }
    }

	/**
	 * Derives the cache key from the touches URL for the given target, type and touch key.
	 */
	public static String buildCacheKey(TLApiTarget target, TLObjectType objectType, String touchKey)
	{
		return RequestUris.buildTouchesUrl(target,  objectType, touchKey);
	}
	
	public void deliverResponse(TLApiRequestGenericObjectTouchBase.Response response)
	{
		// A null response is ignored, so the stored data stays as it was.
		if (response != null) {
			ResourceMeta meta = new ResourceMeta();
			meta.uri = this.key;
			meta.timestamp = ResourceMeta.currentTime();
			// Uses the same 15-minute window as a network result, counted from now.
			meta.updatedAt = meta.timestamp + 15 * 60 * 1000;

			set(new Response<TLApiRequestGenericObjectTouchBase.Response>(meta,  response), null);
		}
	}
}
