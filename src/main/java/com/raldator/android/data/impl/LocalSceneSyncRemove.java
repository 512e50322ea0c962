/*
 * Deletes local data: first a single content if one is given, then a scene with its main content
 * and every tagged content. Each item is marked REMOVING and saved before its temporary files are
 * deleted. A database row is removed, and the item set to REMOVED, only after all its files are
 * gone. A failed storage check or save makes doSync return early, leaving items in their stored
 * REMOVING state.
 */
package com.raldator.android.data.impl;

import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.common.protocol.ApiRequest;
import com.raldator.common.root.ResourceMeta;

/** Removes a single local content and/or a local scene with all its
    contents, deleting their temporary files.
   */
public class LocalSceneSyncRemove extends LocalSceneSyncBase {
    public final LocalContent content;

    public LocalSceneSyncRemove(DataProviderImpl app, SyncManagerImpl.SyncHost sync, LocalScene scene, LocalContent content) {
        // No access token is passed. The lock is the scene, or the content when there is no scene.
        super(app, sync, scene, null, (scene != null ? scene : content));

        this.content = content;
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

        if (content != null) {
            if (!removeContent(content, "single")) {
                return;
            }

            if (!canWork(true, false)) {
                return;
            }

            database.removeContent(content.uuid);

            synchronized (monitor) {
                content.state = LocalObject.State.REMOVED;
                content.timestamp = ResourceMeta.currentTime();
            }
        }

        if (scene != null) {
            // The scene's REMOVING state is saved before any content is touched. The guard skips
            // this when the scene is already removing or removed.
            if (scene.state != LocalObject.State.REMOVING && scene.state != LocalObject.State.REMOVED) {
                synchronized (monitor) {
                    scene.state = LocalObject.State.REMOVING;
                    scene.timestamp = ResourceMeta.currentTime();
                    needsSave = true;
                }

                if (!saveScene()) {
                    return;
                }
            }

            if (scene.mainContent != null && !removeContent(scene.mainContent, "main")) {
                return;
            }

            boolean failed = false;

            // Tags without content are skipped. The loop stops at the first tag whose content
            // can't be removed, before the scene row is deleted.
            for (LocalTag tag : scene.tags) {
                if (tag.content == null) {
                    continue;
                }

                if (!canWork(true, false)) {
                    failed = true;

                    break;
                } else if (!removeContent(tag.content, "tag")) {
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

            synchronized (monitor) {
                scene.state = LocalObject.State.REMOVED;
                scene.timestamp = ResourceMeta.currentTime();
            }
        }
    }

    /**
     * Returns false if marking the content REMOVING can't be saved, or if removeTempUris leaves
     * any temporary file. A content already REMOVING skips straight to file deletion.
     */
    private boolean removeContent(LocalContent content, String requestContext) {
        boolean answer = false;

        // 1. flag content as being removed
        if (content.state != LocalObject.State.REMOVING) {
            synchronized (monitor) {
                content.state = LocalObject.State.REMOVING;
                content.timestamp = ResourceMeta.currentTime();
            }
            if (!saveContent(content)) {
                return answer;
            }
        }

        // 2. local delete of temporary files
        if (removeTempUris(content)) {
            answer = true;
        }

        return answer;
    }
}
