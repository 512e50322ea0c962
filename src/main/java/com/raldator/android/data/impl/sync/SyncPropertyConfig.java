/*
 * Tracks one user's sync configuration for a sync manager and answers upstream-scene queries from
 * it. recheck drives a read state (NOT_YET, IN_PROGRESS, SUCCEEDED, FAILED) from the manager's
 * start flag, storage readiness and logged-in user. It starts a SyncDataLoader on the work
 * executor, and onReadingCompleted hands back the loaded SyncConfigData. Once loaded, those maps
 * of upload, keep, remove and cancel-upload scenes, removed content and the event count serve the
 * UI getters, and the notify, remove, keep and event methods change them. Requests made before
 * loading succeeds are parked in per-URL handler items, which are pruned on success and cancelled
 * when the manager stops. Every change to the scene maps clears the cached list response and calls
 * notifyDependents.
 */
package com.raldator.android.data.impl.sync;

import android.text.TextUtils;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.android.data.RequestUris;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance belongs to one manager. Most public methods refuse work unless the manager is
 * started and the given brief, account or target matches the user recorded by the last state
 * change in recheck.
 */
class SyncPropertyConfig extends SyncProperty {

    /**
     * ObjectBriefFetchItem per upstream-scenes URL. It is created lazily by getUpstreamScenes and
     * set back to null, with its items cancelled, once the manager is no longer started.
     */
    HashMap upstreamSceneHandlers;
    /**
     * SceneUploadStatusItem per upload-status URL, built from the user and a scene's local uuid.
     * It is created lazily by getUpstreamSceneUploadData and cleared when the manager stops.
     */
    HashMap sceneUploadHandlers;
    /**
     * SceneThumbnailItem per thumbnail URL. The URL includes the size, so each size of a scene has
     * its own item.
     */
    HashMap thumbnailHandlers;

    /**
     * Set by editUpstreamScene. removeUpstreamScene offers every extracted scene to it before the
     * mark queue. cancelSceneEditor executes and drops it whenever the read state changes to
     * anything but SUCCEEDED.
     */
    BackToEditTask sceneEditor;

    final SyncManagerImpl2 manager;
    /**
     * Last list built by getListUpstreamScenesUi. Any change to keepScenes or uploadScenes sets it
     * to null so the next call rebuilds it, and recheck drops it together with syncData.
     */
    private Response cachedResponse;

    /**
     * Account brief recorded when recheck last applied a transition. It can be null. It is
     * compared with the manager's current brief to detect a user switch.
     */
    private TLObjectBrief user;
    private StatePropRead readState = StatePropRead.NOT_YET;
    /**
     * Loader in flight. It is non-null only while reading is IN_PROGRESS. onReadingCompleted
     * clears it before rechecking, and recheck cancels it when leaving IN_PROGRESS or on a user
     * switch.
     */
    private SyncDataLoader readTask;
    /**
     * Loaded data. onReadingCompleted sets it, and recheck discards it on any transition whose new
     * state is not SUCCEEDED or that involves a user switch, so outside IN_PROGRESS it is kept
     * only in SUCCEEDED.
     */
    private SyncConfigData syncData;

    public SyncPropertyConfig(final SyncManagerImpl2 manager) {
        this.manager = manager;
    }

