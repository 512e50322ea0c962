/*
 * Manages draft scenes for the logged-in user. A new draft is built by one pending background
 * creation task, and each loaded scene gets one cached data item in the scenes map, keyed by a URI
 * made from the scene and user uuids. Load, save, publish and remove all go through those items.
 * Their cache reads and writes, like creation and content tasks, run on one shared static
 * executor. While a creation is pending, the other scene operations refuse and return null. Save,
 * publish and remove also require the scene to have been loaded or created first, so that its item
 * is in the map. A "current draft" scene/user pair is kept in shared preferences and cleared on
 * publish, removal or a new creation.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.PreferenceStorageBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.RequestUris;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.Action;
import com.raldator.common.root.Cancelable;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLDataItemImpl;
import com.raldator.common.root.TLRequestCompletion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;

/** Default {@link DraftManager} interface implementation. */
public class DraftManagerImpl implements DraftManager, Cancelable {

    /**
     * Gives access to the app (active-user lookup and preferences context) and to the local
     * database used by the tasks.
     */
    private final DataProviderImpl dataLayer;

    public DraftManagerImpl(DataProviderImpl dataLayer) {
        this.dataLayer = dataLayer;
    }

    @Override
    public Action createContentFromSource(
            LocalScene scene,
            String contentPayload,
            ContentSourceType contentType,
            Sender callback) {
        // Only one creation may be in flight. A new request cancels the previous task and sends
        // its caller FAILED with ERROR_API. The callback is taken out of the old task first, so
        // that task can no longer report to it.
        if (pendingCreate != null) {
            TLALogger.debug("DraftManagerImpl::create: scene being created - will cancel");

            Sender prev = pendingCreate.takeCallback();
            pendingCreate.cancel();
            pendingCreate = null;

            if (prev != null) {
                DataCreateScene result = new DataCreateScene();
                result.code = DataCreateScene.Code.FAILED;
                prev.send(
                        TLRequestCompletion.ERROR_API,
                        new Response(new ResourceMeta(), result));
            }
        }

        // The previous creation is cancelled even when this request then fails one of the checks
        // below and returns null.
        if (scene == null) {
            TLALogger.debug("DraftManagerImpl::create: no draft");
            return null;
        }

        // A scene that already has a uuid is not a new draft, so nothing is started.
        if (scene.hasUuid()) {
            TLALogger.debug("DraftManagerImpl::create: draft with UUID");
            return null;
        }

        // At least one source is required: a remote uuid, a content payload or a thumbnail URL.
        // For example, no remote uuid, an empty payload and an empty thumbnail URL give null.
        if (!scene.hasRemoteUuid()
                && CommonUtils.isEmpty(contentPayload) // no main content URI...
                && CommonUtils.isEmpty(scene.thumbnailUrl)) { // ...and no thumbnail URI
            TLALogger.debug("DraftManagerImpl::create: neither main content URI nor thumbnail URI");

            return null;
        }

        TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

        if (user == null) {
            TLALogger.debug("DraftManagerImpl::create: no user logged in");
            return null;
        }

        // The current-draft pointer is cleared before creation starts. It is set again only when
        // onSceneCreationCompleted registers the new scene for the current user.
        getDraftPrefs().clear();

        // The account, state and timestamp assignments below go to a new LocalScene instance, not
        // to the caller's object.
        scene = new LocalScene(scene, true);
        scene.account = user.mUuidLocal;
        scene.state = LocalObject.State.LOCAL;
        scene.timestamp = ResourceMeta.currentTime();

        pendingCreate = new DraftSceneCreateTask(this, callback, contentPayload, contentType, scene);
        pendingCreate.execute(executor, new Void[0]);

        // The caller gets the task's CleanupTask handle rather than the task itself.
        return pendingCreate.cancelHandle;
    }

