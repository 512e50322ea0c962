/*
 * Moves a scene whose upload is running or has failed back into editing as a fresh local copy.
 * start() checks the scene's state, switches the scene to CANCELING_UPLOAD or REMOVING, and runs a
 * CopyTask on the manager's back executor. The CopyTask saves the old scene, stores a reset copy,
 * and calls execute(true). execute() builds a scene brief naming the copy by local uuid, or else
 * by remote uuid, and passes it to the subclass's onFinished(). run() calls execute(false), which
 * cancels any running copy and reports without the callback.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Sender;

abstract class BackToEditTask implements Action {
    /**
     * The callback is handed to onFinished at most once, because execute clears it on every call.
     */
    private SyncManagerImpl2 manager;
    private DbLocalDataImpl db;
    private Sender callback;
    private CopyTask task;

    private final TLObjectBrief brief;
    private LocalScene localScene;
    private LocalScene copiedScene;

    public BackToEditTask(SyncManagerImpl2 manager, DbLocalDataImpl db, Sender callback, TLObjectBrief brief) {
        this.manager = manager;
        this.db = db;
        this.callback = callback;
        this.brief = new TLObjectBrief(brief);
    }

    @Override
    public void run() {
        this.execute(false);
    }

    /**
     * Only a true argument passes the stored callback on; in both cases the callback field is
     * cleared, so a later call reports with a null callback.
     */
    public final TLObjectBrief execute(boolean forceError) {
        Sender snd = forceError ? callback : null;
        callback = null;

        if (task != null) {
            task.cancel();
            task = null;
        }

        // Target always comes from the stored brief; a finished copy is named by its local uuid,
        // otherwise the scene's remote uuid, falling back to the brief's own uuid when no scene
        // was taken.
        TLObjectBrief brief = new TLObjectBrief();
        brief.mType = TLObjectType.SCENE;
        brief.mTarget = this.brief.mTarget;
        if (copiedScene != null)
            brief.mUuidLocal = copiedScene.uuid;
        else
            brief.mUuid = localScene != null ? localScene.remoteUuid : this.brief.mUuid;

        // When CommonUtils.acceptsAtLevel rejects the built brief at level 0 with the app logger,
        // both onFinished and the caller get null.
        if (!CommonUtils.acceptsAtLevel(brief, TLALogger.getLogger(), 0))
            brief = null;

        onFinished(snd, brief, localScene);
        return brief;
    }

    public boolean isActive() {
        // Stays active from the moment a scene is taken until a copy result or cancel; execute
        // does not clear localScene.
        return task != null || localScene != null;
    }

    /**
     * The first call takes the scene, fills a missing brief uuid from it, and only goes on when
     * the scene is UPLOADING or UPLOADING_FAILED. With errorIfAny it stops after taking the scene.
     * Later calls must pass the same scene. A scene that has since left those states is reported
     * at once through execute(true), and a copy already running returns true without starting
     * another.
     */
    public boolean start(LocalScene scene, boolean errorIfAny) {
        if (scene == null)
            return false;

        // Initialize state
        if (localScene == null) {
            // Runs before the state check, so even a rejected scene can fill in the brief's remote
            // uuid.
            if (!this.brief.hasUuid() && scene.hasRemoteUuid())
                this.brief.mUuid = scene.remoteUuid;

            // Any other state rejects the scene without taking it, so a later call can still try
            // another scene.
            if (scene.state != LocalObject.State.UPLOADING &&
                    scene.state != LocalObject.State.UPLOADING_FAILED)
                return false;

            localScene = scene;
            if (errorIfAny)
                return false;
        } else if (localScene != scene)
            return false;
        else if (errorIfAny)
            return false;
        else if (scene.state != LocalObject.State.UPLOADING &&
                scene.state != LocalObject.State.UPLOADING_FAILED) {
            // The scene moved out of the upload states between calls, so the result is delivered
            // now instead of copying.
            TLALogger.debug("SyncManagerImpl2::TaskBackToEdit::start: started - scene not uploading/failed: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("SyncManagerImpl2::TaskBackToEdit::start: started - scene not uploading/failed: " + scene);
            execute(true);
            return false;
        } else if (task != null) {
            TLALogger.debug("SyncManagerImpl2::TaskBackToEdit::start: started - task in progress");
            return true;
        }
        // From here the scene is committed: UPLOADING becomes CANCELING_UPLOAD and
        // UPLOADING_FAILED becomes REMOVING, with a fresh timestamp that the copy task later
        // saves.
        TLALogger.debug("SyncManagerImpl2::TaskBackToEdit::start: go - scene: " + CommonUtils.describe(localScene));
        TLALogger.debugSensitive("SyncManagerImpl2::TaskBackToEdit::start: go - scene: " + localScene);

        // Start task
        localScene.state = localScene.state == LocalObject.State.UPLOADING
                ? LocalObject.State.CANCELING_UPLOAD
                : LocalObject.State.REMOVING;
        localScene.timestamp = ResourceMeta.currentTime();
        CopyTask copyTask = new CopyTask(this, db, localScene);
        copyTask.execute(SyncManagerImpl2.backExecutor);
        // Stored after the copy is launched; CopyTask.onPostExecute clears it before reporting.
        task = copyTask;
        return true;
    }

    protected abstract void onFinished(Sender callback, TLObjectBrief brief, LocalScene scene);

    /**
     * Builds and stores a local copy of the scene with all server identity stripped. It then hands
     * the copy back to its owner on the main thread.
     */
    private static class CopyTask extends BackgroundTask {
        private BackToEditTask owner;
        private final DbLocalDataImpl db;
        private final LocalScene scene;
        private long startTime;

        public CopyTask(BackToEditTask owner, DbLocalDataImpl db, LocalScene scene) {
            this.owner = owner;
            this.db = db;
            this.scene = scene;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped BackgroundTask entry point to the typed overload below.
            return doInBackground((Void[]) params);
        }

        protected LocalScene doInBackground(Void... params) {
            startTime = ResourceMeta.currentTime();

            LocalScene newScene = new LocalScene(scene, true, true);
            // The copy starts with no uuid, LOCAL state, the task's start time, no tag flags, no
            // extras and empty progress.
            newScene.uuid = null;
            newScene.state = LocalObject.State.LOCAL;
            newScene.timestamp = startTime;
            newScene.tagFlags = 0;
            newScene.extras.clear();
            // Extras were cleared just above, so this flag is the only extra left, and only when
            // the copy still carries a remote uuid.
            if (newScene.hasRemoteUuid())
                newScene.putBooleanExtra("scene_exists", true);
            newScene.progress.copyFrom(null);

            resetObject(newScene.mainContent);
            // Walking backwards keeps remove(i) from skipping entries: with tags [a, REMOVED b,
            // c], indices 2, 1, 0 are visited and b's removal does not shift a.
            for (int i = newScene.tags.size() - 1; i >= 0; --i) {
                LocalTag tag = (LocalTag) newScene.tags.get(i);
                if (tag.state == LocalTag.StateEditor.REMOVED) {
                    newScene.tags.remove(i);
                    continue;
                }

                // Only tags in REMOTE state lose their upload flags; every kept tag's content is
                // reset.
                if (tag.state == LocalTag.StateEditor.REMOTE)
                    tag.uploadFlags = 0;
                resetObject(tag.content);
            }

            // The old scene's CANCELING_UPLOAD or REMOVING state is saved before the copy is
            // added.
            db.saveSceneChangingInfo(scene);
            db.addScene(newScene);
            // The old-content links are still in place while addScene runs and are removed from
            // the in-memory copy only afterwards.
            clearOldContent(newScene.mainContent);
            for (Object tag : newScene.tags)
                clearOldContent(((LocalTag) tag).content);
            return newScene;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (owner == null)
                return;

            owner.task = null;
            // A null result leaves copiedScene unset, so execute falls back to the remote uuid.
            if (result != null)
                owner.copiedScene = (LocalScene) result.value;
            owner.execute(true);
        }

        /**
         * Clears the content's uuid, remote uri and upload extras, sets LOCAL state and the copy's
         * start time. The old-content link is read before the extras are pruned and then put back,
         * so it outlives the pruning.
         */
        private void resetObject(LocalContent content) {
            if (content == null)
                return;

            LocalContent oldContent = (LocalContent) content.extras.get("tmp.old.content");
            content.uuid = null;
            content.state = LocalObject.State.LOCAL;
            content.timestamp = startTime;
            content.remoteUri = null;
            content.removeTempExtras();
            content.removeExtrasWithPrefix("uploading.");
            content.extras.put("tmp.old.content", oldContent);
            if (oldContent != null) {
                oldContent.sourceUri = null;
                // The linked old content loses its source uri and keeps only extras whose keys
                // start with "uploading.".
                LocalObject.removeExtrasWithoutPrefix(oldContent.extras, "uploading.");
            }
        }

        private void clearOldContent(LocalContent content) {
            if (content != null)
                content.extras.remove("tmp.old.content");
        }
    }
}