    /**
     * The do/while(false) picks the first matching rule for the new state, and a transition is
     * applied only when the state changes or the user changed. Example: IN_PROGRESS, no readTask
     * because the loader finished, syncData non-null gives SUCCEEDED, and the pending handlers are
     * pruned.
     */
    @Override
    void recheck() {
        StatePropRead readStateNew = readState;
        // Computed before the checks, so switching from one logged-in user to another forces a
        // fresh read even from SUCCEEDED. When the new brief is null, the NOT_YET rule wins
        // instead.
        boolean userChanged = !CommonUtils.equalsNullSafe(user, manager.accountUser.getBrief());

        do {
            if (!manager.isStarted()) {
                readStateNew = StatePropRead.NOT_YET;
                break;
            }

            if (!manager.storage.getReady()) {
                readStateNew = StatePropRead.NOT_YET;
                break;
            }

            if (manager.accountUser.getBrief() == null) {
                readStateNew = StatePropRead.NOT_YET;
                break;
            }

            // A user switch always restarts reading, whatever the current state.
            if (userChanged) {
                readStateNew = StatePropRead.IN_PROGRESS;
                break;
            }

            if (readState == StatePropRead.NOT_YET) {
                readStateNew = StatePropRead.IN_PROGRESS;
                break;
            }

            // Only IN_PROGRESS with no running loader may settle. SUCCEEDED and FAILED stay as
            // they are, and IN_PROGRESS with a loader still running waits for onReadingCompleted.
            if ((readState != StatePropRead.IN_PROGRESS) || (readTask != null)) {
                break;
            }

            // The loader has finished, so a null result here means the read failed.
            if (syncData != null) {
                readStateNew = StatePropRead.SUCCEEDED;
            } else {
                readStateNew = StatePropRead.FAILED;
            }
        } while (false);

        // Calls that change nothing skip straight to the stop cleanup below.
        if ((readState != readStateNew) || userChanged) {
            TLALogger.debug("SyncPropertyConfig::recheck: new=" + readStateNew + " was=" + readState);

            // Data from a previous user or an abandoned read must not be served, so both the data
            // and the list built from it are dropped.
            if ((readStateNew != StatePropRead.SUCCEEDED) || userChanged) {
                if (syncData != null) {
                    TLALogger.debug("SyncPropertyConfig::recheck: new=" + readStateNew + " was=" + readState + " - reset data");
                    syncData = null;
                }
                cachedResponse = null;
            }

            // On a user switch that stays IN_PROGRESS, the old user's loader is cancelled here and
            // readTask becomes null. That null lets the next block start a loader for the new
            // user.
            if ((readStateNew != StatePropRead.IN_PROGRESS) || userChanged) {
                if (readTask != null) {
                    readTask.cancel();
                    readTask = null;
                }
            }

            // The loader gets the current brief, and scenes or content reported while it runs are
            // passed to it through addScene and addObjects.
            if ((readStateNew == StatePropRead.IN_PROGRESS) && (readTask == null)) {
                TLALogger.debug("SyncPropertyConfig::recheck: new=" + readStateNew + " was=" + readState + " - schedule reading");
                final SyncDataLoader task = new SyncDataLoader(manager, manager.context.getLocalData(), manager.accountUser.getBrief());
                task.execute(manager.context.getWorkExecutor(), new Void[0]);
                readTask = task;
            }

            // The state and user are updated only after the loader is scheduled. The user is
            // recorded even when the new brief is null.
            readState = readStateNew;
            user = manager.accountUser.getBrief();

            // On success, parked requests are pruned against the loaded data. Leaving SUCCEEDED
            // cancels any pending edit.
            if (readState == StatePropRead.SUCCEEDED) {
                refreshUpstreamScenes();
                refreshSceneUploads();
                refreshThumbnails();
            } else  {
                cancelSceneEditor();
            }

            notifyDependents();
        }

        // Runs on every call, not just on transitions. Each map field is set to null before its
        // items are cancelled, so later requests start a fresh map.
        if (!manager.isStarted()) {
            if (upstreamSceneHandlers != null) {
                final HashMap handlers = upstreamSceneHandlers;
                upstreamSceneHandlers = null;
                for (final Object item : handlers.values()) {
                    ((ObjectBriefFetchItem) item).cancel();
                }
            }

            if (sceneUploadHandlers != null) {
                final HashMap handlers = sceneUploadHandlers;
                sceneUploadHandlers = null;
                for (final Object item : handlers.values()) {
                    ((SceneUploadStatusItem) item).cancel();
                }
            }

            if (thumbnailHandlers != null) {
                final HashMap handlers = thumbnailHandlers;
                thumbnailHandlers = null;
                for (final Object item : handlers.values()) {
                    ((SceneThumbnailItem) item).cancel();
                }
            }
        }
    }

    /**
     * Called with the loader's result. readTask is cleared first because recheck settles
     * IN_PROGRESS only when no loader remains. A null syncData then makes recheck choose FAILED.
     */
    void onReadingCompleted(final TLRequestCompletion code, final SyncConfigData syncData) {
        TLALogger.debug("SyncPropertyConfig::onReadingCompleted: code=" + code);
        readTask = null;
        this.syncData = syncData;
        if (this.syncData != null) {
            TLALogger.debug("SyncPropertyConfig::onReadingCompleted: got data: up=" + this.syncData.uploadScenes.size()
                    + " keep=" + this.syncData.keepScenes.size()
                    + " remove=" + this.syncData.removeScenes.size()
                    + " remove.content=" + this.syncData.removedContent.size()
                    + " cancelup=" + this.syncData.cancelUploadScenes.size()
                    + " evt.up=" + this.syncData.eventCount
            );
        }
        recheck();
    }

