/*
 * A draft scene data item that removes its own entry from the owning manager's scene map whenever
 * it goes idle, unless it still holds a completed LOCAL scene.
 */
package com.raldator.android.data.impl;

import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.common.root.Response;

/**
 * {@link DraftManagerImpl.DataItemScene} implementation that has an {@link #onIdle()}-triggered cache removal.
 */
class CachedScene extends DraftManagerImpl.DataItemScene {

    CachedScene(DraftManagerImpl manager, String uri, String sceneUuid, String userUuid,
                DataProviderImpl dataLayer, LocalScene sceneToCreate) {
        super(uri, sceneUuid, userUuid, dataLayer, sceneToCreate);
        this.manager = manager;
    }

    @Override
    protected void onIdle() {
        // An entry is evicted when its response is incomplete, holds the EMPTY placeholder, or
        // holds a scene whose state is no longer LOCAL, such as one marked UPLOADING or REMOVING.
        // A loaded LOCAL draft stays cached.
        Response result = Response.castTo(LocalScene.class, data);
        boolean shouldRemove = !Response.isComplete(result)
                || result.payload == LocalScene.EMPTY
                || ((LocalScene) result.payload).state != LocalObject.State.LOCAL;

        // cancel() on the manager sets scenes to null, so after a cancel there is no map to evict
        // from.
        if (shouldRemove && manager.scenes != null) {
            manager.scenes.remove(key);
        }
    }

    final DraftManagerImpl manager;
}