    /** Handles completion of {@link #pendingCreate} scene creation. */
    private void onSceneCreationCompleted(
            DataCreateScene.Code code, LocalScene scene, Sender callback) {
        TLALogger.debug("DraftManagerImpl::onSceneCreationCompleted: code=" + code + " scene: " + CommonUtils.describe(scene));
        TLALogger.debugSensitive("DraftManagerImpl::onSceneCreationCompleted: code=" + code + " scene: " + scene);

        // Cleared first, so that load, save, publish and remove accept calls again, including
        // calls made from inside the callback below.
        pendingCreate = null;

        if (scene == null) {
            TLALogger.debug("DraftManagerImpl::onSceneCreationCompleted: no scene created(code=" + code + ")");
        } else {
            // The user is checked again because the login may have changed while the task ran. The
            // scene is registered only if it belongs to the user active now.
            TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

            if (user == null) {
                TLALogger.debug("DraftManagerImpl::onSceneCreationCompleted: no user logged in");
            } else if (!CommonUtils.equalsNullSafe(scene.account, user.mUuidLocal)) {
                TLALogger.debug("DraftManagerImpl::onSceneCreationCompleted: scene of not current user: " +
                        CommonUtils.describe(user) + "\nscene: " +
                        CommonUtils.describe(scene));
                TLALogger.debugSensitive("DraftManagerImpl::onSceneCreationCompleted: scene of not current user: " +
                        user + "\nscene: " +
                        scene);
            } else {
                // Passing the scene builds a fresh cached item that replaces any item at the same
                // URI, then records it as the current draft.
                getOrCreateScene(scene.uuid, user, scene);

                saveCurrentDraft(scene.uuid, scene.account);
            }
        }

        // The callback can be null, for example after takeCallback handed it to a newer request.
        // It is notified even when the scene was not registered.
        if (callback != null) {
            DataCreateScene result = new DataCreateScene();
            result.code = code;
            result.scene = scene;

            callback.send(
                    result.code == DataCreateScene.Code.SUCCEEDED
                            ? TLRequestCompletion.SUCCESS
                            : TLRequestCompletion.ERROR_INTERNAL,
                    new Response(new ResourceMeta(), result));
        }
    }

    /** Handles cancellation of {@link #pendingCreate} scene creation. */
    void onSceneCreationCanceled(DraftSceneCreateTask task) {
        TLALogger.debug("DraftManagerImpl::onSceneCreationCanceledByClient: ");

        // The identity check keeps a stale task's cancellation from clearing a newer pending
        // creation.
        if (task == pendingCreate) {
            pendingCreate = null;
        }
    }

    void saveCurrentDraft(String sceneUuid, String accountUuid) {
        // Stores the scene uuid together with its account, so getDraftUuid can later reject it for
        // another user.
        getDraftPrefs().saveCurrent(sceneUuid, accountUuid);
    }

    private DataItemScene getOrCreateScene(
            String sceneUuid, TLObjectBrief user, LocalScene sceneToCreate) {
        // The same scene/user pair always gives the same URI, which is the map key.
        String uri = DataItemScene.draftUri(sceneUuid, user.mUuidLocal);

        DataItemScene scene = null;

        // The map is created lazily, and again after cancel() has nulled it.
        if (scenes == null) {
            scenes = new HashMap();
        }

        // Without a scene to create, an item cached under the URI is reused. With one, a new item
        // seeded with that scene always replaces the entry. For example, two loadScene("a") calls
        // share one item, while completing a creation of "a" swaps it.
        if (sceneToCreate == null) {
            scene = (DataItemScene) scenes.get(uri);
        }
        if (scene == null) {
            scene = new CachedScene(
                    this,
                    uri,
                    sceneUuid,
                    user.mUuidLocal,
                    dataLayer,
                    sceneToCreate);

            scenes.put(uri, scene);
        }

        return scene;
    }