    /**
     * Returns null for another user or before reading succeeds. Otherwise it first moves expired
     * kept scenes to removeScenes, then returns the cached list or builds a new one. This getter
     * can itself call notifyDependents when something expired.
     */
    public Response getListUpstreamScenesUi(final TLObjectBrief objectBrief) {
        Response response = null;

        do {
            if (!CommonUtils.equalsNullSafe(objectBrief, user)) {
                TLALogger.debug("SyncPropertyConfig::getListUpstreamScenesUi: different user");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::getListUpstreamScenesUi: not ready");
                break;
            }

            boolean dirty = false;
            if (syncData != null) {
                final long now = ResourceMeta.currentTime();
                LinkedHashMap expiredScenes = null;

                final Iterator iter = syncData.keepScenes.entrySet().iterator();
                while (iter.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iter.next();
                    final LocalScene scene = (LocalScene) entry.getValue();

                    // Only scenes still in REMOTE state can expire.
                    if (scene.state == LocalObject.State.REMOTE) {
                        // 43200000 ms is 12 hours. Example: a scene stamped at T is still kept at
                        // T+11h and expires at T+12h or later.
                        if ((scene.timestamp + 43200000L) <= now) {
                            if (null == expiredScenes) {
                                expiredScenes = new LinkedHashMap();
                            }
                            expiredScenes.put(scene.uuid, scene);
                        }
                    }
                }

                // Expired scenes are collected first and removed afterwards, because removing from
                // keepScenes while iterating its entry set would make the iterator throw
                // ConcurrentModificationException.
                if (expiredScenes != null) {
                    TLALogger.debug("SyncPropertyConfig::getListUpstreamScenesUi: remove expired scenes: " + CommonUtils.toDebugString(expiredScenes.values()));
                    final Iterator iter1 = expiredScenes.keySet().iterator();
                    while (iter1.hasNext()) {
                        syncData.keepScenes.remove(iter1.next());
                    }

                    syncData.removeScenes.putAll(expiredScenes);

                    dirty = true;
                }
            }

            // The cached list may still contain the expired scenes, so it is dropped before the
            // lookup below.
            if (dirty) {
                cachedResponse = null;
                notifyDependents();
            }

            if (cachedResponse != null) {
                response = cachedResponse;
                break;
            }

            // Kept scenes are added first, then uploads. The final reverse puts uploads ahead of
            // kept scenes and inverts the iteration order within each group. Scenes without a
            // remote scene are skipped.
            final TLApiRequestGetSceneStreamBase.Response data = new TLApiRequestGetSceneStreamBase.Response();
            if (syncData != null) {
                data.mList.ensureCapacity(syncData.keepScenes.size() + syncData.uploadScenes.size());

                final Iterator iter = syncData.keepScenes.entrySet().iterator();
                while (iter.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iter.next();
                    final LocalScene scene = (LocalScene) entry.getValue();

                    final TLScene remoteScene = scene.getRemoteScene();
                    if (remoteScene != null) {
                        data.mList.add(remoteScene);
                    }
                }

                final Iterator iter1 = syncData.uploadScenes.entrySet().iterator();
                while (iter1.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iter1.next();
                    final LocalScene scene = (LocalScene) entry.getValue();

                    // Uploads that the upload queue still reports as cancelable are left out of
                    // the list.
                    if (!manager.queueUpload.isCancelable(scene)) {
                        final TLScene remoteScene = scene.getRemoteScene();
                        if (remoteScene != null) {
                            data.mList.add(remoteScene);
                        }
                    }
                }

                Collections.reverse(data.mList);
            }

            // The response is stamped with the build time and the per-user upstream-scenes URI,
            // the same URL getUpstreamScenes keys its handlers by.
            ResourceMeta meta = new ResourceMeta();
            meta.timestamp = ResourceMeta.currentTime();
            meta.uri = RequestUris.buildObjectUrl(user, "upstreamscenes:///");

            response = new Response(meta, data);
            cachedResponse = response;
        } while (false);

        return response;
    }

    /**
     * Values are copied into an array first, so the loop does not walk the live map while each
     * item runs pruneHandlers.
     */
    private void refreshUpstreamScenes() {
        if (!CommonUtils.isEmpty(upstreamSceneHandlers)) {
            final ObjectBriefFetchItem[] holding = new ObjectBriefFetchItem[upstreamSceneHandlers.size()];
            upstreamSceneHandlers.values().toArray(holding);

            for (final ObjectBriefFetchItem item : holding) {
                item.pruneHandlers();
            }
        }
    }

    /**
     * Always returns a LoadResult. It is empty when refused or failed, and holds the built list
     * directly in SUCCEEDED. In NOT_YET or IN_PROGRESS it returns the per-URL item's get(sender),
     * and refreshUpstreamScenes prunes those items once reading succeeds.
     */
    public LoadResult getUpstreamScenes(final TLObjectBrief objectBrief, final Sender sender) {
        TLALogger.debug("SyncPropertyConfig::getUpstreamScenes: ");

        LoadResult loadResult = null;
        do {
            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScenes: not started");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScenes: no user logged in");
                break;
            }

