/*
 * Data item that builds a scene thumbnail from locally synced scene data. createDefaultReader
 * looks up the scene and then does one of three things: it starts a SyncBitmapTask, returns no
 * reader for an empty scene, or returns a CancelHandle placeholder while the scene is not yet
 * available. pruneHandlers later resolves that placeholder, either by starting a
 * SyncBitmapResetTask or by completing with ERROR_INTERNAL.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.RequestUris;
import com.raldator.android.data.impl.LocalSceneThumbnailTask;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Action;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

import java.util.concurrent.Executor;

class SceneThumbnailItem extends TLDataItemImpl {

    private final TLAApplication app;
    private final SyncPropertyConfig provider;

    private final TLObjectBrief brief;
    private final String key2;
    private final TLThumbnailSize size;

    private final Executor executor;

    private LocalScene cached;
    final CancelHandle pendingTask = new CancelHandle();

    public SceneThumbnailItem(TLAApplication app, SyncPropertyConfig provider, String key1, TLObjectBrief brief, String key2, TLThumbnailSize size, LocalScene cached, Executor executor) {
        super(key1, 4, app.getDataProvider().getSyncState(), TLALogger.getLogger());

        this.app = app;
        this.provider = provider;

        this.brief = brief;

        this.key2 = key2;

        this.size = size;

        this.cached = cached;

        this.name = key1;

        this.executor = executor;
    }

    public static String buildThumbnailUrl(TLObjectBrief user, String scene, TLThumbnailSize size) {
        final UrlBuilder ub = new UrlBuilder("upstreamscenes:///thumbnail");

        ub.params.put("scene", scene);
        ub.params.put("sz", Integer.toString(size.mSize));

        return RequestUris.buildObjectUrl(user, ub.build());
    }

    @Override
    protected Action createDefaultReader() {
        // Running the handle first marks it cancelled and runs and clears any task left from an
        // earlier read, so a previous placeholder stops counting as pending.
        pendingTask.run();

        LocalScene scene = cached;

        if (scene == null) {
            scene = provider.getUpstreamScene(brief, key2, false);
        }

        // EMPTY is compared by identity and means there is no reader; a null scene means not
        // available yet, so the handle is armed and returned for pruneHandlers to fill.
        if (scene == LocalScene.EMPTY) {
            return null;
        } else if (scene == null) {
            pendingTask.cancelled = false;
            return pendingTask;
        } else {
            final LocalSceneThumbnailTask task = new SyncBitmapTask(this, app, scene, size);
            task.execute(executor);
            return task;
        }
    }

    public void pruneHandlers() {
        // Acts only while createDefaultReader left the handle armed; a started task is stored in
        // the handle, so the next createDefaultReader call runs it.
        if (!pendingTask.cancelled) {
            final LocalScene scene = provider.getUpstreamScene(brief, key2, true);

            if (scene != LocalScene.EMPTY && scene != null) {
                final LocalSceneThumbnailTask task = new SyncBitmapResetTask(this, app, scene, size);
                task.execute(executor);
                pendingTask.task = task;
            } else {
                onRequestCompleted(TLRequestCompletion.ERROR_INTERNAL, null, null);
            }
        }
    }

    /**
     * cancelled starts true, so a fresh handle counts as idle until createDefaultReader arms it.
     */
    static class CancelHandle implements Action {
        public Action task;
        public boolean cancelled = true;

        @Override
        public void run() {
            cancelled = true;
            if (task != null) {
                task.run();
                task = null;
            }
        }
    }

}