    @Override
    public LoadResult loadScene(String sceneUuid, Sender callback) {
        LoadResult result = null;

        // A pending creation, an empty uuid or no active user all fall through to an empty
        // LoadResult(null, null) instead of null.
        if (pendingCreate != null) {
            TLALogger.debug("DraftManagerImpl::get: scene being created");
        } else if (TextUtils.isEmpty(sceneUuid)) {
            TLALogger.debug("DraftManagerImpl::get: no scene uuid");
        } else {
            TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

            if (user == null) {
                TLALogger.debug("DraftManagerImpl::get: no user logged in");
            } else {
                DataItemScene scene = getOrCreateScene(sceneUuid, user, null);

                // The item answers from its data or starts its cache reader, which is an
                // ItemFetchTask.
                result = scene.get(callback);
            }
        }

        if (result == null) {
            result = new LoadResult(null, null);
        }

        return result;
    }

    @Override
    public Action saveScene(LocalScene scene, Sender callback) {
        // Guards run in this order: no pending creation, a scene with a uuid, LOCAL state, an
        // active user who owns the scene, and a cached item. Any failure returns null without
        // calling the callback.
        if (pendingCreate != null) {
            TLALogger.debug("DraftManagerImpl::update: scene being created");
            return null;
        }

        if (scene == null) {
            TLALogger.debug("DraftManagerImpl::update: no scene");
            return null;
        }

        if (TextUtils.isEmpty(scene.uuid)) {
            TLALogger.debug("DraftManagerImpl::update: no scene uuid: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::update: no scene uuid: " + scene);
            return null;
        }

        if (scene.state != LocalObject.State.LOCAL) {
            TLALogger.debug("DraftManagerImpl::update: not local scene: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::update: not local scene: " + scene);
            return null;
        }

        TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

        if (user == null) {
            TLALogger.debug("DraftManagerImpl::update: no user logged in");
            return null;
        }

        if (!CommonUtils.equalsNullSafe(scene.account, user.mUuidLocal)) {
            TLALogger.debug("DraftManagerImpl::update: scene of not current user: " +
                    CommonUtils.describe(user) + "\nscene: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::update: scene of not current user: " +
                    user + "\nscene: " + scene);
            return null;
        }

        // Saving never loads on demand. The scene must already be cached by loadScene or by a
        // completed creation.
        if (scenes == null) {
            TLALogger.debug("DraftManagerImpl::update: no scene loaded yet");
            return null;
        }

        String uri = DataItemScene.draftUri(scene.uuid, scene.account);
        DataItemScene item = (DataItemScene) scenes.get(uri);

        if (item == null) {
            TLALogger.debug("DraftManagerImpl::update: scene not loaded yet: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::update: scene not loaded yet: " + scene);
            return null;
        }

        // Later changes the caller makes to its own object do not reach the item, which holds the
        // new instance.
        scene = new LocalScene(scene, true);

        // The scene is wrapped in a Response whose meta uri is this item's key, and the request of
        // the set call is returned as the Action.
        return item.set(item.wrapScene(scene), callback).request;
    }

    @Override
    public Action publishScene(LocalScene scene, Sender callback) {
        // Same guard sequence as saveScene, so publishing also needs a LOCAL scene already cached
        // for the current user.
        if (pendingCreate != null) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: scene being created");
            return null;
        }