            if (!CommonUtils.equalsNullSafe(objectBrief, user)) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScenes: not current user");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScenes: configuration failed");
                break;
            }

            if (readState == StatePropRead.SUCCEEDED) {
                final Response response = Response.castTo(Object.class, getListUpstreamScenesUi(user));
                loadResult = new LoadResult(response, null);
                break;
            }

            final String url = RequestUris.buildObjectUrl(user, "upstreamscenes:///");
            if (upstreamSceneHandlers == null) {
                upstreamSceneHandlers = new HashMap();
            }

            // One item per URL is shared by all senders asking while reading is pending.
            ObjectBriefFetchItem item = (ObjectBriefFetchItem) upstreamSceneHandlers.get(url);
            if (item == null) {
                item = new SyncUploadRemoveTask(this, this, url, user);
                upstreamSceneHandlers.put(url, item);
            }

            loadResult = item.get(sender);
        } while (false);

        if (loadResult == null) {
            loadResult = new LoadResult(null, null);
        }

        return loadResult;
    }


    /**
     * Returns null when the scene is not found or reading has not succeeded. It returns localInfo
     * itself when the stored progress matches it, and otherwise a new SceneUploadInfo. Upload
     * scenes are checked before kept scenes.
     */
    public SceneUploadInfo getUpstreamSceneCopy(final TLObjectBrief objectBrief, final String sceneUuid, final SceneUploadInfo localInfo) {
        SceneUploadInfo result = null;
        do {
            if (!CommonUtils.equalsNullSafe(objectBrief, user)) {
                break;
            }

            if (TextUtils.isEmpty(sceneUuid)) {
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                break;
            }

            if (syncData == null) {
                break;
            }

            final LocalScene localScene0 = (LocalScene) syncData.uploadScenes.get(sceneUuid);
            if (localScene0 != null) {
                // Either the queue's getPaused result or bit 1 of tagFlags forces the returned
                // state to PAUSE. removeUpstreamScene clears that bit.
                boolean isUploading = manager.queueUpload.getPaused();
                boolean wasUploading = ((localScene0.tagFlags & 1) != 0);
                // Progress is compared and copied under the scene's lock. A matching localInfo is
                // still replaced when either flag is set and the stored state is not PAUSE, so the
                // caller receives the forced PAUSE.
                synchronized (localScene0) {
                    if (!CommonUtils.matchesItem(localInfo, localScene0.progress, 1)
                            || (isUploading || wasUploading) && (localScene0.progress.state != SceneUploadState.PAUSE))
                    {
                        result = new SceneUploadInfo(localScene0.progress);
                        if (isUploading || wasUploading) {
                            result.state = SceneUploadState.PAUSE;
                        }
                    } else {
                        result = localInfo;
                    }
                }
                break;
            }

            final LocalScene localScene1 = (LocalScene) syncData.keepScenes.get(sceneUuid);
            if (localScene1 != null) {
                if (!CommonUtils.matchesItem(localInfo, localScene1.progress, 1)) {
                    result = new SceneUploadInfo(localScene1.progress);
                } else {
                    result = localInfo;
                }
                break;
            }
        } while (false);

        // Only a new copy gets the uuid, so the caller's own localInfo is never changed here.
        if ((result != null) && (result != localInfo)) {
            result.uuid = sceneUuid;
        }

        return result;
    }

    /**
     * Prunes every upload-status item, through an array copy like refreshUpstreamScenes.
     */
    public void refreshSceneUploads() {
        if (!CommonUtils.isEmpty(sceneUploadHandlers)) {
            final SceneUploadStatusItem[] holding = new SceneUploadStatusItem[sceneUploadHandlers.size()];
            sceneUploadHandlers.values().toArray(holding);
            for (final SceneUploadStatusItem item : holding) {
                item.pruneHandlers();
            }
        }
    }

    /**
     * Linear search over the items. Only the first item whose sceneUuid matches is pruned, and an
     * empty uuid or no items does nothing.
     */
    public void refreshSceneUpload(final String sceneUuid) {
        do {
            if (TextUtils.isEmpty(sceneUuid)) {
                break;
            }

            if (CommonUtils.isEmpty(sceneUploadHandlers)) {
                break;
            }

            final Iterator iter = sceneUploadHandlers.values().iterator();
            SceneUploadStatusItem item = null;
            while (iter.hasNext()) {
                final SceneUploadStatusItem test = (SceneUploadStatusItem) iter.next();
                if (CommonUtils.equalsNullSafe(sceneUuid, test.sceneUuid)) {
                    item = test;
                    break;
                }
            }
            if (item != null) {
                item.pruneHandlers();
            }
        } while (false);
    }

    /**
     * Unlike getListUpstreamScenesUi, this accepts NOT_YET and IN_PROGRESS and refuses only
     * FAILED. An empty result comes back when it refuses.
     */
    public LoadResult getUpstreamSceneUploadData(final TLObjectBrief objectBrief, final TLObjectBrief sceneBrief, final Sender sender) {

        LoadResult result = null;
        do {
            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamSceneUploadData: not started");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamSceneUploadData: no user logged in");
                break;
            }

            if (!CommonUtils.equalsNullSafe(objectBrief, user)) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamSceneUploadData: not current user");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamSceneUploadData: configuration failed");
                break;
            }

            if (!CommonUtils.acceptsAtLevel(sceneBrief, TLALogger.getLogger(), 0)) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamSceneUploadData: invalid scene");
                break;
            }

            String sceneUuid = sceneBrief.mUuidLocal;

            // Without a local uuid the scene is looked up by its remote uuid, first in
            // uploadScenes and then in keepScenes. That lookup needs syncData, so before loading
            // such a brief gets an empty result.
            if (TextUtils.isEmpty(sceneUuid)) {
                LocalScene localScene = null;
                if (syncData != null) {
                    localScene = SyncConfigData.findScene(syncData.uploadScenes, null, sceneBrief.mUuid, null);
                    if (localScene == null) {
                        localScene = SyncConfigData.findScene(syncData.keepScenes, null, sceneBrief.mUuid, null);
                    }
                }
                if (localScene == null) {
                    break;
                }
                sceneUuid = localScene.uuid;
            }

            // Items are keyed by the URL built from the user and the local uuid, so all senders
            // for one scene share one item.
            final String url = SceneUploadStatusItem.fetchUploadStatus(user, sceneUuid);
            if (sceneUploadHandlers == null) {
                sceneUploadHandlers = new HashMap();
            }

            SceneUploadStatusItem item = (SceneUploadStatusItem) sceneUploadHandlers.get(url);
            if (item == null) {
                item = new SyncRemoveTask(this, this, url, user, sceneUuid);
                sceneUploadHandlers.put(url, item);
            }

            result = item.get(sender);
        } while (false);

        if (result == null) {
            result = new LoadResult(null, null);
        }

        return result;
    }

    /**
     * Has three outcomes that callers tell apart. LocalScene.EMPTY is returned for refusals,
     * failure or a missing scene. null means reading has not finished. Otherwise a new LocalScene
     * is built from the stored one.
     */
    public LocalScene getUpstreamScene(final TLObjectBrief objectBrief, final String sceneUuid, final boolean debug) {
        LocalScene result = LocalScene.EMPTY;
        do {
            if (TextUtils.isEmpty(sceneUuid)) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: no scene uuid");
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: not started");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: no user logged in");
                break;
            }

            if (!CommonUtils.equalsNullSafe(objectBrief, user)) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: not current user[" + CommonUtils.describe(objectBrief) + "]");
                TLALogger.debugSensitive("SyncPropertyConfig::getUpstreamScene: not current user[" + objectBrief + "]");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: configuration failed");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                if (debug) {
                    TLALogger.debug("SyncPropertyConfig::getUpstreamScene: not ready yet");
                }
                result = null;
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: no configuration");
                break;
            }

            // Upload scenes take priority when a uuid appears in both maps.
            LocalScene item = (LocalScene) syncData.uploadScenes.get(sceneUuid);
            if (item == null) {
                item = (LocalScene) syncData.keepScenes.get(sceneUuid);
            }

            if (item == null) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamScene: scene not found");
                break;
            }

            // The new LocalScene is built while holding the stored scene's lock.
            synchronized (item) {
                result = new LocalScene(item, true);
            }
        } while (false);

        return result;
    }

    /**
     * Prunes every thumbnail item, through an array copy like refreshUpstreamScenes.
     */
    private void refreshThumbnails() {
        if (!CommonUtils.isEmpty(thumbnailHandlers)) {
            final SceneThumbnailItem[] holding = new SceneThumbnailItem[thumbnailHandlers.size()];
            thumbnailHandlers.values().toArray(holding);
            for (final SceneThumbnailItem item : holding) {
                item.pruneHandlers();
            }
        }
    }

    /**
     * EMPTY from getUpstreamScene stops here with an empty result. A null result (not ready) falls
     * through, so a thumbnail item is still created, with a null scene.
     */
    public LoadResult getUpstreamSceneThumbnail(final TLObjectBrief objectBrief, final TLObjectBrief sceneBrief, final TLThumbnailSize size, final Sender sender) {
        TLALogger.debug("SyncPropertyConfig::getUpstreamSceneThumbnail: ");

        LoadResult loadResult = null;
        do {
            if (!CommonUtils.acceptsAtLevel(sceneBrief, TLALogger.getLogger(), 4)) {
                TLALogger.debug("SyncPropertyConfig::getUpstreamSceneThumbnail: invalid scene");
                break;
            }

            final LocalScene localScene = getUpstreamScene(objectBrief, sceneBrief.mUuidLocal, true);
            if (localScene == LocalScene.EMPTY) {
                break;
            }

            // If the scene has a thumbnail url, the network bitmap loader is used and no thumbnail
            // item is created.
            if ((localScene != null) && !CommonUtils.isEmpty(localScene.thumbnailUrl)) {
                loadResult = manager.context.getDataProvider().getBitmapFromNetwork(localScene.thumbnailUrl, sender);
                break;
            }

            // The size is part of the key, so each size of a scene gets its own item.
            final String url = SceneThumbnailItem.buildThumbnailUrl(user, sceneBrief.mUuidLocal, size);
            if (thumbnailHandlers == null) {
                thumbnailHandlers = new HashMap();
            }

            SceneThumbnailItem item = (SceneThumbnailItem) thumbnailHandlers.get(url);
            if (item == null) {
                item = new SyncThumbnailRemoveTask(this, manager.context.getApplication(), this, url, user, sceneBrief.mUuidLocal, size,  localScene, manager.context.getSerialExecutor());
                thumbnailHandlers.put(url, item);
            }

            loadResult = item.get(sender);
        } while (false);

        if (loadResult == null) {
            loadResult = new LoadResult(null, null);
        }

        return loadResult;
    }

    /**
     * In SUCCEEDED the scene is prepared for UI export and stored in uploadScenes, replacing any
     * entry with the same uuid. While IN_PROGRESS it is handed to the running loader instead. In
     * NOT_YET it is dropped.
     */
    public void notifySceneScheduledToUpload(final LocalScene localScene) {
        TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: scene: " + CommonUtils.describe(localScene));
        TLALogger.debugSensitive("SyncPropertyConfig::notifySceneScheduledToUpload: scene: " + localScene);

        boolean shouldRefresh = false;

        do {
            if (localScene == null) {
                TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: no scene");
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: not started");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: config failed");
                break;
            }

            if (readState == StatePropRead.NOT_YET) {
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: no user");
                break;
            }

            // Only scenes whose account equals the current user's local uuid are taken.
            if (!CommonUtils.equalsNullSafe(user.mUuidLocal, localScene.account)) {
                // not our user
                TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: user differs: user: " + CommonUtils.describe(user) + " scene: " + CommonUtils.describe(localScene));
                TLALogger.debugSensitive("SyncPropertyConfig::notifySceneScheduledToUpload: user differs: user: " + user + " scene: " + localScene);
                break;
            }

            if (readState == StatePropRead.SUCCEEDED) {
                if (syncData == null) {
                    // no data
                    TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: no data in succeeded state");
                    break;
                }

                // The stored scene is a new LocalScene built from the caller's, so later changes
                // to the argument do not reach uploadScenes through this entry.
                final LocalScene copy = new LocalScene(localScene, true);
                copy.toProtocolScene(LocalObject.ExportType.UI, user);

                syncData.uploadScenes.put(localScene.uuid, copy);
                cachedResponse = null;

                shouldRefresh = true;
                break;
            }

            // IN_PROGRESS with no loader drops the scene, since there is neither data nor a task
            // to take it.
            if (readTask == null) {
                TLALogger.debug("SyncPropertyConfig::notifySceneScheduledToUpload: in progress but no task");
                break;
            }

            readTask.addScene(new LocalScene(localScene, true));
        } while (false);

        if (shouldRefresh) {
            notifyDependents();
        }
    }

    /**
     * Records removed content by uuid, where a repeated uuid overwrites the earlier entry. The
     * cached list is not cleared, because it is built only from scenes. Unlike the scene
     * notification, no user check is made.
     */
    public void notifyContentRemoved(final List objects) {
        TLALogger.debug("SyncPropertyConfig::notifyContentRemoved: list: " + objects);
        boolean shouldRefresh = false;
        do {
            if (CommonUtils.isEmpty(objects)) {
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::notifyContentRemoved: not started");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::notifyContentRemoved: config failed");
                break;
            }

            if (readState == StatePropRead.NOT_YET) {
                break;
            }

            if (readState == StatePropRead.SUCCEEDED) {
                if (syncData == null) {
                    // no data
                    TLALogger.debug("SyncPropertyConfig::notifyContentRemoved: no data in succeeded state");
                    break;
                }

                // Each element is cast to LocalContent, so any other element type throws
                // ClassCastException partway through, after earlier elements were already stored.
                final Iterator iter = objects.iterator();
                while (iter.hasNext()) {
                    final LocalContent content = (LocalContent) iter.next();
                    syncData.removedContent.put(content.uuid, content);
                }

                shouldRefresh = true;
                break;
            }

            if (readTask == null) {
                TLALogger.debug("SyncPropertyConfig::notifyContentRemoved: in progress but no task");
                break;
            }

            readTask.addObjects(objects);
        } while (false);

        if (shouldRefresh) {
            notifyDependents();
        }
    }

    /**
     * When localScene is given, its uuid and remoteUuid replace both string arguments. keepScenes is
     * searched first, then uploadScenes. A scene that is found, or one already being cancelled or
     * removed, is given to the scene editor or a remover task. If neither accepts it, it is queued
     * in the data for later.
     */
    public void removeUpstreamScene(String sceneUuid, String sceneUuid2, final LocalScene localScene) {
        TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: l.uuid[" + sceneUuid + "] r.uuid[" + sceneUuid2 + "] scene: " + CommonUtils.describe(localScene));
        TLALogger.debugSensitive("SyncPropertyConfig::removeUpstreamScene: l.uuid[" + sceneUuid + "] r.uuid[" + sceneUuid2 + "] scene: " + localScene);
        boolean shouldRefresh = false;
        boolean shouldRunTask = false;
        boolean normalRemove = true;

        LocalScene extractedScene = null;
        do {
            if (localScene != null) {
                sceneUuid = localScene.uuid;
                sceneUuid2 = localScene.remoteUuid;
            }

            // Either uuid is enough, because findScene is given both.
            if (TextUtils.isEmpty(sceneUuid) && TextUtils.isEmpty(sceneUuid2)) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: no uuid");
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: not started");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: config failed");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: config not ready");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: no user");
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: no data");
                break;
            }

            // A kept scene leaves with normalRemove set and shouldRunTask clear. Unless the editor
            // takes it, it goes to markToRemove, or to removeScenes if that refuses.
            extractedScene = SyncConfigData.findScene(syncData.keepScenes, sceneUuid, sceneUuid2, localScene);
            if (extractedScene != null) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: extracted from keep: " + CommonUtils.describe(extractedScene));
                TLALogger.debugSensitive("SyncPropertyConfig::removeUpstreamScene: extracted from keep: " + extractedScene);
                syncData.keepScenes.remove(extractedScene.uuid);
                break;
            }

            extractedScene = SyncConfigData.findScene(syncData.uploadScenes, sceneUuid, sceneUuid2, localScene);
            if (extractedScene != null) {
                TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: extracted from upload: " + CommonUtils.describe(extractedScene));
                TLALogger.debugSensitive("SyncPropertyConfig::removeUpstreamScene: extracted from upload: " + extractedScene);

                // If the upload queue does not remove it, the scene stays in uploadScenes. The
                // list is invalidated, the editor is started with true, and extractedScene is
                // nulled so the final step is skipped. No notify follows here.
                if (!manager.queueUpload.removeUpstreamScene(extractedScene)) {
                    cachedResponse = null;
                    if (sceneEditor != null) {
                        sceneEditor.start(extractedScene, true);
                    }
                    extractedScene = null;
                    break;
                }

                // Clears the bit that getUpstreamSceneCopy reads as an ongoing upload.
                extractedScene.tagFlags &= ~1;
                syncData.uploadScenes.remove(extractedScene.uuid);

                shouldRefresh = true;
                shouldRunTask = true;
                break;
            }

            // The scene is in neither map. A passed scene already CANCELING_UPLOAD goes straight
            // to cancelUploadScenes if the editor does not take it. A REMOVING or REMOVED scene
            // goes straight to removeScenes. Neither case asks the mark queue.
            if (localScene != null) {
                final LocalScene tmpScene = localScene;
                if (tmpScene.state == LocalObject.State.CANCELING_UPLOAD) {
                    shouldRefresh = true;
                    shouldRunTask = true;
                    normalRemove = false;
                    extractedScene = tmpScene;
                    break;
                }
                if ((tmpScene.state == LocalObject.State.REMOVING) || (tmpScene.state == LocalObject.State.REMOVED)) {
                    normalRemove = false;
                    extractedScene = tmpScene;
                    break;
                }
            }

            TLALogger.debug("SyncPropertyConfig::removeUpstreamScene: nothing to be done for l.uuid[" + sceneUuid + "] r.uuid[" + sceneUuid2 + "] scene: " + CommonUtils.describe(localScene));
            TLALogger.debugSensitive("SyncPropertyConfig::removeUpstreamScene: nothing to be done for l.uuid[" + sceneUuid + "] r.uuid[" + sceneUuid2 + "] scene: " + localScene);
            extractedScene = null;
        } while (false);

        // The editor gets the first chance with false. Only if there is no editor or it declines
        // does the mark queue or a queue in syncData get the scene.
        if (extractedScene != null) {
            if (sceneEditor == null || !sceneEditor.start(extractedScene, false)) {
                // shouldRunTask marks the upload-cancel path and chooses between
                // cancelUploadScenes and removeScenes. The mark queue is only consulted when
                // normalRemove is set, and a mark queue that refuses also leads to queuing.
                if (!normalRemove || (shouldRunTask && !manager.markQueue.markToCancel(extractedScene)) ||
                        (!shouldRunTask && !manager.markQueue.markToRemove(extractedScene))) {
                    if (shouldRunTask) {
                        syncData.cancelUploadScenes.put(extractedScene.uuid, extractedScene);
                    } else {
                        syncData.removeScenes.put(extractedScene.uuid, extractedScene);
                    }
                }
            }
            // Refresh happens for every extracted scene, including one taken by the editor.
            shouldRefresh = true;
        }

        if (shouldRefresh) {
            cachedResponse = null;
            notifyDependents();
        }
    }

    /**
     * Moves a scene from uploadScenes to keepScenes, keyed by the scene's own uuid. A uuid found
     * only in keepScenes or nowhere changes nothing.
     */
    public void keepUpstreamScene(String sceneUuid) {
        TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: scene uuid[" + sceneUuid + "]");
        boolean shouldRefresh = false;
        do {
            if (TextUtils.isEmpty(sceneUuid)) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: no uuid");
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: not started");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: config failed");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: config not ready");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: no user");
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: no data");
                break;
            }

            LocalScene scene = (LocalScene) syncData.uploadScenes.remove(sceneUuid);
            if (scene == null) {
                TLALogger.debug("SyncPropertyConfig::keepUpstreamScene: scene not found in upload[" + sceneUuid + "]");
                break;
            }

            syncData.keepScenes.put(scene.uuid, scene);
            shouldRefresh = true;
        } while (false);

        if (shouldRefresh) {
            cachedResponse = null;
            notifyDependents();
        }
    }

    /**
     * The editor is executed with true and then dropped. The next edit always starts with a new
     * editor.
     */
    private void cancelSceneEditor() {
        if (sceneEditor != null) {
            sceneEditor.execute(true);
            sceneEditor = null;
        }
    }

    /**
     * Any earlier edit is cancelled before the new editor is created. removeUpstreamScene then
     * extracts the scene and offers it to that editor. If the editor is still active afterwards it
     * is returned as the callback; otherwise execute(false) supplies an immediate response.
     * Refusals return a LoadResult with both parts null.
     */
    public LoadResult editUpstreamScene(final TLObjectBrief objectBrief, final Sender sender) {
        TLALogger.debug("SyncPropertyConfig::editUpstreamScene: scene: " + CommonUtils.describe(objectBrief));
        TLALogger.debugSensitive("SyncPropertyConfig::editUpstreamScene: scene: " + objectBrief);

        Response response = null;
        BackToEditTask callback = null;
        do {
            if (sender == null) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: no data handler");
                break;
            }

            if (!CommonUtils.acceptsAtLevel(objectBrief, TLALogger.getLogger(), 0)) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: invalid scene: " + CommonUtils.describe(objectBrief));
                TLALogger.debugSensitive("SyncPropertyConfig::editUpstreamScene: invalid scene: " + objectBrief);
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: not started");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: config not ready(st=" + readState + ")");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: no user");
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: no data");
                break;
            }

            // Targets are compared with != rather than equals.
            if (objectBrief.mTarget != user.mTarget) {
                TLALogger.debug("SyncPropertyConfig::editUpstreamScene: alien user");
                break;
            }

            cancelSceneEditor();

            sceneEditor = new SyncUploadCompletion(this, manager, manager.context.getLocalData(), sender, objectBrief);

            removeUpstreamScene(objectBrief.mUuidLocal, objectBrief.mUuid, null);

            if (sceneEditor.isActive()) {
                callback = sceneEditor;
            } else {
                response = new Response(new ResourceMeta(), sceneEditor.execute(false));
            }
        } while (false);

        return new LoadResult(response, callback);
    }

    /**
     * True while a found scene is less than 5 minutes old (300000 ms). Example: stamped at T and
     * asked at T+4min, 240000 is below 300000, so the result is true. An upload scene also gives
     * true while the queue reports it uploading. Unknown scenes give false.
     */
    public boolean needToRefreshRemoteCache(TLObjectBrief objectBrief) {
        boolean result = false;
        do {
            if (!CommonUtils.acceptsAtLevel(objectBrief, TLALogger.getLogger(), 0)) {
                TLALogger.debug("SyncPropertyConfig::needToRefreshRemoteCache: invalid scene: " + CommonUtils.describe(objectBrief));
                TLALogger.debugSensitive("SyncPropertyConfig::needToRefreshRemoteCache: invalid scene: " + objectBrief);
                break;
            }

            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::needToRefreshRemoteCache: not started");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::needToRefreshRemoteCache: config not ready(st=" + readState + ")");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::needToRefreshRemoteCache: no user");
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::needToRefreshRemoteCache: no data");
                break;
            }

            if (objectBrief.mTarget != user.mTarget) {
                TLALogger.debug("SyncPropertyConfig::needToRefreshRemoteCache: alien user");
                break;
            }

            long now = ResourceMeta.currentTime();

            // Kept scenes are searched before uploads, matching either the local or the remote
            // uuid.
            LocalScene scene = SyncConfigData.findScene(syncData.keepScenes, objectBrief.mUuidLocal, objectBrief.mUuid, null);
            if (scene != null) {
                result = !(scene.timestamp + 300000L <= now);
                break;
            }

            scene = SyncConfigData.findScene(syncData.uploadScenes, objectBrief.mUuidLocal, objectBrief.mUuid, null);
            if (scene != null) {
                result = (manager.queueUpload.isUploading(scene) || !(scene.timestamp + 300000L <= now));
                break;
            }
        } while (false);
        return result;
    }

    /**
     * Only keepScenes is searched. A scene that exists only in uploadScenes, or any refused check,
     * yields null.
     */
    public String getRemoteSceneUuid(String localSceneUuid, final TLApiTarget target) {
        String remoteSceneUuid = null;

        do {
            if (TextUtils.isEmpty(localSceneUuid)) {
                break;
            }

            if (!manager.isStarted()) {
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                break;
            }

            if (user == null) {
                break;
            }

            if (syncData == null) {
                break;
            }

            if (target != user.mTarget) {
                break;
            }

            final LocalScene localScene = SyncConfigData.findScene(syncData.keepScenes, localSceneUuid, null, null);
            if (localScene == null) {
                break;
            }

            remoteSceneUuid = localScene.remoteUuid;
        } while (false);

        return remoteSceneUuid;
    }

    /**
     * Every accepted event increments the count and rechecks the event upload queue.
     */
    public void onEventAdded() {
        TLALogger.debug("SyncPropertyConfig::onEventAdded: ");
        boolean refresh = false;
        do {
            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::onEventAdded: not started");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::onEventAdded: config failed");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::onEventAdded: config not ready");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::onEventAdded: no user");
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::onEventAdded: no data");
                break;
            }

            syncData.eventCount++;
            TLALogger.debug("SyncPropertyConfig::onEventAdded: evt.cnt=" + syncData.eventCount);
            refresh = true;
        } while (false);

        if (refresh) {
            manager.eventUploadQueue.recheck();
        }
    }

    /**
     * The count never goes below zero. The queue is rechecked only when it reaches zero, for
     * example going from 2 to 1 gives no recheck and from 1 to 0 does.
     */
    public void onEventProcessed() {
        TLALogger.debug("SyncPropertyConfig::onEventProcessed: ");
        boolean refresh = false;
        do {
            if (!manager.isStarted()) {
                TLALogger.debug("SyncPropertyConfig::onEventProcessed: not started");
                break;
            }

            if (readState == StatePropRead.FAILED) {
                TLALogger.debug("SyncPropertyConfig::onEventProcessed: config failed");
                break;
            }

            if (readState != StatePropRead.SUCCEEDED) {
                TLALogger.debug("SyncPropertyConfig::onEventProcessed: config not ready");
                break;
            }

            if (user == null) {
                TLALogger.debug("SyncPropertyConfig::onEventProcessed: no user");
                break;
            }

            if (syncData == null) {
                TLALogger.debug("SyncPropertyConfig::onEventProcessed: no data");
                break;
            }

            if (syncData.eventCount <= 0) {
                TLALogger.debug("SyncPropertyConfig::onEventProcessed: no event yet");
                break;
            }

            --syncData.eventCount;
            TLALogger.debug("SyncPropertyConfig::onEventProcessed: evt.cnt=" + syncData.eventCount);
            refresh = (syncData.eventCount <= 0);
        } while (false);

        if (refresh) {
            manager.eventUploadQueue.recheck();
        }
    }

    /**
     * Exposes the current read state as recheck last set it.
     */
    public StatePropRead getReadState() {
        return readState;
    }

    /**
     * The user recorded at the last transition, which may differ from the manager's current
     * account until recheck runs.
     */
    public TLObjectBrief getUser() {
        return user;
    }

    /**
     * Returns the field itself, so callers share the maps that this class changes. It is null
     * unless loading succeeded for the current user.
     */
    public SyncConfigData getSyncData() {
        return syncData;
    }
}
