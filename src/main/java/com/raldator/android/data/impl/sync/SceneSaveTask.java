package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.common.root.Cancelable;

/**
 * Saves a scene's changing info off the main thread; cancel only sets the done flag.
 */
class SceneSaveTask extends BackgroundTask implements Cancelable {
    protected boolean done;
    public final LocalScene scene;
    private final DbLocalDataImpl db;

    /**
     * The manager argument is not kept.
     */
    public SceneSaveTask(SyncManagerImpl2 manager, DbLocalDataImpl db, LocalScene scene) {
        this.scene = scene;
        this.db = db;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((Void[]) params);
    }

    protected Boolean doInBackground(Void... nothing) {
        db.saveSceneChangingInfo(scene);
        return Boolean.TRUE;
    }

    public boolean isDone() {
        return this.done;
    }

    @Override
    public void cancel() {
        this.done = true;
    }
}
