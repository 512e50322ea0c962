/*
 * Reads the account's scenes in the background and sorts them into upload, cancel-upload, remove
 * and keep groups. While reading, it counts this account's events and deletes other accounts'
 * events. On the main thread it merges in scenes and content added through addScene and
 * addObjects, then reports to the owner's config through onReadingCompleted. An unsuccessful or
 * empty result is reported as ERROR_INTERNAL with null data.
 */
package com.raldator.android.data.impl.sync;

import android.util.Pair;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.impl.DbLocalDataImpl;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

class SyncDataLoader extends BackgroundTask {
    private DbLocalDataImpl db;
    private TLObjectBrief brief;
    private SyncManagerImpl2 owner;
    /**
     * Filled by addScene while the loader runs and merged in onPostExecute; the background read
     * uses its own local list, not this field.
     */
    public ArrayList<LocalScene> scenes;
    /**
     * Content gathered by addObjects and merged into removedContent by uuid when the read
     * finishes.
     */
    public ArrayList<LocalContent> objects;

    public SyncDataLoader(SyncManagerImpl2 owner, DbLocalDataImpl db, TLObjectBrief brief) {
        this.owner = owner;
        this.brief = brief;
        this.db = db;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((Void[]) params);
    }

    protected Pair<TLRequestCompletion, SyncConfigData> doInBackground(Void... nothing) {
        SyncConfigData data = new SyncConfigData();

        // The database call takes the account's local uuid; this local list shadows the scenes
        // field.
        final ArrayList<LocalScene> scenes = db.getSceneNotLocalWithAccountAndMarkAsRemovingAnotherAccount(brief.mUuidLocal);
        if (!CommonUtils.isEmpty(scenes)) {
            // Sorting oldest first makes each LinkedHashMap group keep scenes in age order.
            Collections.sort(scenes, new SceneAgeComparator(this));
            for (LocalScene scene : scenes)
                classify(scene, data);
        }

        // Events of other accounts are deleted, and the count of this account's events is stored.
        data.eventCount = db.countAndDeleteOtherAccountEvents(brief.mUuidLocal);
        return new Pair<>(TLRequestCompletion.SUCCESS, data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(TaskResult result) {
        if (owner != null) {
            // Stays ERROR_INTERNAL unless the pair reports SUCCESS and carries non-null data.
            TLRequestCompletion completion = TLRequestCompletion.ERROR_INTERNAL;
            SyncConfigData data = null;
            Pair<TLRequestCompletion, SyncConfigData> pair = result == null ? null
                    : (Pair<TLRequestCompletion, SyncConfigData>) result.value;
            if (pair != null && pair.first == TLRequestCompletion.SUCCESS) {
                data = pair.second;
                if (data != null) {
                    // Add the additions
                    if (!CommonUtils.isEmpty(scenes)) {
                        // An added scene is classified only if its uuid is in none of the four
                        // groups. These additions land after the sorted scenes, so they are not in
                        // age order.
                        for (LocalScene scene : scenes)
                            if (!data.uploadScenes.containsKey(scene.uuid) &&
                                    !data.keepScenes.containsKey(scene.uuid) &&
                                    !data.removeScenes.containsKey(scene.uuid) &&
                                    !data.cancelUploadScenes.containsKey(scene.uuid))
                                classify(scene, data);
                    }
                    if (!CommonUtils.isEmpty(objects)) {
                        // Keyed by uuid, so a later object with the same uuid replaces an earlier
                        // one.
                        for (LocalContent object : objects)
                            data.removedContent.put(object.uuid, object);
                    }

                    completion = TLRequestCompletion.SUCCESS;
                }
            }
            owner.config.onReadingCompleted(completion, data);
        }
    }

    /**
     * Null is ignored and the list is created on first use.
     */
    public void addScene(LocalScene scene) {
        if (scene == null)
            return;

        if (scenes == null)
            scenes = new ArrayList<>();
        scenes.add(scene);
    }

    /**
     * A null or empty list is ignored.
     */
    public void addObjects(List<LocalContent> objects) {
        if (CommonUtils.isEmpty(objects))
            return;

        if (this.objects == null)
            this.objects = new ArrayList<>();
        this.objects.addAll(objects);
    }

    /**
     * Puts a scene into a group by its state; only upload and keep scenes are converted to
     * protocol form for the brief.
     */
    private void classify(LocalScene scene, SyncConfigData data) {
        boolean convertToRemote = true;
        LinkedHashMap<String, LocalScene> group;
        switch (scene.state) {
            case UPLOADING:
                group = data.uploadScenes;
                break;

            case CANCELING_UPLOAD:
                group = data.cancelUploadScenes;
                convertToRemote = false;
                break;

            case REMOVING:
                group = data.removeScenes;
                convertToRemote = false;
                break;

            // REMOVED scenes go into no group and are dropped from the result.
            case REMOVED:
                group = null;
                break;

            case REMOTE:
                // Remote scenes older than 12 hours are removed
                if (!scene.hasRemoteUuid() || scene.timestamp + 43200000L <= ResourceMeta.currentTime()) {
                    group = data.removeScenes;
                    convertToRemote = false;
                } else
                    group = data.keepScenes;
                break;

            case LOCAL:
            // LOCAL and any state not listed above are kept.
            default:
                group = data.keepScenes;
                break;
        }

        if (group != null) {
            if (convertToRemote)
                scene.toProtocolScene(LocalObject.ExportType.UI, brief);

            // A repeated uuid replaces the earlier scene but keeps its first insertion position in
            // the map.
            group.put(scene.uuid, scene);
        }
    }
}
