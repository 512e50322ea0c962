/*
 * Polls the owner's copy of one scene's upload status and exposes it as a data item.
 * completeIfIdle builds a new Response only when the owner hands back a different status object.
 * pruneHandlers, while the reader token is not ready, completes with SUCCESS when the status is
 * missing, SUCCEEDED or FAILED. Otherwise it sends a null completion with the current result and
 * leaves the token not ready, so later prunes keep polling until a final state arrives.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.RequestUris;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

class SceneUploadStatusItem extends TLDataItemImpl {
    public final String sceneUuid;

    private final SyncPropertyConfig owner;
    private final TLObjectBrief brief;
    private final UploadCancelToken cancelToken = new UploadCancelToken();
    private SceneUploadInfo status;
    private Response result;

    public SceneUploadStatusItem(
            SyncPropertyConfig owner, String uri, TLObjectBrief brief, String sceneUuid) {
        super(uri, 30, null, TLALogger.getLogger());
        this.owner = owner;
        this.brief = brief;
        this.sceneUuid = sceneUuid;
        this.name = uri;
    }

    /**
     * Builds an upstreamscenes upload-status URI with the scene uuid as its scene parameter, then
     * scopes it to the given object brief through RequestUris.
     */
    public static String fetchUploadStatus(TLObjectBrief brief, String sceneUuid) {
        UrlBuilder b = new UrlBuilder("upstreamscenes:///uploadstatus");
        b.params.put("scene", sceneUuid);
        return RequestUris.buildObjectUrl(brief, b.build());
    }

    @Override
    protected Response loadLocalData() {
        completeIfIdle();
        // Responses that Response.isComplete rejects are not returned, including the null result
        // before any status was read.
        return Response.isComplete(result) ? result : null;
    }

    @Override
    protected Action createDefaultReader() {
        cancelToken.ready = false;
        return cancelToken;
    }

    private void completeIfIdle() {
        // The current status is passed in and compared by identity, so a new Response is made only
        // when the owner returns a different object.
        SceneUploadInfo n = owner.getUpstreamSceneCopy(brief, sceneUuid, status);
        if (status != n) {
            status = n;
            ResourceMeta meta = new ResourceMeta();
            meta.timestamp = ResourceMeta.currentTime();
            // The response's meta uri is the item's key, with the current time as timestamp.
            meta.uri = this.key;
            result = new Response<>(meta, status);
        }
    }

    public void pruneHandlers() {
        if (!cancelToken.ready) {
            completeIfIdle();

            // A status whose state is SUCCEEDED gives SUCCESS and marks the token ready. Any other
            // non-null state gives a null completion, which leaves the token armed.
            TLRequestCompletion completion = status == null
                    || status.state == SceneUploadState.SUCCEEDED
                    || status.state == SceneUploadState.FAILED ?
                    TLRequestCompletion.SUCCESS : null;
            if (completion != null)
                cancelToken.run();
            onRequestCompleted(completion, result, null);
        }
    }

    private static class UploadCancelToken implements Action {
        public boolean ready = true;

        @Override
        public void run() {
            this.ready = true;
        }
    }
}
