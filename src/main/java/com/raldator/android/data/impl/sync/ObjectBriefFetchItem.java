/*
 * Serves the owner's upstream scene list for one object brief as a data item keyed by its URI.
 * createDefaultReader hands out a token marked not ready. pruneHandlers then does the read only
 * while the token is not ready: it loads the list, marks the token ready and completes the
 * request. A null list completes with ERROR_API and any other list with SUCCESS.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

class ObjectBriefFetchItem extends TLDataItemImpl {
    private final SyncPropertyConfig owner;
    private final TLObjectBrief brief;
    private final FetchCancelToken cancelToken = new FetchCancelToken();

    public ObjectBriefFetchItem(SyncPropertyConfig owner, String uri, TLObjectBrief brief) {
        super(uri, 14, null, TLALogger.getLogger());
        this.owner = owner;
        this.brief = brief;
        this.name = uri;
    }

    @Override
    protected Response loadLocalData() {
        return owner.getListUpstreamScenesUi(brief);
    }

    @Override
    protected Action createDefaultReader() {
        // Each new reader re-arms the token, so the next pruneHandlers call completes once more.
        cancelToken.ready = false;
        return cancelToken;
    }

    public void pruneHandlers() {
        // Once the token is ready, further calls do nothing until another reader is created.
        if (!cancelToken.ready) {
            Response response = Response.castTo(Object.class, loadLocalData());
            // The token is marked ready before the completion is sent, so a prune that runs during
            // onRequestCompleted does not deliver a second result.
            cancelToken.run();

            // Compose the request result
            TLRequestCompletion completion = response == null
                    ? TLRequestCompletion.ERROR_API
                    : TLRequestCompletion.SUCCESS;
            onRequestCompleted(completion, response, null);
        }
    }

    private static class FetchCancelToken implements Action {
        public boolean ready = true;

        @Override
        public void run() {
            this.ready = true;
        }
    }
}