        if (scene == null) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: no scene");
            return null;
        }

        if (TextUtils.isEmpty(scene.uuid)) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: no scene uuid: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::prepareToUpload: no scene uuid: " + scene);
            return null;
        }

        if (scene.state != LocalObject.State.LOCAL) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: not local scene: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::prepareToUpload: not local scene: " + scene);
            return null;
        }

        TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

        if (user == null) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: no user logged in");
            return null;
        }

        if (!CommonUtils.equalsNullSafe(scene.account, user.mUuidLocal)) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: scene of not current user: " +
                    CommonUtils.describe(user) + "\nscene: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::prepareToUpload: scene of not current user: " +
                    user + "\nscene: " + scene);
            return null;
        }

        if (scenes == null) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: no scene loaded yet");
            return null;
        }

        String uri = DataItemScene.draftUri(scene.uuid, scene.account);
        DataItemScene item = (DataItemScene) scenes.get(uri);

        if (item == null) {
            TLALogger.debug("DraftManagerImpl::prepareToUpload: scene not loaded yet: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::prepareToUpload: scene not loaded yet: " + scene);
            return null;
        }

        scene = new LocalScene(scene, true);

        // Moving to UPLOADING means the item's cache writer receives true for the non-LOCAL flag,
        // and CachedScene evicts the item when it goes idle.
        scene.state = LocalObject.State.UPLOADING;
        scene.timestamp = ResourceMeta.currentTime();
        // Progress is reset, then hasContent is set only for a scene with no remote uuid that has
        // tag content. For example, a new local scene with tag content gives true, and one with a
        // remote uuid gives false.
        scene.progress.copyFrom(null);
        scene.progress.hasContent = (!scene.hasRemoteUuid() && scene.hasTagContent());
        scene.updateUploadingStats();

        Action action = item.set(item.wrapScene(scene), callback).request;

        // Publishing ends the draft, so the current-draft pointer is dropped after the set call is
        // issued.
        getDraftPrefs().clear();

        return action;
    }

    @Override
    public Action removeScene(LocalScene scene, Sender callback) {
        // Same guard sequence as saveScene and publishScene.
        if (pendingCreate != null) {
            TLALogger.debug("DraftManagerImpl::remove: scene being created");
            return null;
        }

        if (scene == null) {
            TLALogger.debug("DraftManagerImpl::remove: no scene");
            return null;
        }

        if (TextUtils.isEmpty(scene.uuid)) {
            TLALogger.debug("DraftManagerImpl::remove: no scene uuid: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::remove: no scene uuid: " + scene);
            return null;
        }

        if (scene.state != LocalObject.State.LOCAL) {
            TLALogger.debug("DraftManagerImpl::remove: not local scene: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::remove: not local scene: " + scene);
            return null;
        }

        TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

        if (user == null) {
            TLALogger.debug("DraftManagerImpl::remove: no user logged in");
            return null;
        }

        if (!CommonUtils.equalsNullSafe(scene.account, user.mUuidLocal)) {
            TLALogger.debug("DraftManagerImpl::remove: scene of not current user: " +
                    CommonUtils.describe(user) + "\nscene: " +
                    CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::remove: scene of not current user: " +
                    user + "\nscene: " +
                    scene);
            return null;
        }

        if (scenes == null) {
            TLALogger.debug("DraftManagerImpl::remove: no scene loaded yet");
            return null;
        }

        String uri = DataItemScene.draftUri(scene.uuid, scene.account);
        DataItemScene item = (DataItemScene) scenes.get(uri);

        if (item == null) {
            TLALogger.debug("DraftManagerImpl::remove: scene not loaded yet: " + CommonUtils.describe(scene));
            TLALogger.debugSensitive("DraftManagerImpl::remove: scene not loaded yet: " + scene);
            return null;
        }

        scene = new LocalScene(scene, true);

        // REMOVING is written through the item, like UPLOADING in publishScene, so the item is
        // evicted once idle.
        scene.state = LocalObject.State.REMOVING;
        scene.timestamp = ResourceMeta.currentTime();

        Action action = item.set(item.wrapScene(scene), callback).request;

        // The pointer is cleared only when it names this scene's uuid. The stored user is not
        // compared here.
        if (CommonUtils.equalsNullSafe(scene.uuid, getDraftPrefs().getUuid())) {
            getDraftPrefs().clear();
        }

        return action;
    }

    @Override
    public void cancel() {
        // Stops any pending creation without notifying its callback here.
        if (pendingCreate != null) {
            pendingCreate.cancel();
            pendingCreate = null;
        }

        if (scenes != null) {
            // scenes is detached before the items are cancelled, so any later CachedScene eviction
            // finds null and skips it, and later lookups start a new map.
            HashMap sceneMap = scenes;
            scenes = null;

            Iterator iterator = sceneMap.values().iterator();

            while (iterator.hasNext()) {
                DataItemScene scene = (DataItemScene) iterator.next();

                scene.cancel();
            }
        }
    }

    @Override
    public Action createContent(
            String contentUri, ContentSourceType contentType, Sender callback) {
        ContentImageTask task = null;

        // Returns null, starting nothing, when the URI is empty or there is no callback. Otherwise
        // the started task itself is the returned Action.
        if (TextUtils.isEmpty(contentUri)) {
            TLALogger.debug("DraftManagerImpl::createContentImage: no URI");
        } else if (callback == null) {
            TLALogger.debug("DraftManagerImpl::createContentImage: no data handler");
        } else {
            task = new ContentImageTask(this, dataLayer, contentUri, contentType, callback);
            task.execute(executor, new Void[0]);
        }

        return task;
    }

    @Override
    public Action createContentWithLength(
            String contentUri,
            ContentSourceType contentType,
            long durationMS,
            Sender callback) {
        VideoCreateTask task = null;

        // Same checks as createContent. The duration is passed through to ContentVideoTask.
        if (TextUtils.isEmpty(contentUri)) {
            TLALogger.debug("DraftManagerImpl::createContentVideo: no URI");
        } else if (callback == null) {
            TLALogger.debug("DraftManagerImpl::createContentVideo: no data handler");
        } else {
            task = new ContentVideoTask(
                    this, dataLayer, contentUri, contentType, durationMS, callback);
            task.execute(executor, new Void[0]);
        }

        return task;
    }

    private DraftPrefs prefs;

    private DraftPrefs getDraftPrefs() {
        // Synchronized so that concurrent first calls create a single DraftPrefs instance.
        synchronized (this) {
            if (prefs == null) {
                prefs = new DraftPrefs(dataLayer.app);
            }

            return prefs;
        }
    }

    @Override
    public String getDraftUuid() {
        TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

        if (user == null) {
            TLALogger.debug("DraftManagerImpl::getCurrentDraft: no user logged in");
            return null;
        }

        DraftPrefs prefs = getDraftPrefs();
        String uuid = prefs.getUuid();

        if (CommonUtils.isEmpty(uuid)) {
            TLALogger.debug("DraftManagerImpl::getCurrentDraft: no uuid");
            return null;
        }

        String userUuid = prefs.getUser();

        if (!CommonUtils.equalsNullSafe(user.mUuidLocal, userUuid)) {
            TLALogger.debug("DraftManagerImpl::getCurrentDraft: another user");
            return null;
        }

        return uuid;
    }

    @Override
    public void deleteDraft(String sceneUuid) {
        TLALogger.debug("DraftManagerImpl::forgetDraft: uuid[" + sceneUuid + "]");

        if (TextUtils.isEmpty(sceneUuid)) {
            TLALogger.debug("DraftManagerImpl::forgetDraft: no scene uuid");
            return;
        }

        TLObjectBrief user = dataLayer.app.getConnector().getBriefIfActive(false);

        if (user == null) {
            TLALogger.debug("DraftManagerImpl::forgetDraft: no user logged in");
            return;
        }

        DraftPrefs prefs = getDraftPrefs();

        String uuid = prefs.getUuid();

        if (!CommonUtils.equalsNullSafe(sceneUuid, uuid)) {
            return;
        }

        String userUuid = prefs.getUser();

        if (!CommonUtils.equalsNullSafe(user.mUuidLocal, userUuid)) {
            return;
        }

        prefs.clear();
    }

    /**
     * Non-null only while a creation is in flight. Other operations check it to refuse work during
     * creation.
     */
    private DraftSceneCreateTask pendingCreate;
    /**
     * Raw map from draftUri keys to DataItemScene values. It is null until first used and again
     * after cancel(), and CachedScene reads it to evict itself.
     */
    HashMap scenes;

    /**
     * Static, so every manager instance and every data item shares one executor.
     */
    private static final Executor executor =
            ExecutorFactory.create(
                    DraftManagerImpl.class.getName() + "#generic", 1, 128);

    /**
     * Data item holding one draft scene.
     *
     * <p>One instance of this class per scene uuid per account uuid is created.
     */
    static class DataItemScene extends TLDataItemImpl {

        /**
         * Together with userUuid, identifies the scene for the cache reader task and the URI key.
         */
        public final String sceneUuid;
        public final String userUuid;

        public final DataProviderImpl dataLayer;

        public DataItemScene(
                String uri,
                String sceneUuid,
                String userUuid,
                DataProviderImpl dataLayer,
                LocalScene sceneToCreate) {
            // uri becomes the item's key, which wrapScene and CachedScene's map removal both use.
            super(uri, 33, null, TLALogger.getLogger());

            this.sceneUuid = sceneUuid;
            this.userUuid = userUuid;
            this.dataLayer = dataLayer;

            name = "DataItemScene#" + sceneUuid;

            // A scene given at construction is placed as data right away, wrapped with this item's
            // URI.
            if (sceneToCreate != null) {
                data = wrapScene(sceneToCreate);
            }
        }

        /** @return draft URI for passed scene in passed user scope. */
        public static String draftUri(String sceneUuid, String userUuid) {
            // The scene uuid goes in as parameter "u" of a draftscenes URL, and
            // RequestUris.buildUserUrl then scopes that URL to the user.
            UrlBuilder builder = new UrlBuilder("draftscenes:///");
            builder.params.put("u", sceneUuid);

            return RequestUris.buildUserUrl(userUuid, builder.build());
        }

        /** Wraps passed scene into a response for passed uri. */
        public static Response toResult(String uri, LocalScene scene) {
            // Gives the response a meta with the URI and the current time, so each wrap gets a
            // fresh timestamp.
            ResourceMeta meta = new ResourceMeta();
            meta.uri = uri;
            meta.timestamp = ResourceMeta.currentTime();

            return new Response(meta, scene);
        }

        public Response wrapScene(LocalScene scene) {
            return toResult(key, scene);
        }

        /** Creates "read cache" task on {@link #executor}. */
        @Override
        protected Action createCacheReader() {
            // Reads the scene for this item's scene/user pair on the shared executor and returns
            // the running task.
            ItemFetchTask task =
                    new ItemFetchTask(this, sceneUuid, userUuid, dataLayer);
            task.execute(executor, new Void[0]);

            return task;
        }

        /** Creates "write cache" task on {@link #executor}. */
        @Override
        protected Action createCacheWriter(boolean isAlreadyExisting, Object ctx) {
            Action writer = null;

            // A writer is started only when data holds a complete LocalScene. Otherwise this
            // returns null.
            Response cacheResult = Response.castTo(LocalScene.class, data);

            if (!Response.isComplete(cacheResult)) {
                TLALogger.debug("DraftManagerImpl::DataItemScene::startWritingCacheFile: [" + name + "] no scene");
            } else {
                // The flag passed to RemoveFileTask is true for any state other than LOCAL, such
                // as the UPLOADING or REMOVING set by publishScene or removeScene.
                RemoveFileTask task = new RemoveFileTask(
                        this,
                        (LocalScene) cacheResult.payload,
                        ((LocalScene) cacheResult.payload).state != LocalObject.State.LOCAL,
                        dataLayer);

                task.execute(executor, new Void[0]);

                writer = task;
            }

            return writer;
        }

        @Override
        protected Action createDefaultReader() {
            // Drafts have no default reader, so reads go through createCacheReader.
            return null;
        }
    }

    /**
     * Scene creation task that reports its result back to the owning manager.
     */
    static class DraftSceneCreateTask extends SceneCreateTask {

        /**
         * Receives the completion report. onPostExecute skips reporting when this is null.
         */
        DraftManagerImpl manager;
        public Sender callback;
        /**
         * createContentFromSource hands this handle to its caller.
         */
        public final Action cancelHandle = new CleanupTask(this);

        public DraftSceneCreateTask(
                DraftManagerImpl manager,
                Sender callback,
                String imageUri,
                ContentSourceType imageSource,
                LocalScene scene) {
            super(manager.dataLayer, imageUri, imageSource, scene);

            this.manager = manager;
            this.callback = callback;
        }

        @Override
        protected LocalScene createScene(Void... params) throws IOException {
            // Calls the account-wide marking for the new scene's account before the base class
            // creates the scene under that same account.
            localData.markSceneAsRemovingLocalWithAccount(scene.account);

            return super.createScene(params);
        }

        @Override
        protected void onPostExecute(TaskResult data) {
            if (manager != null) {
                // A null task result, a null value or a null resultCode are all reported as
                // FAILED.
                LocalScene created = data != null ? (LocalScene) data.value : null;
                manager.onSceneCreationCompleted(
                        resultCode == null || created == null
                                ? DataCreateScene.Code.FAILED
                                : resultCode,
                        created,
                        callback);
            }
        }

        /**
         * Returns the callback and nulls the field, so a later completion report passes null and
         * the displaced caller hears only the FAILED sent by createContentFromSource.
         */
        public Sender takeCallback() {
            Sender ret = callback;
            callback = null;
            return ret;
        }
    }

    /**
     * Background read of the stored local scene matching the scene uuid and account uuid.
     */
    static class LoadSceneTask extends BackgroundTask {
        public final String sceneUuid;
        public final String userUuid;

        private final DbLocalDataImpl localData;

        public LoadSceneTask(String sceneUuid, String userUuid, DataProviderImpl dataLayer) {
            this.sceneUuid = sceneUuid;
            this.userUuid = userUuid;

            localData = dataLayer.getLocalDb();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadScene((Void[]) params);
        }

        protected LocalScene loadScene(Void... params) {
            return localData.getLocalSceneByUuidAndAccount(sceneUuid, userUuid);
        }
    }

    /**
     * Background save of a scene's local updates. It always reports SUCCESS, and the EMPTY
     * placeholder is skipped rather than written.
     */
    static class SaveSceneTask extends BackgroundTask {
        public final LocalScene scene;
        public final boolean isNew;
        /**
         * Passed to saveSceneLocalUpdates with each save.
         */
        public final ArrayList sink = new ArrayList();

        private final DbLocalDataImpl localData;

        public SaveSceneTask(LocalScene scene, boolean isNew, DataProviderImpl dataLayer) {
            this.scene = scene;
            this.isNew = isNew;
            localData = dataLayer.getLocalDb();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveScene((Void[]) params);
        }

        protected TLRequestCompletion saveScene(Void... params) {
            if (scene != LocalScene.EMPTY) {
                localData.saveSceneLocalUpdates(scene, isNew, sink);
            }

            return TLRequestCompletion.SUCCESS;
        }
    }

    /** A "draft" {@link android.content.SharedPreferences}. */
    private static class DraftPrefs extends PreferenceStorageBase {

        /**
         * Every instance opens the same named preference store, so the current-draft pointer is
         * shared across managers.
         */
        public DraftPrefs(Context context) {
            super(context, "com.raldator.android.draft_mgr", 1);
        }

        private static final String PREF_CUR_DRAFT_UUID = "cur.uuid";
        private static final String PREF_CUR_DRAFT_USER_UUID = "cur.user";

        public String getUuid() {
            return getPreferences().getString(PREF_CUR_DRAFT_UUID, null);
        }

        public String getUser() {
            return getPreferences().getString(PREF_CUR_DRAFT_USER_UUID, null);
        }

        /**
         * Both keys go through one editor, so the uuid and its owner are written together. apply()
         * updates memory at once and writes to disk asynchronously.
         */
        public void saveCurrent(String sceneUuid, String userUuid) {
            SharedPreferences.Editor editor =
                    getPreferences().edit();
            editor.putString(PREF_CUR_DRAFT_UUID, sceneUuid);
            editor.putString(PREF_CUR_DRAFT_USER_UUID, userUuid);
            editor.apply();
        }

        /**
         * Both keys are removed in one edit, so a uuid is never left without its owner.
         */
        public void clear() {
            SharedPreferences.Editor editor =
                    getPreferences().edit();
            editor.remove(PREF_CUR_DRAFT_UUID);
            editor.remove(PREF_CUR_DRAFT_USER_UUID);
            editor.apply();
        }
    }
}
