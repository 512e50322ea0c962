/*
 * Cancels a scene's upload and then deletes the scene locally. doSync marks the scene
 * CANCELING_UPLOAD and saves it, then runs cancelUpload for the main content and each tagged
 * content. cancelUpload marks the content REMOVING, asks the server to delete an unfinished upload
 * transfer, and removes temporary files. The scene is removed from the database and set to REMOVED
 * only after every content succeeds. Both failure hooks return true, so only network, 5xx and
 * token errors stop a content.
 */
package com.raldator.android.data.impl;

import android.text.TextUtils;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.common.protocol.ApiRequest;
import com.raldator.common.protocol.TLApiRequestUploadContentTransferDelete;
import com.raldator.common.root.ResourceMeta;

/** Cancels the upload of a local scene: deletes pending upload transfers
    on the server side, removes temporary files and then the scene.
   */
public class LocalSceneSyncUploadCancel extends LocalSceneSyncBase {
    public LocalSceneSyncUploadCancel(DataProviderImpl app, SyncManagerImpl.SyncHost syncStatus, LocalScene scene, TLAAccount accessToken) {
        // A null monitor makes the base lock on the scene, which is also what this class locks
        // directly.
        super(app, syncStatus, scene, accessToken, null);
    }

    @Override
    protected boolean onApiFailure(ApiRequest req, String context) {
        return true;
    }

    @Override
    protected boolean onOtherFailure(ApiRequest req, String context) {
        return true;
    }

    @Override
    protected void doSync() {
        if (!canWork(true, false)) {
            return;
        }

        // Skipped when the scene is already canceling or removed, so a rerun does not rewrite the
        // state.
        if (scene.state != LocalObject.State.CANCELING_UPLOAD && scene.state != LocalObject.State.REMOVED) {
            synchronized (scene) {
                scene.state = LocalObject.State.CANCELING_UPLOAD;
                scene.timestamp = ResourceMeta.currentTime();
            }

            if (!saveScene()) {
                return;
            }
        }

        if (scene.mainContent != null && !cancelUpload(scene.mainContent, "main")) {
            return;
        }

        boolean failed = false;

        // Tags without content are skipped. The first failing tag stops the loop and keeps the
        // scene in the database.
        for (LocalTag tag : scene.tags) {
            if (tag.content == null) {
                continue;
            }

            if (!canWork(true, false)) {
                failed = true;

                break;
            } else if (!cancelUpload(tag.content, "tag")) {
                failed = true;

                break;
            }
        }
        if (failed) {
            return;
        }
        if (!canWork(true, false)) {
            return;
        }

        database.removeScene(scene);

        synchronized (scene) {
            scene.state = LocalObject.State.REMOVED;
            scene.timestamp = ResourceMeta.currentTime();
        }
    }

    /**
     * Returns true once nothing is left pending on the server for this content and its temporary
     * files are gone.
     */
    private boolean cancelUpload(LocalContent content, String requestContext) {
        boolean answer = false;

        if (content.state != LocalObject.State.REMOVING) {
            synchronized (scene) {
                content.state = LocalObject.State.REMOVING;
                content.timestamp = ResourceMeta.currentTime();
            }

            if (!saveContent(content)) {
                return answer;
            }
        }

        // delete a bytes upload process/state on server side

        if (!TextUtils.isEmpty(content.remoteUri)) {
            answer = true;
        } else {
            String uploadId = content.getStringExtra("uploading.id");
            if (TextUtils.isEmpty(uploadId)) {
                answer = true;
            } else if (!canWork(false, true)) {
                // no network, fail
            } else {
                TLApiRequestUploadContentTransferDelete request =
                        new TLApiRequestUploadContentTransferDelete(protocol, accessToken.brief.mTarget);
                request.setContentId(uploadId);
                request.setAccessToken(accessToken.accessToken);

                http.execute(request);

                if (!afterRequest(request, requestContext + " - cancel upload")) {
                    // request failed
                } else {
                    TLApiRequestUploadContentTransferDelete.Response response =
                            (TLApiRequestUploadContentTransferDelete.Response) request.getResponse();
                    // A response other than SUCCEEDED is only logged. The upload id is still
                    // cleared because the request itself completed.
                    if (response != TLApiRequestUploadContentTransferDelete.Response.SUCCEEDED) {
                        TLALogger.debug("TaskLocalSceneSyncUploadCancel::doProcessContent: delete request response=" + response);
                    }

                    synchronized (scene) {
                        content.putStringExtra("uploading.id", null);
                    }

                    if (!saveContent(content)) {
                        // continues even if not saved
                    }

                    answer = true;
                }
            }
        }

        // Temporary files are removed only after the server side is settled.
        if (!answer) {
            // failed
        } else if (!removeTempUris(content)) {
            answer = false;
        }

        return answer;
    }
}
