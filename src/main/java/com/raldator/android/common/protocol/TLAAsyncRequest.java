/*
 * Runs one prepared HTTP request on its client from a background task and hands back the client's
 * completion result.
 */
package com.raldator.android.common.protocol;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.http.TLHttpRequest;
import com.raldator.common.root.TLRequestCompletion;

import java.io.IOException;

public abstract class TLAAsyncRequest extends BackgroundTask
{
    public final TLHttpClient client;
    public final TLHttpRequest request;

    // Forwards the untyped entry point to the typed one
    @Override
    protected Object doInBackground(Object[] params) throws IOException
    {
        return execute((Void[]) params);
    }

    public TLAAsyncRequest(TLHttpClient client, TLHttpRequest request)
    {
        this.client = client;
        this.request = request;
    }

    /**
     * The client call is the whole job here; any IOException from it propagates out through
     * doInBackground. Subclasses can override this method to wrap the call.
     */
    protected TLRequestCompletion execute(Void... params) throws IOException
    {
        return this.client.execute(this.request);
    }
}
