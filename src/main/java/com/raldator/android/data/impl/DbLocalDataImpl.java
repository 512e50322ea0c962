/*
 * Stores scenes, their ordered tags, media content, free-form extras and queued backend log events
 * in a local SQLite database, and reads them back into LocalScene, LocalTag, LocalContent and
 * log-entry objects. Every public method of the outer class except the constructor first checks
 * its arguments. It then locks this instance, opens the database and runs one private helper
 * inside a single transaction, and closes the database on the way out, so all nested writes of a
 * helper commit or roll back together. Scene helpers cascade into tag, content and extras helpers.
 * Uuids of linked content are carried from row mapping to sub-object loading through transient
 * "tmp." extras. Two cursor mappers build projections and map rows, and the nested Db class holds
 * table and column names plus the versioned schema scripts given to DbBase.
 */
package com.raldator.android.data.impl;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.BackendLogEvent;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.SceneUploadState;
import com.raldator.android.data.database.DbBase;
import com.raldator.android.data.database.DbHelper;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The database handle, openDb/closeDb, generateUuid and maxTime all come from DbBase. Every
 * private helper below uses database without opening it or starting a transaction. This works
 * because helpers are private and are reached only through the public wrappers, which have already
 * opened the database and begun a transaction.
 */
public class DbLocalDataImpl extends DbBase {
    
    /**
     * Hands DbBase the database name "localobjects", the latest schema version (8, the last
     * Version ordinal) and the migration table built in Db's static initializer.
     */
    public DbLocalDataImpl(Context context) {
        super(context, null, "localobjects", Db.latestVersion, Db.migrations);
    }

    /**
     * Inserts a new content row plus its extras and assigns content.uuid through insertContent.
     * The structure here is shared by every public method. synchronized serializes threads that
     * share this instance. The inner finally always ends the transaction, so if insertContent
     * throws, setTransactionSuccessful is skipped and endTransaction rolls the insert back.
     * Examples are DbLocalDataException for content that already has a uuid, or an SQLException
     * from insertOrThrow. The outer finally calls closeDb on every exit.
     */
    public void addContent(LocalContent content) {
        DeviceUtils.trace("DbLocalDataImpl::contentAdd");
        synchronized (this) {
            try {
                if (content == null) {
                    TLALogger.warn("DbLocalDataImpl::contentAdd: no content");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    insertContent(content);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Deletes the content row and all extras stored under the same uuid. A null or empty uuid only
     * logs a warning and touches nothing.
     */
    public void removeContent(String contentUuid) {
        DeviceUtils.trace("DbLocalDataImpl::contentRemove");
        synchronized (this) {
            try {
                if (TextUtils.isEmpty(contentUuid)) {
                    TLALogger.warn("DbLocalDataImpl::contentRemove: no uuid");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    deleteContent(contentUuid);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Updates only the state, state time and remote uri columns of an existing content row and
     * replaces its extras. A content without uuid makes the helper throw, which rolls back the
     * transaction.
     */
    public void saveContentChangingInfo(LocalContent content) {
        DeviceUtils.trace("DbLocalDataImpl::contentSaveChangingInfo");
        synchronized (this) {
            try {
                if (content == null) {
                    TLALogger.warn("DbLocalDataImpl::contentSaveChangingInfo: no content");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    updateContentChangingInfo(content);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Inserts the scene, its main content if that has no uuid yet, its extras and its tags in list
     * order. The scene must not have a uuid yet: one is generated and written back into
     * scene.uuid.
     */
    public void addScene(LocalScene scene) {
        DeviceUtils.trace("DbLocalDataImpl::sceneAdd");
        synchronized (this) {
            try {
                if (scene == null) {
                    TLALogger.warn("DbLocalDataImpl::sceneAdd: no scene");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    insertScene(scene);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Removes a scene with its main content, the content of each of its tags, the tag rows, the
     * tag extras, the scene extras and the scene row, all in one transaction.
     */
    public void removeScene(LocalScene scene) {
        DeviceUtils.trace("DbLocalDataImpl::sceneRemove");
        synchronized (this) {
            try {
                if (scene == null) {
                    TLALogger.warn("DbLocalDataImpl::sceneRemove: no scene");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    deleteScene(scene);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Switches every scene of the given account that is in LOCAL state to REMOVING, stamping the
     * inherited maxTime as state time.
     */
    public void markSceneAsRemovingLocalWithAccount(String accountUuid) {
        DeviceUtils.trace("DbLocalDataImpl::sceneMarkAsRemovingLocalWithAccount");
        synchronized (this) {
            try {
                if (TextUtils.isEmpty(accountUuid)) {
                    TLALogger.warn("DbLocalDataImpl::sceneMarkAsRemovingLocalWithAccount: no account uuid");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    markLocalScenesRemoving(accountUuid);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Two steps run in one transaction. First, every scene of another account that is not yet
     * REMOVING is marked REMOVING. Then every scene that is not LOCAL for this account is
     * returned, with extras, main content and tags loaded. Returns null for an empty account uuid
     * or when no such scene exists. The raw ArrayList holds LocalScene objects.
     */
    public ArrayList getSceneNotLocalWithAccountAndMarkAsRemovingAnotherAccount(String accountUuid) {
        DeviceUtils.trace("DbLocalDataImpl::sceneGetNotLocalWithAccountAndMarkAsRemovingAnotherAccount");
        synchronized (this) {
            try {
                if (TextUtils.isEmpty(accountUuid)) {
                    TLALogger.warn("DbLocalDataImpl::sceneGetNotLocalWithAccountAndMarkAsRemovingAnotherAccount: no account uuid");
                    return null;
                }

                openDb();
                database.beginTransaction();

                try {
                    ArrayList scenes = markNotLocalScenesRemoving(accountUuid);
                    database.setTransactionSuccessful();
                    return scenes;
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Looks up one scene by its uuid and account, but only while it is in LOCAL state. Returns
     * null if either argument is empty or no row matches. The read runs inside a committed
     * transaction like the writing methods, although it changes nothing.
     */
    public LocalScene getLocalSceneByUuidAndAccount(String sceneUuid, String accountUuid) {
        DeviceUtils.trace("DbLocalDataImpl::sceneGetLocalByUuidAndAccount");
        synchronized (this) {
            try {
                if (TextUtils.isEmpty(sceneUuid)) {
                    TLALogger.warn("DbLocalDataImpl::sceneGetLocalByUuidAndAccount: no scene uuid");
                    return null;
                }
                if (TextUtils.isEmpty(accountUuid)) {
                    TLALogger.warn("DbLocalDataImpl::sceneGetLocalByUuidAndAccount: no account uuid");
                    return null;
                }

                openDb();
                database.beginTransaction();

                try {
                    LocalScene scene = loadLocalScene(sceneUuid, accountUuid);
                    database.setTransactionSuccessful();
                    return scene;
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Persists upload-side fields of a stored scene: state, timestamps, remote uuid, thumbnail,
     * progress and flags. It also writes the main content's and each tag's changing info and
     * replaces the extras. Title, visibility, account and the main content link are left as
     * stored.
     */
    public void saveSceneChangingInfo(LocalScene scene) {
        DeviceUtils.trace("DbLocalDataImpl::sceneSaveChangingInfo");
        synchronized (this) {
            try {
                if (scene == null) {
                    TLALogger.warn("DbLocalDataImpl::sceneSaveChangingInfo: no scene");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    updateSceneChangingInfo(scene);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Persists the user-editable fields of a LOCAL scene and rewrites its tag rows. Content that
     * no tag references any more is marked REMOVING. If removedContents is non-null, those
     * contents are appended to it so the caller learns which ones were dropped. withState false
     * leaves the stored state and state time unchanged.
     */
    public void saveSceneLocalUpdates(LocalScene scene, boolean withState, List<LocalContent> removedContents) {
        DeviceUtils.trace("DbLocalDataImpl::sceneSaveLocalUpdates");
        synchronized (this) {
            try {
                if (scene == null) {
                    TLALogger.warn("DbLocalDataImpl::sceneSaveLocalUpdates: no scene");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    updateSceneLocalChanges(scene, withState, removedContents);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Deletes every queued event whose account differs from accountUuid. It then returns how many
     * events remain for that account; for example, 5 rows for A and 3 for B with accountUuid A
     * delete 3 and return 5. An empty account uuid returns 0 without opening the database.
     */
    public int countAndDeleteOtherAccountEvents(String accountUuid) {
        DeviceUtils.trace("DbLocalDataImpl::eventGetCountWithAccountAndDeleteAnotherAccount");
        synchronized (this) {
            try {
                if (CommonUtils.isEmpty(accountUuid)) {
                    TLALogger.warn("DbLocalDataImpl::eventGetCountWithAccountAndDeleteAnotherAccount: no account uuid");
                    return 0;
                }

                openDb();
                database.beginTransaction();

                try {
                    int count = deleteOtherAccountEvents(accountUuid);
                    database.setTransactionSuccessful();
                    return count;
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Queues one event for the account with a retry count of 0. An empty account uuid logs a
     * warning and stores nothing. A null event is only rejected inside the helper, after the
     * transaction has begun.
     */
    public void addEvent(BackendLogEvent event, String accountUuid) {
        DeviceUtils.trace("DbLocalDataImpl::eventAdd");
        synchronized (this) {
            try {
                if (CommonUtils.isEmpty(accountUuid)) {
                    TLALogger.warn("DbLocalDataImpl::eventAdd: no account uuid");
                    return;
                }

                openDb();
                database.beginTransaction();

                try {
                    insertEvent(event, accountUuid);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Fetches the account's event with the smallest timestamp and increments its stored retry
     * count in the same transaction. So a caller that fails to send and never calls back still
     * leaves the attempt counted. Returns null when the account is empty or has no queued events.
     */
    public LogEntryHolder getFirstEventAndIncreaseRetryCount(String accountUuid) {
        DeviceUtils.trace("DbLocalDataImpl::eventGetFirstAndIncreaseRetryCount");
        synchronized (this) {
            try {
                if (CommonUtils.isEmpty(accountUuid)) {
                    TLALogger.warn("DbLocalDataImpl::eventGetFirstAndIncreaseRetryCount: no account uuid");
                    return null;
                }

                openDb();
                database.beginTransaction();

                try {
                    LogEntryHolder event = readFirstEvent(accountUuid);
                    database.setTransactionSuccessful();
                    return event;
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Overwrites the retry count of the event row whose ROWID is rowId. Negative counts are stored
     * as 0. There is no argument check, so an unknown rowId simply updates no row.
     */
    public void updateEventRetryCount(long rowId, int count) {
        DeviceUtils.trace("DbLocalDataImpl::eventUpdateRetryCount");
        synchronized (this) {
            try {
                openDb();
                database.beginTransaction();

                try {
                    updateEventRetry(rowId, count);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * Deletes the event with this ROWID. No row is affected when the id is unknown.
     */
    public void removeEvent(long rowId) {
        DeviceUtils.trace("DbLocalDataImpl::eventRemove");
        synchronized (this) {
            try {
                openDb();
                database.beginTransaction();

                try {
                    deleteEvent(rowId);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                closeDb();
            }
        }
    }

    /**
     * A scene without uuid is only logged here. The deletes below still run with scene.uuid as
     * their key. The cascade runs in this order: the main content row and its extras, then the tag
     * content, tag extras and tag rows, then the scene's own extras, and finally the scene row.
     */
    private void deleteScene(LocalScene scene) {
        if (scene == null) {
            TLALogger.warn("DbLocalDataImpl::doSceneRemove: no scene");
            return;
        }
        if (!scene.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doSceneRemove: no uuid: " + CommonUtils.describe(scene));
            TLALogger.debug("DbLocalDataImpl::doSceneRemove: no uuid: " + scene);
        }
        if (scene.mainContent != null)
            deleteContent(scene.mainContent.uuid);
        deleteSceneTags(scene.tags, scene.uuid);
        // Extras of any object are keyed by its uuid alone, so this content-named helper is also
        // what clears the scene's own extras.
        deleteContentExtras(scene.uuid);
        database.delete(
                Db.TABLE_SCENES,
                Db.COL_SCENE_UUID + " = ?",
                new String[] {
                        scene.uuid,
                }
        );
    }

    /**
     * Only rows of this account that are currently LOCAL are affected. Scenes already REMOVING, or
     * in any other state, keep their state and time.
     */
    private void markLocalScenesRemoving(String accountUuid) {
        if (TextUtils.isEmpty(accountUuid)) {
            TLALogger.warn("DbLocalDataImpl::doSceneMarkAsRemovingLocalWithAccount: no account uuid");
            return;
        }

        ContentValues values = new ContentValues();
        values.put(Db.COL_SCENE_STATE, LocalObject.State.REMOVING.mCode);
        // maxTime is the inherited value used as state time for every row switched to REMOVING in
        // this file.
        values.put(Db.COL_SCENE_STATE_TIME, maxTime);
        database.update(
                Db.TABLE_SCENES,
                values,
                Db.COL_SCENE_ACCOUNT_UUID + " = ? AND " + Db.COL_SCENE_STATE + " = ?",
                new String[] {
                        accountUuid,
                        LocalObject.State.LOCAL.mCode,
                }
        );
    }

    /**
     * The update and the query use mirrored conditions. The update catches scenes owned by another
     * account that are not yet REMOVING. The query then returns every scene that is either from
     * another account or not LOCAL. That includes scenes of this account in other states, and rows
     * just marked REMOVING.
     */
    private ArrayList markNotLocalScenesRemoving(String accountUuid) {
        Cursor cursor = null;

        try {
            if (TextUtils.isEmpty(accountUuid)) {
                TLALogger.warn("DbLocalDataImpl::doSceneGetNotLocalWithAccountAndMarkAsRemovingAnotherAccount: no account uuid");
                return null;
            }

            ContentValues values = new ContentValues();
            values.put(Db.COL_SCENE_STATE, LocalObject.State.REMOVING.mCode);
            values.put(Db.COL_SCENE_STATE_TIME, maxTime);
            // For example, with accountUuid A, a row (account B, LOCAL) becomes REMOVING, a row
            // (account B, REMOVING) is left alone, and a row (account A, LOCAL) is not matched.
            database.update(
                    Db.TABLE_SCENES,
                    values,
                    Db.COL_SCENE_ACCOUNT_UUID + " <> ? AND " + Db.COL_SCENE_STATE + " <> ?",
                    new String[] {
                            accountUuid,
                            LocalObject.State.REMOVING.mCode,
                    }
            );

            // All 16 scene columns are projected, because no index is preset to -2 here.
            SceneCursorMapper mapper = new SceneCursorMapper();
            mapper.buildProjection();
            cursor = database.query(
                    Db.TABLE_SCENES,
                    mapper.projection,
                    Db.COL_SCENE_ACCOUNT_UUID + " <> ? OR " + Db.COL_SCENE_STATE + " <> ?",
                    new String[] {
                            accountUuid,
                            LocalObject.State.LOCAL.mCode,
                    },
                    null,
                    null,
                    null
            );
            ArrayList<LocalScene> scenes = mapper.readScenes(cursor);

            // The cursor is closed before the loop because loadExtras, loadContent and the tag
            // query each open their own cursors. The finally block still closes it on the
            // empty-result and exception paths.
            if (!CommonUtils.isEmpty(scenes)) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                for (LocalScene s : scenes) {
                    loadExtras(s);
                    loadSceneSubObjects(s);
                }
                return scenes;
            }

            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns a fully loaded scene only when one row matches uuid, account and LOCAL state
     * together. Any mismatch, such as a scene that is already REMOVING, returns null with a
     * warning.
     */
    private LocalScene loadLocalScene(String sceneUuid, String accountUuid) {
        Cursor cursor = null;

        try {
            if (TextUtils.isEmpty(sceneUuid)) {
                TLALogger.warn("DbLocalDataImpl::doSceneGetLocalByUuidAndAccount: no scene uuid");
                return null;
            }
            if (TextUtils.isEmpty(accountUuid)) {
                TLALogger.warn("DbLocalDataImpl::doSceneGetLocalByUuidAndAccount: no account uuid");
                return null;
            }

            SceneCursorMapper mapper = new SceneCursorMapper();
            // Uuid and account are already known from the arguments, so they are left out of the
            // projection. buildProjection then gives the remaining 14 columns indexes 0 to 13,
            // with state at 0, state time at 1 and title at 2.
            mapper.uuidColumn = -2;
            mapper.accountUuidColumn = -2;
            mapper.buildProjection();
            cursor = database.query(
                    Db.TABLE_SCENES,
                    mapper.projection,
                    Db.COL_SCENE_UUID + " = ? AND " + Db.COL_SCENE_ACCOUNT_UUID + " = ? AND " + Db.COL_SCENE_STATE + " = ?",
                    new String[] {
                            sceneUuid,
                            accountUuid,
                            LocalObject.State.LOCAL.mCode,
                    },
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                TLALogger.warn("DbLocalDataImpl::doSceneGetLocalByUuidAndAccount: not found scene[" + sceneUuid + "] acc[" + accountUuid + "] - no cursor");
                return null;
            }
            if (!cursor.moveToFirst()) {
                TLALogger.warn("DbLocalDataImpl::doSceneGetLocalByUuidAndAccount: not found scene[" + sceneUuid + "] acc[" + accountUuid + "] - empty set");
                return null;
            }

            LocalScene scene = new LocalScene();
            // Because the mapper skips uuid and account, these two fields are copied from the
            // arguments. loadExtras and the tag lookup below depend on scene.uuid being set.
            scene.uuid = sceneUuid;
            scene.account = accountUuid;
            mapper.readScene(cursor, scene);
            // The row cursor is released before loading extras, main content and tags, which run
            // further queries.
            cursor.close();
            cursor = null;
            loadExtras(scene);
            loadSceneSubObjects(scene);
            return scene;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * A scene that already has a uuid is rejected with DbLocalDataException, so the same object
     * cannot be inserted twice. scene.progress and scene.tags are dereferenced without null checks
     * and must be set.
     */
    private void insertScene(LocalScene scene) {
        if (scene == null) {
            TLALogger.warn("DbLocalDataImpl::doSceneAdd: no scene");
            return;
        }

        if (scene.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doSceneAdd: already has uuid[" + scene.uuid + "]");
            throw (new DbLocalDataException("Scene already has UUID[" + scene.uuid + "]"));
        }

        // The main content is inserted first so that it has a uuid before the scene row stores
        // that uuid. Main content that already has a uuid is only linked, not inserted again.
        if (scene.mainContent != null) {
            if (! scene.mainContent.hasUuid())
                insertContent(scene.mainContent);
        }

        scene.uuid = nextSeedUuid();
        ContentValues values = new ContentValues();
        values.put(Db.COL_SCENE_UUID, scene.uuid);
        // Every scene column is declared NOT NULL in the schema, so null enums and strings are
        // stored as "" instead. A null value would make insertOrThrow fail.
        values.put(Db.COL_SCENE_STATE, scene.state != null ? scene.state.mCode : "");
        values.put(Db.COL_SCENE_STATE_TIME, scene.timestamp);
        values.put(Db.COL_SCENE_ACCOUNT_UUID, !TextUtils.isEmpty(scene.account) ? scene.account : "");
        values.put(Db.COL_SCENE_TITLE, !TextUtils.isEmpty(scene.title) ? scene.title : "");
        values.put(Db.COL_SCENE_VISIBILITY, scene.visibility != null ? scene.visibility.mCode : "");
        values.put(Db.COL_SCENE_CONTENT_MAIN_UUID, scene.mainContent != null ? scene.mainContent.uuid : "");
        values.put(Db.COL_SCENE_REMOTE_UUID, !TextUtils.isEmpty(scene.remoteUuid) ? scene.remoteUuid : "");
        values.put(Db.COL_SCENE_THUMBNAIL_URI, !TextUtils.isEmpty(scene.thumbnailUrl) ? scene.thumbnailUrl : "");
        values.put(Db.COL_SCENE_TIME_CREATED, scene.timeCreated);
        values.put(Db.COL_SCENE_PROGRESS_HAS_CONTENT, scene.progress.hasContent ? 1 : 0);
        values.put(Db.COL_SCENE_PROGRESS_UPLOAD_STATE, scene.progress.state != null ? scene.progress.state.mCode : "");
        // Progress floats are stored as their IEEE bit pattern in INTEGER columns and restored
        // with Float.intBitsToFloat. For example, 0.5f is stored as 1056964608 and read back
        // exactly.
        values.put(Db.COL_SCENE_PROGRESS_MAIN, Float.floatToIntBits(scene.progress.mainProgress));
        values.put(Db.COL_SCENE_PROGRESS_CONTENT, Float.floatToIntBits(scene.progress.contentProgress));
        values.put(Db.COL_SCENE_FLAGS_TRANSIENT, scene.tagFlags);
        values.put(Db.COL_SCENE_FIELDS_TO_UPDATE, scene.uploadFlags);
        // insertOrThrow raises SQLException on constraint failures, such as a duplicate scene uuid
        // against the unique index. That aborts the wrapper's transaction.
        database.insertOrThrow(
                Db.TABLE_SCENES,
                null,
                values
        );
        // replace is false because a freshly generated uuid has no extras rows yet.
        saveExtras(scene, false);

        // Tags get orders 0, 1, 2 … from their list index. The unique (scene, order) index and the
        // "scene#order" extras key both depend on this numbering.
        int count = scene.tags.size();
        for (int i = 0; i < count; ++i)
            insertTag((LocalTag) scene.tags.get(i), scene.uuid, i);
    }

    /**
     * Fills in what the scene row only references. The main content is read by the uuid that the
     * mapper left in the "tmp.uuid.content.main" extra. Tags are read in stored order, then each
     * tag's extras and content are loaded.
     */
    private void loadSceneSubObjects(LocalScene scene) {
        Cursor cursor = null;

        try {
            if (scene == null) {
                TLALogger.warn("DbLocalDataImpl::doReadSceneSubObjects: no scene");
                return;
            }

            String uuidContentMain = scene.getStringExtra("tmp.uuid.content.main");
            if (! TextUtils.isEmpty(uuidContentMain))
                scene.mainContent = loadContent(uuidContentMain);

            TagCursorMapper mapper = new TagCursorMapper();
            mapper.buildProjection();
            // Ordering by COL_TAG_ORDER makes list index i match the stored order i written by
            // insertTag. The extras keys built below rely on that.
            cursor = database.query(
                    Db.TABLE_TAGS,
                    mapper.projection,
                    Db.COL_TAG_SCENE_UUID + " = ?",
                    new String[] {
                            scene.uuid,
                    },
                    null,
                    null,
                    Db.COL_TAG_ORDER
            );
            // readTags appends to scene.tags rather than replacing it.
            mapper.readTags(cursor, scene.tags);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            int count = scene.tags.size();
            for (int i = 0; i < count; ++i) {
                LocalTag tag = (LocalTag) scene.tags.get(i);
                // Tag extras are stored under the scene uuid, "#" and the order. For example, tag
                // 2 of scene S is read from key "S#2".
                readExtras(scene.uuid + "#" + Integer.toString(i), tag.extras, tag);
                loadTagSubObjects(tag);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * A scene without uuid throws instead of returning, which rolls back the wrapper's
     * transaction.
     */
    private void updateSceneChangingInfo(LocalScene scene) {
        if (scene == null) {
            TLALogger.warn("DbLocalDataImpl::doSceneSaveChangingInfo: no scene");
            return;
        }
        if (! scene.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doSceneSaveChangingInfo: no uuid: " + CommonUtils.describe(scene));
            TLALogger.debug("DbLocalDataImpl::doSceneSaveChangingInfo: no uuid: " + scene);
            throw (new DbLocalDataException("Scene has no UUID[" + CommonUtils.describe(scene) + "]"));
        }

        // Only main content with a uuid reaches updateContentChangingInfo here.
        if (scene.mainContent != null && scene.mainContent.hasUuid())
            updateContentChangingInfo(scene.mainContent);

        // Unlike insertScene, this leaves title, visibility, account and the main content link
        // columns untouched. Those columns are written only by insertScene and, for title and
        // visibility, by updateSceneLocalChanges.
        ContentValues values = new ContentValues();
        values.put(Db.COL_SCENE_STATE, scene.state != null ? scene.state.mCode : "");
        values.put(Db.COL_SCENE_STATE_TIME, scene.timestamp);
        values.put(Db.COL_SCENE_REMOTE_UUID, !TextUtils.isEmpty(scene.remoteUuid) ? scene.remoteUuid : "");
        values.put(Db.COL_SCENE_THUMBNAIL_URI, !TextUtils.isEmpty(scene.thumbnailUrl) ? scene.thumbnailUrl : "");
        values.put(Db.COL_SCENE_TIME_CREATED, scene.timeCreated);
        values.put(Db.COL_SCENE_PROGRESS_HAS_CONTENT, scene.progress.hasContent ? 1 : 0);
        values.put(Db.COL_SCENE_PROGRESS_UPLOAD_STATE, scene.progress.state != null ? scene.progress.state.mCode : "");
        values.put(Db.COL_SCENE_PROGRESS_MAIN, Float.floatToIntBits(scene.progress.mainProgress));
        values.put(Db.COL_SCENE_PROGRESS_CONTENT, Float.floatToIntBits(scene.progress.contentProgress));
        values.put(Db.COL_SCENE_FLAGS_TRANSIENT, scene.tagFlags);
        values.put(Db.COL_SCENE_FIELDS_TO_UPDATE, scene.uploadFlags);

        database.update(
                Db.TABLE_SCENES,
                values,
                Db.COL_SCENE_UUID + " = ?",
                new String[] {
                        scene.uuid,
                }
        );
        // replace is true, so every stored extra of the scene is deleted and rewritten from
        // scene.extras. Keys removed from the map therefore disappear from the table too.
        saveExtras(scene, true);

        // Tags are updated in place by position. Tag rows are not deleted or re-added here, so the
        // tag count and order must match what is stored.
        updateTagsLocalChanges(scene.tags, scene.uuid);
    }

    /**
     * Writes title, visibility and upload flags, and optionally state and state time. The row
     * update only applies while the scene is stored as LOCAL; for scenes in other states it
     * matches no row. Extras and tags are rewritten below either way.
     */
    private void updateSceneLocalChanges(LocalScene scene, boolean withState, List<LocalContent> removedContents) {
        if (scene == null) {
            TLALogger.warn("DbLocalDataImpl::doSceneSaveLocalUpdates: no scene");
            return;
        }

        if (!scene.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doSceneSaveLocalUpdates: no uuid: " + CommonUtils.describe(scene));
            TLALogger.debug("DbLocalDataImpl::doSceneSaveLocalUpdates: no uuid: " + scene);
            throw (new DbLocalDataException("Scene has no UUID[" + CommonUtils.describe(scene) + "]"));
        }

        ContentValues values = new ContentValues();

        // With withState false, the stored state and state time are left as they are.
        if (withState) {
            values.put(Db.COL_SCENE_STATE, scene.state != null ? scene.state.mCode : "");
            values.put(Db.COL_SCENE_STATE_TIME, scene.timestamp);
        }
        values.put(Db.COL_SCENE_TITLE, !TextUtils.isEmpty(scene.title) ? scene.title : "");
        values.put(Db.COL_SCENE_VISIBILITY, scene.visibility != null ? scene.visibility.mCode : "");
        values.put(Db.COL_SCENE_FIELDS_TO_UPDATE, scene.uploadFlags);

        database.update(
                Db.TABLE_SCENES,
                values,
                Db.COL_SCENE_UUID + " = ? AND " + Db.COL_SCENE_STATE + " = ?",
                new String[] {
                        scene.uuid,
                        LocalObject.State.LOCAL.mCode,
                }
        );
        saveExtras(scene, true);

        saveTagsLocalUpdates(scene.tags, scene.uuid, removedContents);
    }

    /**
     * A null or empty scene uuid returns at once, so no tag, tag content or extras are deleted.
     */
    private void deleteSceneTags(List<LocalTag> tags, String sceneUuid) {
        if (TextUtils.isEmpty(sceneUuid))
            return;

        if (! CommonUtils.isEmpty(tags)) {
            for (LocalTag tag : tags) {
                if (tag.content != null)
                    deleteContent(tag.content.uuid);
            }
        }
        // The LIKE pattern "S#%" removes the extras of every tag of scene S in one statement,
        // whatever their order numbers.
        deleteExtrasWithUuidPrefix(sceneUuid + "#");
        database.delete(
                Db.TABLE_TAGS,
                Db.COL_TAG_SCENE_UUID + " = ?",
                new String[] {
                        sceneUuid,
                }
        );
    }

    /**
     * Inserts one tag row at the given order. Linked content without uuid is inserted first so its
     * new uuid can be stored in the tag row. The tag's extras are then written under
     * "scene#order".
     */
    private void insertTag(LocalTag tag, String sceneUuid, int order) {
        if (tag == null) {
            TLALogger.warn("DbLocalDataImpl::doTagAdd: no tag");
            return;
        }

        if (tag.content != null) {
            if (! tag.content.hasUuid())
                insertContent(tag.content);
        }

        ContentValues values = new ContentValues();
        values.put(Db.COL_TAG_SCENE_UUID, ! TextUtils.isEmpty(sceneUuid) ? sceneUuid : "");
        values.put(Db.COL_TAG_ORDER, order);
        values.put(Db.COL_TAG_STATE_EDITOR, tag.state != null ? tag.state.mCode : "");
        values.put(Db.COL_TAG_DESIGN_TYPE, tag.designType != null ? tag.designType.mCode : "");
        // Bounds use the same float-to-int-bits encoding as scene progress, so the INTEGER columns
        // hold bit patterns rather than rounded coordinates.
        values.put(Db.COL_TAG_LEFT, Float.floatToIntBits(tag.bounds.left));
        values.put(Db.COL_TAG_TOP, Float.floatToIntBits(tag.bounds.top));
        values.put(Db.COL_TAG_RIGHT, Float.floatToIntBits(tag.bounds.right));
        values.put(Db.COL_TAG_BOTTOM, Float.floatToIntBits(tag.bounds.bottom));
        values.put(Db.COL_TAG_TITLE, ! TextUtils.isEmpty(tag.title) ? tag.title : "");
        values.put(Db.COL_TAG_LINK, ! TextUtils.isEmpty(tag.link) ? tag.link : "");
        values.put(Db.COL_TAG_NUBBIN, ! TextUtils.isEmpty(tag.nubbin) ? tag.nubbin : "");
        values.put(Db.COL_TAG_CONTENT_UUID, tag.content != null ? tag.content.uuid : "");
        values.put(Db.COL_TAG_REMOTE_UUID, ! TextUtils.isEmpty(tag.remoteUuid) ? tag.remoteUuid : "");
        values.put(Db.COL_TAG_FIELDS_TO_UPDATE, tag.uploadFlags);
        database.insertOrThrow(
                Db.TABLE_TAGS,
                null,
                values
        );
        // replace is false. Callers delete the scene's tag extras beforehand
        // (saveTagsLocalUpdates) or insert a new scene, so no old key remains under this uuid.
        insertExtras(sceneUuid + "#" + Integer.toString(order), tag.extras, tag, false);
    }

    /**
     * The content uuid comes from the "tmp.uuid.content" extra that TagCursorMapper sets. An empty
     * link leaves tag.content as it is.
     */
    private void loadTagSubObjects(LocalTag tag) {
        if (tag == null) {
            TLALogger.warn("DbLocalDataImpl::doTagReadSubObjects: no tag");
            return;
        }

        String uuidContent = tag.getStringExtra("tmp.uuid.content");
        if (! TextUtils.isEmpty(uuidContent))
            tag.content = loadContent(uuidContent);
    }

    /**
     * For each tag at index i, only the row with order i in this scene is updated. Tags beyond the
     * stored count match no row, but their extras are still inserted under "scene#i".
     */
    private void updateTagsLocalChanges(List<LocalTag> tags, String sceneUuid) {
        if (TextUtils.isEmpty(sceneUuid)) {
            TLALogger.warn("DbLocalDataImpl::doTagSaveLocalUpdates: no scene uuid");
            return;
        }

        if (CommonUtils.isEmpty(tags))
            return;

        int count = tags.size();
        for (int i = 0; i < count; ++i) {
            LocalTag tag = tags.get(i);
            // The order is passed as a string selection argument, for example "3". It is compared
            // with the INTEGER order column.
            String order = Integer.toString(i);

            // As with the scene, only tag content with a uuid reaches
            // updateContentChangingInfo.
            if (tag.content != null && tag.content.hasUuid())
                updateContentChangingInfo(tag.content);

            ContentValues values = new ContentValues();

            values.put(Db.COL_TAG_STATE_EDITOR, tag.state != null ? tag.state.mCode : "");
            values.put(Db.COL_TAG_REMOTE_UUID, ! TextUtils.isEmpty(tag.remoteUuid) ? tag.remoteUuid : "");
            values.put(Db.COL_TAG_FIELDS_TO_UPDATE, tag.uploadFlags);

            database.update(
                    Db.TABLE_TAGS,
                    values,
                    Db.COL_TAG_SCENE_UUID + " = ? AND " + Db.COL_TAG_ORDER + " = ?",
                    new String[] {
                            sceneUuid,
                            order,
                    }
            );
            // replace is true, so this tag's extras are deleted and rewritten from tag.extras.
            insertExtras(sceneUuid + "#" + order, tag.extras, tag, true);
        }
    }

    /**
     * Rebuilds a scene's tags from the given list. It first collects the contents referenced by
     * the stored tags, then deletes every tag row and all tag extras, and reinserts the list with
     * orders 0..n-1. Old contents that no new tag references are marked REMOVING. Deleting before
     * reinserting avoids conflicts with the unique (scene, order) index when tags are reordered or
     * removed.
     */
    private void saveTagsLocalUpdates(List<LocalTag> tags, String sceneUuid, List<LocalContent> contentsToRemove) {
        Cursor cursor = null;

        try {
            if (TextUtils.isEmpty(sceneUuid)) {
                TLALogger.warn("DbLocalDataImpl::doTagsSaveLocalUpdates: no scene uuid");
                return;
            }

            // Only the content uuid column is read, in stored order. Its value is read with
            // getString(0).
            cursor = database.query(
                    Db.TABLE_TAGS,
                    new String[] {
                            Db.COL_TAG_CONTENT_UUID,
                    },
                    Db.COL_TAG_SCENE_UUID + " = ?",
                    new String[] {
                            sceneUuid,
                    },
                    null,
                    null,
                    Db.COL_TAG_ORDER
            );

            // This map stays null when the scene had no tags or no tag with content. In that case
            // nothing is marked REMOVING later.
            HashMap<String, LocalContent> oldContents = null;

            if (cursor != null) {
                int totalTags = Math.max(0, cursor.getCount());

                if (totalTags > 0) {
                    ArrayList<String> oldContentUuids = new ArrayList<String>(totalTags);

                    // Empty content links are stored as "" by insertTag and are skipped here.
                    for (boolean hasRecords = cursor.moveToFirst(); hasRecords; hasRecords = cursor.moveToNext()) {
                        String uuidOldContent = cursor.getString(0);
                        if (! TextUtils.isEmpty(uuidOldContent))
                            oldContentUuids.add(uuidOldContent);
                    }

                    // The cursor is closed before loadContent runs its own queries in the loop
                    // below.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }

                    if (! CommonUtils.isEmpty(oldContentUuids)) {
                        oldContents = new HashMap<String, LocalContent>(oldContentUuids.size());

                        // A uuid whose content row is missing yields null and is left out, so it
                        // can never be marked REMOVING.
                        for (String uuidContent : oldContentUuids) {
                            LocalContent content = loadContent(uuidContent);
                            if (content != null)
                                oldContents.put(uuidContent, content);
                        }
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            deleteExtrasWithUuidPrefix(sceneUuid + "#");
            database.delete(
                    Db.TABLE_TAGS,
                    Db.COL_TAG_SCENE_UUID + " = ?",
                    new String[] {
                            sceneUuid,
                    }
            );

            // A tag content that already has a uuid is kept. Removing it from oldContents spares
            // it from being marked REMOVING, and its size, width, height and duration are written.
            // A tag content without uuid is inserted as new by insertTag.
            if (! CommonUtils.isEmpty(tags)) {
                int count = tags.size();
                for (int i = 0; i < count; ++i) {
                    LocalTag tag = tags.get(i);
                    if (tag.content != null && tag.content.hasUuid()) {
                        if (oldContents != null)
                            oldContents.remove(tag.content.uuid);
                        updateContentLocalChanges(tag.content);
                    }
                    // Orders restart from 0 in list order. For example, a list of three tags is
                    // stored with orders 0, 1 and 2, whatever orders they had before.
                    insertTag(tag, sceneUuid, i);
                }
            }

            // contents no longer referenced by any tag are marked for removal
            if (! CommonUtils.isEmpty(oldContents)) {
                // For example, old tags linking contents C1 and C2, and new tags linking only C2,
                // leave C1 here. C1 is stored as REMOVING with maxTime as state time, while its
                // row and uri stay in the table.
                Collection<LocalContent> removingContents = oldContents.values();
                for (LocalContent removingContent : removingContents) {
                    removingContent.state = LocalObject.State.REMOVING;
                    removingContent.timestamp = maxTime;
                    updateContentChangingInfo(removingContent);
                }
                // The REMOVING contents are handed back through contentsToRemove, when the caller
                // passed a list.
                if (contentsToRemove != null)
                    contentsToRemove.addAll(removingContents);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * An empty uuid is ignored. A missing row simply deletes nothing.
     */
    private void deleteContent(String uuid) {
        if (TextUtils.isEmpty(uuid))
            return;

        deleteContentExtras(uuid);
        database.delete(
                Db.TABLE_CONTENT,
                Db.COL_CONTENT_UUID + " = ?",
                new String[] {
                        uuid,
                }
        );
    }

    /**
     * Inserts a content row under a freshly generated uuid and writes it back into content.uuid. A
     * content that already has a uuid throws DbLocalDataException. Null strings and enums are
     * stored as "" to satisfy the NOT NULL columns.
     */
    private void insertContent(LocalContent content) {
        if (content == null) {
            TLALogger.warn("DbLocalDataImpl::doContentAdd: no content");
            return;
        }

        if (content.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doContentAdd: already has uuid[" + content.uuid + "]");
            throw (new DbLocalDataException("Content already has UUID[" + content.uuid + "]"));
        }

        content.uuid = nextSeedUuid();
        ContentValues values = new ContentValues();
        values.put(Db.COL_CONTENT_UUID, content.uuid);
        values.put(Db.COL_CONTENT_STATE, content.state != null ? content.state.mCode : "");
        values.put(Db.COL_CONTENT_STATE_TIME, content.timestamp);
        values.put(Db.COL_CONTENT_URI, ! TextUtils.isEmpty(content.sourceUri) ? content.sourceUri : "");
        values.put(Db.COL_CONTENT_SOURCE_TYPE, content.sourceType != null ? content.sourceType.mCode : "");
        values.put(Db.COL_CONTENT_MIME_TYPE, ! TextUtils.isEmpty(content.mimeType) ? content.mimeType : "");
        values.put(Db.COL_CONTENT_SIZE, content.size);
        values.put(Db.COL_CONTENT_WIDTH, content.width);
        values.put(Db.COL_CONTENT_HEIGHT, content.height);
        values.put(Db.COL_CONTENT_DURATION, content.duration);
        values.put(Db.COL_CONTENT_REMOTE_URI, ! TextUtils.isEmpty(content.remoteUri) ? content.remoteUri : "");
        database.insertOrThrow(
                Db.TABLE_CONTENT,
                null,
                values
        );
        // replace is false because the uuid was just generated, so no extras exist for it yet.
        saveExtras(content, false);

        // the replaced content loses its local uri
        Object contentTemp = content.extras.get("tmp.old.content");
        // The "tmp.old.content" extra may point at the content this one supersedes. That older
        // content's row keeps everything except its local uri, which is blanked, and its extras
        // are rewritten. Because of the "tmp." prefix, the link itself is never stored.
        if (contentTemp instanceof LocalContent) {
            LocalContent contentOld = (LocalContent)contentTemp;
            if (contentOld.hasUuid()) {
                values = new ContentValues();
                values.put(Db.COL_CONTENT_URI, "");
                database.update(
                        Db.TABLE_CONTENT,
                        values,
                        Db.COL_CONTENT_UUID + " = ?",
                        new String[] {
                                contentOld.uuid,
                        }
                );
                saveExtras(contentOld, true);
            }
        }
    }

    /**
     * Reads one content row by uuid and then its extras. Returns null for an empty uuid or when no
     * row exists. The projection order fixes the getter indexes 0 to 9 used below.
     */
    private LocalContent loadContent(String uuid) {
        Cursor cursor = null;

        try {
            if (TextUtils.isEmpty(uuid)) {
                TLALogger.warn("DbLocalDataImpl::doContentGet: no uuid");
                return null;
            }

            String[] projection = {
                    Db.COL_CONTENT_STATE,
                    Db.COL_CONTENT_STATE_TIME,
                    Db.COL_CONTENT_URI,
                    Db.COL_CONTENT_SOURCE_TYPE,
                    Db.COL_CONTENT_MIME_TYPE,
                    Db.COL_CONTENT_SIZE,
                    Db.COL_CONTENT_WIDTH,
                    Db.COL_CONTENT_HEIGHT,
                    Db.COL_CONTENT_DURATION,
                    Db.COL_CONTENT_REMOTE_URI,
            };
            cursor = database.query(
                    Db.TABLE_CONTENT,
                    projection,
                    Db.COL_CONTENT_UUID + " = ?",
                    new String[] {
                            uuid,
                    },
                    null,
                    null,
                    null
            );
            if (cursor == null)
                return null;
            if (!cursor.moveToFirst())
                return null;

            LocalContent content = new LocalContent();
            content.uuid = uuid;
            // The state and source-type codes are mapped back through fromCode. The timestamp,
            // size and duration columns are read as long; width and height are read as int.
            content.state = LocalObject.State.fromCode(cursor.getString(0));
            content.timestamp = cursor.getLong(1);
            content.sourceUri = cursor.getString(2);
            content.sourceType = ContentSourceType.fromCode(cursor.getString(3));
            content.mimeType = cursor.getString(4);
            content.size = cursor.getLong(5);
            content.width = cursor.getInt(6);
            content.height = cursor.getInt(7);
            content.duration = cursor.getLong(8);
            content.remoteUri = cursor.getString(9);
            // The cursor is closed before loadExtras runs its own query.
            cursor.close();
            cursor = null;
            loadExtras(content);
            return content;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Writes only state, state time and remote uri, and fully replaces the extras. Local uri,
     * type, mime and dimensions keep their stored values. A content without uuid throws and aborts
     * the enclosing transaction.
     */
    private void updateContentChangingInfo(LocalContent content) {
        if (content == null) {
            TLALogger.warn("DbLocalDataImpl::doContentSaveChangingInfo: no content");
            return;
        }
        if (! content.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doContentSaveChangingInfo: no uuid: " + content);
            throw (new DbLocalDataException("Content already has no UUID[" + content + "]"));
        }

        ContentValues values = new ContentValues();
        values.put(Db.COL_CONTENT_STATE, content.state != null ? content.state.mCode : "");
        values.put(Db.COL_CONTENT_STATE_TIME, content.timestamp);
        values.put(Db.COL_CONTENT_REMOTE_URI, ! TextUtils.isEmpty(content.remoteUri) ? content.remoteUri : "");
        database.update(
                Db.TABLE_CONTENT,
                values,
                Db.COL_CONTENT_UUID + " = ?",
                new String[] {
                        content.uuid,
                }
        );
        saveExtras(content, true);
    }

    /**
     * Writes only size, width, height and duration, and replaces the extras. These are the
     * measurable properties of local content; state and uris stay untouched.
     */
    private void updateContentLocalChanges(LocalContent content) {
        if (content == null) {
            TLALogger.warn("DbLocalDataImpl::doContentSaveLocalUpdates: no content");
            return;
        }
        if (! content.hasUuid()) {
            TLALogger.warn("DbLocalDataImpl::doContentSaveLocalUpdates: no uuid: " + content);
            throw (new DbLocalDataException("Content has no UUID[" + content + "]"));
        }

        ContentValues values = new ContentValues();
        values.put(Db.COL_CONTENT_SIZE, content.size);
        values.put(Db.COL_CONTENT_WIDTH, content.width);
        values.put(Db.COL_CONTENT_HEIGHT, content.height);
        values.put(Db.COL_CONTENT_DURATION, content.duration);
        database.update(
                Db.TABLE_CONTENT,
                values,
                Db.COL_CONTENT_UUID + " = ?",
                new String[] {
                        content.uuid,
                }
        );
        saveExtras(content, true);
    }

    /**
     * Deletes every extras row stored under exactly this uuid. It is used for content and scene
     * uuids alike.
     */
    private void deleteContentExtras(String uuid) {
        if (TextUtils.isEmpty(uuid))
            return;

        database.delete(
                Db.TABLE_EXTRAS,
                Db.COL_EXTRA_UUID + " = ?",
                new String[] {
                        uuid,
                }
        );
    }

    /**
     * Deletes all extras whose key starts with the prefix, using SQL LIKE with a trailing "%". For
     * example, "S#" matches "S#0" and "S#12".
     */
    private void deleteExtrasWithUuidPrefix(String uuidPrefix) {
        if (TextUtils.isEmpty(uuidPrefix))
            return;

        database.delete(
                Db.TABLE_EXTRAS,
                Db.COL_EXTRA_UUID + " LIKE ?",
                new String[] {
                        uuidPrefix + "%",
                }
        );
    }

    /**
     * Object extras are keyed by the object's uuid. That makes this helper valid only after a uuid
     * has been assigned.
     */
    private void saveExtras(LocalObject obj, boolean replace) {
        if (obj == null) {
            TLALogger.warn("DbLocalDataImpl::doExtrasSave: no object");
            return;
        }

        insertExtras(obj.uuid, obj.extras, obj, replace);
    }

    /**
     * With replaceExisting true, every stored extra of the uuid is deleted first. Entries missing
     * from the map are therefore dropped. Without that, a key already present would conflict with
     * the unique (uuid, key) index: SQLiteDatabase.insert reports such a conflict by returning -1
     * rather than throwing, and the stored value stays.
     */
    private void insertExtras(String uuid, Map<String, Object> extras, Object tag, boolean replaceExisting) {
        if (replaceExisting) {
            database.delete(
                    Db.TABLE_EXTRAS,
                    Db.COL_EXTRA_UUID + " = ?",
                    new String[] {
                            uuid,
                    }
            );
        }

        // only Long and String extras are stored; "tmp." keys are transient
        for (Map.Entry<String, Object> pair : extras.entrySet()) {
            String key = pair.getKey();
            // Empty keys are skipped because the key column is NOT NULL and the key identifies the
            // row within its uuid.
            if (TextUtils.isEmpty(key))
                continue;
            if (key.startsWith("tmp."))
                continue;

            ContentValues values = new ContentValues();
            values.put(Db.COL_EXTRA_UUID, uuid);
            values.put(Db.COL_EXTRA_KEY, key);
            Object value = pair.getValue();
            // Any other value type, such as Integer or Boolean, is skipped. For example, a Boolean
            // stored in extras is lost after a save and reload.
            if (value instanceof Long)
                values.put(Db.COL_EXTRA_VALUE, (Long)value);
            else if (value instanceof String)
                values.put(Db.COL_EXTRA_VALUE, (String)value);
            else
                continue;
            // insert is used rather than insertOrThrow, so a failing extra does not abort the
            // surrounding transaction.
            database.insert(
                    Db.TABLE_EXTRAS,
                    null,
                    values
            );
        }
    }

    /**
     * Loads every stored extra of the object into obj.extras, keyed by obj.uuid. Entries already
     * in the map are overwritten only for keys that exist in the table.
     */
    @TargetApi(11)
    private void loadExtras(LocalObject obj) {
        if (obj == null) {
            TLALogger.warn("DbLocalDataImpl::doExtrasGet: no object");
            return;
        }

        readExtras(obj.uuid, obj.extras, obj);
    }

    /**
     * Adds the rows stored under uuid to the given map, keeping existing keys that have no stored
     * row. An empty uuid logs a warning using the description of tag and reads nothing.
     */
    @TargetApi(11)
    private void readExtras(String uuid, Map<String, Object> extras, Object tag) {
        Cursor cursor = null;

        try {
            if (TextUtils.isEmpty(uuid)) {
                TLALogger.warn("DbLocalDataImpl::doExtrasGet: no uuid: " + CommonUtils.describe(tag));
                return;
            }

            String[] projection = {
                    Db.COL_EXTRA_KEY,
                    Db.COL_EXTRA_VALUE,
            };
            cursor = database.query(
                    Db.TABLE_EXTRAS,
                    projection,
                    Db.COL_EXTRA_UUID + " = ?",
                    new String[] {
                            uuid,
                    },
                    null,
                    null,
                    null
            );
            if (cursor == null)
                return;

            for (boolean hasRecords = cursor.moveToFirst(); hasRecords; hasRecords = cursor.moveToNext()) {
                String key = cursor.getString(0);
                if (TextUtils.isEmpty(key))
                    continue;
                // A NULL value leaves any existing map entry for the key unchanged.
                if (cursor.isNull(1))
                    continue;

                try {
                    // Cursor.getType is only available from API 11 (Honeycomb), which is what
                    // @TargetApi covers. On API 11 and later, only INTEGER and STRING column types
                    // are copied; FLOAT, BLOB and NULL types are not put into the map.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        int type = cursor.getType(1);
                        switch (type) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                extras.put(key, cursor.getLong(1));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                extras.put(key, cursor.getString(1));
                                break;
                        }
                    }
                    else {
                        // Before API 11, the value is first read as a long, with a string read as
                        // the fallback if getLong throws. If both fail, the key is skipped without
                        // logging.
                        try {
                            extras.put(key, cursor.getLong(1));
                        } catch (Exception e) {
                            try {
                                extras.put(key, cursor.getString(1));
                            } catch (Exception ee) {
                                // skip
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one row is logged and the loop continues with the next row, so
                    // one bad extra does not stop the others from loading.
                    TLALogger.error("DbLocalDataImpl::doExtrasGet: [uuid=" + uuid + "] key[" + key + "] failed", e);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs two statements in the caller's transaction. The delete runs first, so the count covers
     * only the given account. longForQuery returns the single COUNT(*) value, which is narrowed to
     * int.
     */
    private int deleteOtherAccountEvents(String accountUuid) {
        if (CommonUtils.isEmpty(accountUuid)) {
            TLALogger.warn("DbLocalDataImpl::doEventGetCountWithAccountAndDeleteAnotherAccount: no account uuid");
            return 0;
        }

        database.delete(
                Db.TABLE_EVENTS,
                Db.COL_EVENT_ACCOUNT_UUID + " <> ?",
                new String[] {
                        accountUuid,
                }
        );
        int totalEvents = (int)DatabaseUtils.longForQuery(
                database,
                "SELECT COUNT(*) FROM " + Db.TABLE_EVENTS + " WHERE " + Db.COL_EVENT_ACCOUNT_UUID + " = ?",
                new String[] {
                        accountUuid,
                }
        );
        return totalEvents;
    }

    /**
     * Builds one event row. Missing string fields become "" for the NOT NULL columns, dwelled
     * becomes 1 or 0, and the retry count starts at 0.
     */
    private void insertEvent(BackendLogEvent event, String accountUuid) {
        if (event == null) {
            TLALogger.warn("DbLocalDataImpl::doEventAdd: no event");
            return;
        }

        ContentValues values = new ContentValues();
        values.put(Db.COL_EVENT_ACCOUNT_UUID, ! CommonUtils.isEmpty(accountUuid) ? accountUuid : "");
        values.put(Db.COL_EVENT_SCENE_UUID, ! CommonUtils.isEmpty(event.sceneId) ? event.sceneId : "");
        values.put(Db.COL_EVENT_TAG_UUID, ! CommonUtils.isEmpty(event.targetId) ? event.targetId : "");
        values.put(Db.COL_EVENT_CHANNEL_UUID, ! CommonUtils.isEmpty(event.content) ? event.content : "");
        values.put(Db.COL_EVENT_NAME, event.type != null ? event.type.mCode : "");
        values.put(Db.COL_EVENT_DURATION, event.durationMs);
        values.put(Db.COL_EVENT_DWELL, event.dwelled ? 1 : 0);
        values.put(Db.COL_EVENT_TIMESTAMP, event.timestamp);
        values.put(Db.COL_EVENT_RETRY_COUNT, 0);
        database.insertOrThrow(
                Db.TABLE_EVENTS,
                null,
                values
        );
    }

    /**
     * Reads the oldest event of the account by timestamp, plus its ROWID. The retry count is
     * raised by one and written back before returning. The event fields are copied into a new
     * LogEntryHolder.
     */
    private LogEntryHolder readFirstEvent(String accountUuid) {
        Cursor cursor = null;

        try {
            if (CommonUtils.isEmpty(accountUuid)) {
                TLALogger.warn("DbLocalDataImpl::doEventGetFirstAndIncreaseRetryCount: no account uuid");
                return null;
            }

            String[] projection = {
                    Db.COL_EVENT_SCENE_UUID,
                    Db.COL_EVENT_TAG_UUID,
                    Db.COL_EVENT_CHANNEL_UUID,
                    Db.COL_EVENT_NAME,
                    Db.COL_EVENT_DURATION,
                    Db.COL_EVENT_DWELL,
                    Db.COL_EVENT_TIMESTAMP,
                    Db.COL_EVENT_RETRY_COUNT,
                    "ROWID"
            };
            // The query's orderBy text is placed after ORDER BY, so the SQL ends with "ORDER BY
            // colEventTimestamp LIMIT 1" and returns at most the earliest row. The (account,
            // timestamp) index serves this lookup.
            cursor = database.query(
                    Db.TABLE_EVENTS,
                    projection,
                    Db.COL_EVENT_ACCOUNT_UUID + " = ?",
                    new String[] {
                            accountUuid,
                    },
                    null,
                    null,
                    Db.COL_EVENT_TIMESTAMP + " LIMIT 1"
            );
            if (cursor == null)
                return null;
            if (! cursor.moveToFirst())
                return null;

            LogEntryHolder entry = new LogEntryHolder();
            entry.event.sceneId = cursor.getString(0);
            entry.event.targetId = cursor.getString(1);
            entry.event.content = cursor.getString(2);
            entry.event.type = BackendLogEvent.Type.fromCode(cursor.getString(3));
            entry.event.durationMs = cursor.getLong(4);
            entry.event.dwelled = cursor.getInt(5) != 0;
            entry.event.timestamp = cursor.getLong(6);
            entry.count = cursor.getInt(7);
            // Column 8 is the ROWID. It is kept in entry.timestamp and is the value that
            // updateEventRetry and deleteEvent match on.
            entry.timestamp = cursor.getLong(8);
            cursor.close();
            cursor = null;

            // For example, a stored retry count of 2 comes back as 3, and the row is updated to 3
            // in the same transaction.
            entry.count++;
            updateEventRetry(entry.timestamp, entry.count);
            return entry;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The long argument is a ROWID, concatenated into the where clause as a number. For example,
     * 42 gives "ROWID = 42". Math.max clamps negative counts, so -3 is stored as 0.
     */
    private void updateEventRetry(long timestamp, int count) {
        ContentValues values = new ContentValues();
        values.put(Db.COL_EVENT_RETRY_COUNT, Math.max(0, count));
        database.update(
                Db.TABLE_EVENTS,
                values,
                "ROWID = " + timestamp,
                null
        );
    }

    /**
     * Deletes the event whose ROWID equals the argument, concatenated as a number the same way as
     * in updateEventRetry.
     */
    private void deleteEvent(long timestamp) {
        database.delete(
                Db.TABLE_EVENTS,
                "ROWID = " + timestamp,
                null
        );
    }

    /**
     * Every new scene and content uuid comes from DbBase.generateUuid, with the prefix "local" and
     * the seeds table and column passed to it.
     */
    private String nextSeedUuid() {
        return super.generateUuid("local", Db.TABLE_SEEDS, Db.COL_SEED_DATA);
    }

    // column index -1: resolved by name on first read; -2: column excluded from the projection
    private static class SceneCursorMapper {
        /**
         * Passed to the LocalScene constructor for each row in readScenes. No code in this file
         * assigns it, so it stays null there.
         */
        public LocalScene sceneTemplate;
        /**
         * Column names in cursor order. It is valid only after buildProjection has run, and the
         * same mapper must then read the cursor queried with it.
         */
        public String[] projection;
        public int uuidColumn = -1;
        public int stateColumn = -1;
        public int stateTimeColumn = -1;
        public int accountUuidColumn = -1;
        public int titleColumn = -1;
        public int visibilityColumn = -1;
        public int contentMainUuidColumn = -1;
        public int remoteUuidColumn = -1;
        public int thumbnailUriColumn = -1;
        public int timeCreationColumn = -1;
        public int progressHasContentColumn = -1;
        public int progressStateColumn = -1;
        public int progressMainColumn = -1;
        public int progressContentColumn = -1;
        public int flagsTransientColumn = -1;
        public int fieldsToUpdateColumn = -1;

        /**
         * Assigns each column not preset to -2 its position in the projection, in declaration
         * order. After this call, no index is left at -1. For example, the default 16 columns map
         * uuid to 0 and fieldsToUpdate to 15. With uuid and account excluded, state becomes 0 and
         * fieldsToUpdate becomes 13.
         */
        public void buildProjection() {
            ArrayList<String> fields = new ArrayList<String>();
            if (uuidColumn != -2) {
                uuidColumn = fields.size();
                fields.add(Db.COL_SCENE_UUID);
            }
            if (stateColumn != -2) {
                stateColumn = fields.size();
                fields.add(Db.COL_SCENE_STATE);
            }
            if (stateTimeColumn != -2) {
                stateTimeColumn = fields.size();
                fields.add(Db.COL_SCENE_STATE_TIME);
            }
            if (accountUuidColumn != -2) {
                accountUuidColumn = fields.size();
                fields.add(Db.COL_SCENE_ACCOUNT_UUID);
            }
            if (titleColumn != -2) {
                titleColumn = fields.size();
                fields.add(Db.COL_SCENE_TITLE);
            }
            if (visibilityColumn != -2) {
                visibilityColumn = fields.size();
                fields.add(Db.COL_SCENE_VISIBILITY);
            }
            if (contentMainUuidColumn != -2) {
                contentMainUuidColumn = fields.size();
                fields.add(Db.COL_SCENE_CONTENT_MAIN_UUID);
            }
            if (remoteUuidColumn != -2) {
                remoteUuidColumn = fields.size();
                fields.add(Db.COL_SCENE_REMOTE_UUID);
            }
            if (thumbnailUriColumn != -2) {
                thumbnailUriColumn = fields.size();
                fields.add(Db.COL_SCENE_THUMBNAIL_URI);
            }
            if (timeCreationColumn != -2) {
                timeCreationColumn = fields.size();
                fields.add(Db.COL_SCENE_TIME_CREATED);
            }
            if (progressHasContentColumn != -2) {
                progressHasContentColumn = fields.size();
                fields.add(Db.COL_SCENE_PROGRESS_HAS_CONTENT);
            }
            if (progressStateColumn != -2) {
                progressStateColumn = fields.size();
                fields.add(Db.COL_SCENE_PROGRESS_UPLOAD_STATE);
            }
            if (progressMainColumn != -2) {
                progressMainColumn = fields.size();
                fields.add(Db.COL_SCENE_PROGRESS_MAIN);
            }
            if (progressContentColumn != -2) {
                progressContentColumn = fields.size();
                fields.add(Db.COL_SCENE_PROGRESS_CONTENT);
            }
            if (flagsTransientColumn != -2) {
                flagsTransientColumn = fields.size();
                fields.add(Db.COL_SCENE_FLAGS_TRANSIENT);
            }
            if (fieldsToUpdateColumn != -2) {
                fieldsToUpdateColumn = fields.size();
                fields.add(Db.COL_SCENE_FIELDS_TO_UPDATE);
            }
            projection = fields.toArray(new String[fields.size()]);
        }

        /**
         * Copies each included column into the scene. Indexes still at -1 are resolved by name
         * with getColumnIndexOrThrow on first use and cached for later rows. A column missing from
         * the cursor throws IllegalArgumentException.
         */
        public void readScene(Cursor cursor, LocalScene scene) {
            if (uuidColumn != -2) {
                if (uuidColumn == -1)
                    uuidColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_UUID);
                scene.uuid = cursor.getString(uuidColumn);
            }
            if (stateColumn != -2) {
                if (stateColumn == -1)
                    stateColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_STATE);
                scene.state = LocalObject.State.fromCode(cursor.getString(stateColumn));
            }
            if (stateTimeColumn != -2) {
                if (stateTimeColumn == -1)
                    stateTimeColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_STATE_TIME);
                scene.timestamp = cursor.getLong(stateTimeColumn);
            }
            if (accountUuidColumn != -2) {
                if (accountUuidColumn == -1)
                    accountUuidColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_ACCOUNT_UUID);
                scene.account = cursor.getString(accountUuidColumn);
            }
            if (titleColumn != -2) {
                if (titleColumn == -1)
                    titleColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_TITLE);
                scene.title = cursor.getString(titleColumn);
            }
            if (visibilityColumn != -2) {
                if (visibilityColumn == -1)
                    visibilityColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_VISIBILITY);
                scene.visibility = TLObjectVisibility.fromCode(cursor.getString(visibilityColumn));
            }
            if (contentMainUuidColumn != -2) {
                if (contentMainUuidColumn == -1)
                    contentMainUuidColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_CONTENT_MAIN_UUID);
                // The main content uuid is not resolved here. It is parked in the transient
                // "tmp.uuid.content.main" extra, which loadSceneSubObjects turns into a loaded
                // LocalContent and which insertExtras never stores.
                scene.extras.put("tmp.uuid.content.main", cursor.getString(contentMainUuidColumn));
            }
            if (remoteUuidColumn != -2) {
                if (remoteUuidColumn == -1)
                    remoteUuidColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_REMOTE_UUID);
                scene.remoteUuid = cursor.getString(remoteUuidColumn);
            }
            if (thumbnailUriColumn != -2) {
                if (thumbnailUriColumn == -1)
                    thumbnailUriColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_THUMBNAIL_URI);
                scene.thumbnailUrl = cursor.getString(thumbnailUriColumn);
            }
            if (timeCreationColumn != -2) {
                if (timeCreationColumn == -1)
                    timeCreationColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_TIME_CREATED);
                scene.timeCreated = cursor.getLong(timeCreationColumn);
            }
            if (progressHasContentColumn != -2) {
                if (progressHasContentColumn == -1)
                    progressHasContentColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_PROGRESS_HAS_CONTENT);
                // Stored as 1 or 0 by the writers. Any non-zero value counts as true.
                scene.progress.hasContent = cursor.getLong(progressHasContentColumn) != 0;
            }
            if (progressStateColumn != -2) {
                if (progressStateColumn == -1)
                    progressStateColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_PROGRESS_UPLOAD_STATE);
                scene.progress.state = SceneUploadState.fromCode(cursor.getString(progressStateColumn));
            }
            if (progressMainColumn != -2) {
                if (progressMainColumn == -1)
                    progressMainColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_PROGRESS_MAIN);
                // This reverses Float.floatToIntBits from the writers. For example, 1065353216
                // becomes 1.0f.
                scene.progress.mainProgress = Float.intBitsToFloat(cursor.getInt(progressMainColumn));
            }
            if (progressContentColumn != -2) {
                if (progressContentColumn == -1)
                    progressContentColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_PROGRESS_CONTENT);
                scene.progress.contentProgress = Float.intBitsToFloat(cursor.getInt(progressContentColumn));
            }
            if (flagsTransientColumn != -2) {
                if (flagsTransientColumn == -1)
                    flagsTransientColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_FLAGS_TRANSIENT);
                scene.tagFlags = cursor.getInt(flagsTransientColumn);
            }
            if (fieldsToUpdateColumn != -2) {
                if (fieldsToUpdateColumn == -1)
                    fieldsToUpdateColumn = cursor.getColumnIndexOrThrow(Db.COL_SCENE_FIELDS_TO_UPDATE);
                scene.uploadFlags = cursor.getInt(fieldsToUpdateColumn);
            }
        }

        /**
         * Maps every row into a new LocalScene and returns them in cursor order. A null or empty
         * cursor returns null, not an empty list, which is why the caller tests with
         * CommonUtils.isEmpty.
         */
        public ArrayList<LocalScene> readScenes(Cursor cursor) {
            ArrayList<LocalScene> scenes = null;

            boolean hasRecords = cursor != null && cursor.moveToFirst();
            while (hasRecords) {
                LocalScene scene = new LocalScene(sceneTemplate, false);
                readScene(cursor, scene);

                // The list is created lazily on the first row and sized to the row count. Math.max
                // gives a capacity of at least 1.
                if (scenes == null)
                    scenes = new ArrayList<LocalScene>(Math.max(1, cursor.getCount()));
                scenes.add(scene);

                hasRecords = cursor.moveToNext();
            }

            return scenes;
        }
    }

    /**
     * Works like SceneCursorMapper for the 12 tag columns, using the same -1 and -2 index
     * conventions. It reads bounds back from float bit patterns and leaves each tag's content uuid
     * in a transient extra.
     */
    private static class TagCursorMapper {
        /**
         * Passed to the LocalTag constructor for each row in readTags. No code in this file
         * assigns it.
         */
        public LocalTag tagTemplate;
        public String[] projection;
        public int stateEditorColumn = -1;
        public int designTypeColumn = -1;
        public int leftColumn = -1;
        public int topColumn = -1;
        public int rightColumn = -1;
        public int bottomColumn = -1;
        public int titleColumn = -1;
        public int linkColumn = -1;
        public int nubbinColumn = -1;
        public int contentUuidColumn = -1;
        public int remoteUuidColumn = -1;
        public int fieldsToUpdateColumn = -1;

        /**
         * With no index preset to -2, as in loadSceneSubObjects, the 12 columns get positions 0 to
         * 11 in declaration order.
         */
        public void buildProjection() {
            ArrayList<String> fields = new ArrayList<String>();
            if (stateEditorColumn != -2) {
                stateEditorColumn = fields.size();
                fields.add(Db.COL_TAG_STATE_EDITOR);
            }
            if (designTypeColumn != -2) {
                designTypeColumn = fields.size();
                fields.add(Db.COL_TAG_DESIGN_TYPE);
            }
            if (leftColumn != -2) {
                leftColumn = fields.size();
                fields.add(Db.COL_TAG_LEFT);
            }
            if (topColumn != -2) {
                topColumn = fields.size();
                fields.add(Db.COL_TAG_TOP);
            }
            if (rightColumn != -2) {
                rightColumn = fields.size();
                fields.add(Db.COL_TAG_RIGHT);
            }
            if (bottomColumn != -2) {
                bottomColumn = fields.size();
                fields.add(Db.COL_TAG_BOTTOM);
            }
            if (titleColumn != -2) {
                titleColumn = fields.size();
                fields.add(Db.COL_TAG_TITLE);
            }
            if (linkColumn != -2) {
                linkColumn = fields.size();
                fields.add(Db.COL_TAG_LINK);
            }
            if (nubbinColumn != -2) {
                nubbinColumn = fields.size();
                fields.add(Db.COL_TAG_NUBBIN);
            }
            if (contentUuidColumn != -2) {
                contentUuidColumn = fields.size();
                fields.add(Db.COL_TAG_CONTENT_UUID);
            }
            if (remoteUuidColumn != -2) {
                remoteUuidColumn = fields.size();
                fields.add(Db.COL_TAG_REMOTE_UUID);
            }
            if (fieldsToUpdateColumn != -2) {
                fieldsToUpdateColumn = fields.size();
                fields.add(Db.COL_TAG_FIELDS_TO_UPDATE);
            }
            projection = fields.toArray(new String[fields.size()]);
        }

        public void readTag(Cursor cursor, LocalTag tag) {
            if (stateEditorColumn != -2) {
                if (stateEditorColumn == -1)
                    stateEditorColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_STATE_EDITOR);
                tag.state = LocalTag.StateEditor.fromCode(cursor.getString(stateEditorColumn));
            }
            if (designTypeColumn != -2) {
                if (designTypeColumn == -1)
                    designTypeColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_DESIGN_TYPE);
                tag.designType = LocalTag.DesignType.fromCode(cursor.getString(designTypeColumn));
            }
            if (leftColumn != -2) {
                if (leftColumn == -1)
                    leftColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_LEFT);
                tag.bounds.left = Float.intBitsToFloat(cursor.getInt(leftColumn));
            }
            if (topColumn != -2) {
                if (topColumn == -1)
                    topColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_TOP);
                tag.bounds.top = Float.intBitsToFloat(cursor.getInt(topColumn));
            }
            if (rightColumn != -2) {
                if (rightColumn == -1)
                    rightColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_RIGHT);
                tag.bounds.right = Float.intBitsToFloat(cursor.getInt(rightColumn));
            }
            if (bottomColumn != -2) {
                if (bottomColumn == -1)
                    bottomColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_BOTTOM);
                tag.bounds.bottom = Float.intBitsToFloat(cursor.getInt(bottomColumn));
            }
            if (titleColumn != -2) {
                if (titleColumn == -1)
                    titleColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_TITLE);
                tag.title = cursor.getString(titleColumn);
            }
            if (linkColumn != -2) {
                if (linkColumn == -1)
                    linkColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_LINK);
                tag.link = cursor.getString(linkColumn);
            }
            if (nubbinColumn != -2) {
                if (nubbinColumn == -1)
                    nubbinColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_NUBBIN);
                tag.nubbin = cursor.getString(nubbinColumn);
            }
            if (contentUuidColumn != -2) {
                if (contentUuidColumn == -1)
                    contentUuidColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_CONTENT_UUID);
                // The linked content uuid goes into the "tmp.uuid.content" extra.
                // loadTagSubObjects resolves it into tag.content, and the "tmp." prefix keeps it
                // out of the extras table.
                tag.putStringExtra("tmp.uuid.content", cursor.getString(contentUuidColumn));
            }
            if (remoteUuidColumn != -2) {
                if (remoteUuidColumn == -1)
                    remoteUuidColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_REMOTE_UUID);
                tag.remoteUuid = cursor.getString(remoteUuidColumn);
            }
            if (fieldsToUpdateColumn != -2) {
                if (fieldsToUpdateColumn == -1)
                    fieldsToUpdateColumn = cursor.getColumnIndexOrThrow(Db.COL_TAG_FIELDS_TO_UPDATE);
                tag.uploadFlags = cursor.getInt(fieldsToUpdateColumn);
            }
        }

        /**
         * Appends one new tag per row, in cursor order, to the given list. A null or empty cursor
         * leaves the list unchanged.
         */
        public void readTags(Cursor cursor, List<LocalTag> tags) {
            boolean hasRecords = cursor != null && cursor.moveToFirst();
            while (hasRecords) {
                LocalTag tag = new LocalTag(tagTemplate, false);
                readTag(cursor, tag);
                tags.add(tag);
                hasRecords = cursor.moveToNext();
            }
        }
    }

    /**
     * Table and column names used by every query in this file, plus the schema scripts. The
     * literal names inside the SQL scripts must stay in step with these constants.
     */
    private static class Db {
        /**
         * Ordinals double as schema version numbers: NONE is 0 and VERSION_8_EVENTS is 8. New
         * versions must be appended at the end, because inserting one earlier would renumber every
         * later constant.
         */
        public enum Version {
            NONE,
            VERSION_1,
            VERSION_2,
            VERSION_3,
            VERSION_4,
            VERSION_5,
            VERSION_6,
            VERSION_7,
            VERSION_8_EVENTS,
        }

        /**
         * For example, 9 constants minus 1 gives 8, the ordinal of the last version.
         */
        public static final int latestVersion = Version.values().length - 1;
        /**
         * Keyed by version ordinal. latestVersion is only the initial capacity. It must be
         * declared above this field so it is initialized first, and the static block below fills
         * the map after both exist.
         */
        public static final SparseArray<DbHelper.VersionDescription> migrations = new SparseArray<DbHelper.VersionDescription>(latestVersion);

        public final static String TABLE_CONTENT = "tableContent";
        public final static String COL_CONTENT_UUID = "colContentUuid";
        public final static String COL_CONTENT_STATE = "colContentState";
        public final static String COL_CONTENT_STATE_TIME = "colContentStateTime";
        public final static String COL_CONTENT_URI = "colContentUri";
        public final static String COL_CONTENT_SOURCE_TYPE = "colContentSourceType";
        public final static String COL_CONTENT_MIME_TYPE = "colContentMime";
        public final static String COL_CONTENT_SIZE = "colContentSize";
        public final static String COL_CONTENT_WIDTH = "colContentWidth";
        public final static String COL_CONTENT_HEIGHT = "colContentHeight";
        public final static String COL_CONTENT_DURATION = "colContentDuration";
        public final static String COL_CONTENT_REMOTE_URI = "colContentUriRemote";

        /**
         * The unique index on (scene uuid, order) is why saveTagsLocalUpdates deletes all tag rows
         * of a scene before reinserting them with new orders.
         */
        public final static String TABLE_TAGS = "tableTags";
        public final static String COL_TAG_SCENE_UUID = "colTagUuidScene";
        public final static String COL_TAG_ORDER = "colTagOrder";
        public final static String COL_TAG_STATE_EDITOR = "colTagStateEditor";
        public final static String COL_TAG_DESIGN_TYPE = "colTagDesignType";
        public final static String COL_TAG_LEFT = "colTagLeft";
        public final static String COL_TAG_TOP = "colTagTop";
        public final static String COL_TAG_RIGHT = "colTagRight";
        public final static String COL_TAG_BOTTOM = "colTagBottom";
        public final static String COL_TAG_TITLE = "colTagTitle";
        public final static String COL_TAG_LINK = "colTagLink";
        public final static String COL_TAG_NUBBIN = "colTagNubbin";
        public final static String COL_TAG_CONTENT_UUID = "colTagUuidContent";
        public final static String COL_TAG_REMOTE_UUID = "colTagUuidRemote";
        public final static String COL_TAG_FIELDS_TO_UPDATE = "colTagFieldsToUpdate";

        public final static String TABLE_SCENES = "tableScenes";
        public final static String COL_SCENE_UUID = "colSceneUuid";
        public final static String COL_SCENE_STATE = "colSceneState";
        public final static String COL_SCENE_STATE_TIME = "colSceneStateTime";
        public final static String COL_SCENE_ACCOUNT_UUID = "colSceneUuidAccount";
        public final static String COL_SCENE_TITLE = "colSceneTitle";
        public final static String COL_SCENE_VISIBILITY = "colSceneVisibility";
        public final static String COL_SCENE_CONTENT_MAIN_UUID = "colSceneUuidContentMain";
        public final static String COL_SCENE_REMOTE_UUID = "colSceneUuidRemote";
        public final static String COL_SCENE_THUMBNAIL_URI = "colSceneUriThumbnail";
        public final static String COL_SCENE_TIME_CREATED = "colSceneTimeCreation";
        public final static String COL_SCENE_PROGRESS_HAS_CONTENT = "colSceneProgressHasContent";
        public final static String COL_SCENE_PROGRESS_UPLOAD_STATE = "colSceneProgressState";
        public final static String COL_SCENE_PROGRESS_MAIN = "colSceneProgressMain";
        public final static String COL_SCENE_PROGRESS_CONTENT = "colSceneProgressContent";
        public final static String COL_SCENE_FLAGS_TRANSIENT = "colSceneFlagsTransient";
        public final static String COL_SCENE_FIELDS_TO_UPDATE = "colSceneFieldsToUpdate";
        
        /**
         * The unique index on (uuid, key) allows one value per key and object. Tag extras use
         * "sceneUuid#order" as their uuid.
         */
        public final static String TABLE_EXTRAS = "tableExtras";
        public final static String COL_EXTRA_UUID = "colExtraUuid";
        public final static String COL_EXTRA_KEY = "colExtraKey";
        public final static String COL_EXTRA_VALUE = "colExtraValue";

        /**
         * Used only through nextSeedUuid, which passes this table and column to
         * DbBase.generateUuid.
         */
        public final static String TABLE_SEEDS = "tableSeeds";
        public final static String COL_SEED_DATA = "colSeedData";

        /**
         * Events reference scenes and tags by plain text uuids with no index or link to those
         * tables. They are selected per account and ordered by timestamp.
         */
        public final static String TABLE_EVENTS = "tableEvents";
        public final static String COL_EVENT_ACCOUNT_UUID = "colEventUuidAccount";
        public final static String COL_EVENT_SCENE_UUID = "colEventUuidScene";
        public final static String COL_EVENT_TAG_UUID = "colEventUuidTag";
        public final static String COL_EVENT_CHANNEL_UUID = "colEventUuidChannel";
        public final static String COL_EVENT_NAME = "colEventName";
        public final static String COL_EVENT_TIMESTAMP = "colEventTimestamp";
        public final static String COL_EVENT_DURATION = "colEventDuration";
        public final static String COL_EVENT_DWELL = "colEventDwell";
        public final static String COL_EVENT_RETRY_COUNT = "colEventRetry";

        // each entry: full create script of the version, previous version and upgrade script from it
        static {
            // Version 8 creates all six tables. Its upgrade from version 7 only adds tableEvents
            // and its (account, timestamp) index, leaving existing data untouched.
            migrations.put(
                    Version.VERSION_8_EVENTS.ordinal(),
                    new DbHelper.VersionDescription(
                            Version.VERSION_8_EVENTS.ordinal(),
                            "CREATE TABLE tableContent (colContentUuid TEXT NOT NULL,colContentState TEXT NOT NULL,colContentStateTime INTEGER NOT NULL,colContentUri TEXT NOT NULL,colContentSourceType TEXT NOT NULL DEFAULT '"
                                    + ContentSourceType.GALLERY.mCode
                                    + "',colContentMime TEXT NOT NULL,colContentSize INTEGER NOT NULL,colContentWidth INTEGER NOT NULL,colContentHeight INTEGER NOT NULL,colContentDuration INTEGER NOT NULL,colContentUriRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableContentUuid ON tableContent ( colContentUuid );\n;\nCREATE TABLE tableTags (colTagUuidScene TEXT NOT NULL,colTagOrder INTEGER NOT NULL,colTagStateEditor TEXT NOT NULL DEFAULT '"
                                    + LocalTag.StateEditor.NEW.mCode
                                    + "',colTagDesignType TEXT NOT NULL,colTagLeft INTEGER NOT NULL,colTagTop INTEGER NOT NULL,colTagRight INTEGER NOT NULL,colTagBottom INTEGER NOT NULL,colTagTitle TEXT NOT NULL,colTagLink TEXT NOT NULL,colTagNubbin TEXT NOT NULL,colTagUuidContent TEXT NOT NULL,colTagUuidRemote TEXT NOT NULL,colTagFieldsToUpdate INTEGER NOT NULL DEFAULT 0)\n;\nCREATE UNIQUE INDEX indextableTagsSceneOrderUnique ON tableTags ( colTagUuidScene, colTagOrder );\n;\nCREATE TABLE tableScenes (colSceneUuid TEXT NOT NULL,colSceneState TEXT NOT NULL,colSceneStateTime INTEGER NOT NULL,colSceneUuidAccount TEXT NOT NULL,colSceneTitle TEXT NOT NULL,colSceneVisibility TEXT NOT NULL,colSceneUuidContentMain TEXT NOT NULL,colSceneUuidRemote TEXT NOT NULL,colSceneUriThumbnail TEXT NOT NULL,colSceneTimeCreation INTEGER NOT NULL DEFAULT 0,colSceneProgressHasContent INTEGER NOT NULL,colSceneProgressState TEXT NOT NULL,colSceneProgressMain INTEGER NOT NULL,colSceneProgressContent INTEGER NOT NULL,colSceneFlagsTransient INTEGER NOT NULL,colSceneFieldsToUpdate INTEGER NOT NULL DEFAULT 0)\n;\nCREATE UNIQUE INDEX indextableScenesUuid ON tableScenes ( colSceneUuid );\n;\nCREATE TABLE tableExtras (colExtraUuid TEXT NOT NULL,colExtraKey TEXT NOT NULL,colExtraValue TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableExtrasUuidKey ON tableExtras ( colExtraUuid, colExtraKey );\n;\nCREATE TABLE tableSeeds (colSeedData TEXT NOT NULL)\n;\nCREATE TABLE tableEvents (colEventUuidAccount TEXT NOT NULL,colEventUuidScene TEXT NOT NULL,colEventUuidTag TEXT NOT NULL,colEventUuidChannel TEXT NOT NULL,colEventName TEXT NOT NULL,colEventTimestamp INTEGER NOT NULL,colEventDuration INTEGER NOT NULL,colEventDwell INTEGER NOT NULL,colEventRetry INTEGER NOT NULL)\n;\nCREATE INDEX indextableEventsTimestamp ON tableEvents ( colEventUuidAccount, colEventTimestamp );\n;\n",
                            Version.VERSION_7.ordinal(),
                            "CREATE TABLE tableEvents (colEventUuidAccount TEXT NOT NULL,colEventUuidScene TEXT NOT NULL,colEventUuidTag TEXT NOT NULL,colEventUuidChannel TEXT NOT NULL,colEventName TEXT NOT NULL,colEventTimestamp INTEGER NOT NULL,colEventDuration INTEGER NOT NULL,colEventDwell INTEGER NOT NULL,colEventRetry INTEGER NOT NULL)\n;\nCREATE INDEX indextableEventsTimestamp ON tableEvents ( colEventUuidAccount, colEventTimestamp );\n;\n"
                    )
            );
            // Upgrading from version 6 adds the content duration column. Existing rows receive 0
            // through the DEFAULT clause, since the column is NOT NULL.
            migrations.put(
                    Version.VERSION_7.ordinal(),
                    new DbHelper.VersionDescription(
                            Version.VERSION_7.ordinal(),
                            "CREATE TABLE tableContent (colContentUuid TEXT NOT NULL,colContentState TEXT NOT NULL,colContentStateTime INTEGER NOT NULL,colContentUri TEXT NOT NULL,colContentSourceType TEXT NOT NULL DEFAULT '"
                                    + ContentSourceType.GALLERY.mCode
                                    + "',colContentMime TEXT NOT NULL,colContentSize INTEGER NOT NULL,colContentWidth INTEGER NOT NULL,colContentHeight INTEGER NOT NULL,colContentDuration INTEGER NOT NULL,colContentUriRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableContentUuid ON tableContent ( colContentUuid );\n;\nCREATE TABLE tableTags (colTagUuidScene TEXT NOT NULL,colTagOrder INTEGER NOT NULL,colTagStateEditor TEXT NOT NULL DEFAULT '"
                                    + LocalTag.StateEditor.NEW.mCode
                                    + "',colTagDesignType TEXT NOT NULL,colTagLeft INTEGER NOT NULL,colTagTop INTEGER NOT NULL,colTagRight INTEGER NOT NULL,colTagBottom INTEGER NOT NULL,colTagTitle TEXT NOT NULL,colTagLink TEXT NOT NULL,colTagNubbin TEXT NOT NULL,colTagUuidContent TEXT NOT NULL,colTagUuidRemote TEXT NOT NULL,colTagFieldsToUpdate INTEGER NOT NULL DEFAULT 0)\n;\nCREATE UNIQUE INDEX indextableTagsSceneOrderUnique ON tableTags ( colTagUuidScene, colTagOrder );\n;\nCREATE TABLE tableScenes (colSceneUuid TEXT NOT NULL,colSceneState TEXT NOT NULL,colSceneStateTime INTEGER NOT NULL,colSceneUuidAccount TEXT NOT NULL,colSceneTitle TEXT NOT NULL,colSceneVisibility TEXT NOT NULL,colSceneUuidContentMain TEXT NOT NULL,colSceneUuidRemote TEXT NOT NULL,colSceneUriThumbnail TEXT NOT NULL,colSceneTimeCreation INTEGER NOT NULL DEFAULT 0,colSceneProgressHasContent INTEGER NOT NULL,colSceneProgressState TEXT NOT NULL,colSceneProgressMain INTEGER NOT NULL,colSceneProgressContent INTEGER NOT NULL,colSceneFlagsTransient INTEGER NOT NULL,colSceneFieldsToUpdate INTEGER NOT NULL DEFAULT 0)\n;\nCREATE UNIQUE INDEX indextableScenesUuid ON tableScenes ( colSceneUuid );\n;\nCREATE TABLE tableExtras (colExtraUuid TEXT NOT NULL,colExtraKey TEXT NOT NULL,colExtraValue TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableExtrasUuidKey ON tableExtras ( colExtraUuid, colExtraKey );\n;\nCREATE TABLE tableSeeds (colSeedData TEXT NOT NULL)\n;\n",
                            Version.VERSION_6.ordinal(),
                            "ALTER TABLE tableContent ADD COLUMN colContentDuration INTEGER NOT NULL DEFAULT 0\n;\n"
                    )
            );
            // Upgrading from version 5 adds the tag editor state, with existing tags defaulting to
            // the NEW code. It also adds the tag and scene fields-to-update flags and the scene
            // creation time, all defaulting to 0.
            migrations.put(
                    Version.VERSION_6.ordinal(),
                    new DbHelper.VersionDescription(
                            Version.VERSION_6.ordinal(),
                            "CREATE TABLE tableContent (colContentUuid TEXT NOT NULL,colContentState TEXT NOT NULL,colContentStateTime INTEGER NOT NULL,colContentUri TEXT NOT NULL,colContentSourceType TEXT NOT NULL DEFAULT '"
                                    + ContentSourceType.GALLERY.mCode
                                    + "',colContentMime TEXT NOT NULL,colContentSize INTEGER NOT NULL,colContentWidth INTEGER NOT NULL,colContentHeight INTEGER NOT NULL,colContentUriRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableContentUuid ON tableContent ( colContentUuid );\n;\nCREATE TABLE tableTags (colTagUuidScene TEXT NOT NULL,colTagOrder INTEGER NOT NULL,colTagStateEditor TEXT NOT NULL DEFAULT '"
                                    + LocalTag.StateEditor.NEW.mCode
                                    + "',colTagDesignType TEXT NOT NULL,colTagLeft INTEGER NOT NULL,colTagTop INTEGER NOT NULL,colTagRight INTEGER NOT NULL,colTagBottom INTEGER NOT NULL,colTagTitle TEXT NOT NULL,colTagLink TEXT NOT NULL,colTagNubbin TEXT NOT NULL,colTagUuidContent TEXT NOT NULL,colTagUuidRemote TEXT NOT NULL,colTagFieldsToUpdate INTEGER NOT NULL DEFAULT 0)\n;\nCREATE UNIQUE INDEX indextableTagsSceneOrderUnique ON tableTags ( colTagUuidScene, colTagOrder );\n;\nCREATE TABLE tableScenes (colSceneUuid TEXT NOT NULL,colSceneState TEXT NOT NULL,colSceneStateTime INTEGER NOT NULL,colSceneUuidAccount TEXT NOT NULL,colSceneTitle TEXT NOT NULL,colSceneVisibility TEXT NOT NULL,colSceneUuidContentMain TEXT NOT NULL,colSceneUuidRemote TEXT NOT NULL,colSceneUriThumbnail TEXT NOT NULL,colSceneTimeCreation INTEGER NOT NULL DEFAULT 0,colSceneProgressHasContent INTEGER NOT NULL,colSceneProgressState TEXT NOT NULL,colSceneProgressMain INTEGER NOT NULL,colSceneProgressContent INTEGER NOT NULL,colSceneFlagsTransient INTEGER NOT NULL,colSceneFieldsToUpdate INTEGER NOT NULL DEFAULT 0)\n;\nCREATE UNIQUE INDEX indextableScenesUuid ON tableScenes ( colSceneUuid );\n;\nCREATE TABLE tableExtras (colExtraUuid TEXT NOT NULL,colExtraKey TEXT NOT NULL,colExtraValue TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableExtrasUuidKey ON tableExtras ( colExtraUuid, colExtraKey );\n;\nCREATE TABLE tableSeeds (colSeedData TEXT NOT NULL)\n;\n",
                            Version.VERSION_5.ordinal(),
                            "ALTER TABLE tableTags ADD COLUMN colTagStateEditor TEXT NOT NULL DEFAULT '"
                                    + LocalTag.StateEditor.NEW.mCode
                                    + "'\n;\nALTER TABLE tableTags ADD COLUMN colTagFieldsToUpdate INTEGER NOT NULL DEFAULT 0\n;\nALTER TABLE tableScenes ADD COLUMN colSceneTimeCreation INTEGER NOT NULL DEFAULT 0\n;\nALTER TABLE tableScenes ADD COLUMN colSceneFieldsToUpdate INTEGER NOT NULL DEFAULT 0\n;\n"
                    )
            );
            // Upgrading from version 4 adds the content source type column. Existing content rows
            // default to the GALLERY code.
            migrations.put(
                    Version.VERSION_5.ordinal(),
                    new DbHelper.VersionDescription(
                            Version.VERSION_5.ordinal(),
                            "CREATE TABLE tableContent (colContentUuid TEXT NOT NULL,colContentState TEXT NOT NULL,colContentStateTime INTEGER NOT NULL,colContentUri TEXT NOT NULL,colContentSourceType TEXT NOT NULL DEFAULT '"
                                    + ContentSourceType.GALLERY.mCode
                                    + "',colContentMime TEXT NOT NULL,colContentSize INTEGER NOT NULL,colContentWidth INTEGER NOT NULL,colContentHeight INTEGER NOT NULL,colContentUriRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableContentUuid ON tableContent ( colContentUuid );\n;\nCREATE TABLE tableTags (colTagUuidScene TEXT NOT NULL,colTagOrder INTEGER NOT NULL,colTagDesignType TEXT NOT NULL,colTagLeft INTEGER NOT NULL,colTagTop INTEGER NOT NULL,colTagRight INTEGER NOT NULL,colTagBottom INTEGER NOT NULL,colTagTitle TEXT NOT NULL,colTagLink TEXT NOT NULL,colTagNubbin TEXT NOT NULL,colTagUuidContent TEXT NOT NULL,colTagUuidRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableTagsSceneOrderUnique ON tableTags ( colTagUuidScene, colTagOrder );\n;\nCREATE TABLE tableScenes (colSceneUuid TEXT NOT NULL,colSceneState TEXT NOT NULL,colSceneStateTime INTEGER NOT NULL,colSceneUuidAccount TEXT NOT NULL,colSceneTitle TEXT NOT NULL,colSceneVisibility TEXT NOT NULL,colSceneUuidContentMain TEXT NOT NULL,colSceneUuidRemote TEXT NOT NULL,colSceneUriThumbnail TEXT NOT NULL,colSceneProgressHasContent INTEGER NOT NULL,colSceneProgressState TEXT NOT NULL,colSceneProgressMain INTEGER NOT NULL,colSceneProgressContent INTEGER NOT NULL,colSceneFlagsTransient INTEGER NOT NULL)\n;\nCREATE UNIQUE INDEX indextableScenesUuid ON tableScenes ( colSceneUuid );\n;\nCREATE TABLE tableExtras (colExtraUuid TEXT NOT NULL,colExtraKey TEXT NOT NULL,colExtraValue TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableExtrasUuidKey ON tableExtras ( colExtraUuid, colExtraKey );\n;\nCREATE TABLE tableSeeds (colSeedData TEXT NOT NULL)\n;\n",
                            Version.VERSION_4.ordinal(),
                            "ALTER TABLE tableContent ADD COLUMN colContentSourceType TEXT NOT NULL DEFAULT '"
                                    + ContentSourceType.GALLERY.mCode + "'\n;\n"
                    )
            );
            // Version 4 is the oldest entry in the map. Its previous version is 0 and it has no
            // upgrade script; versions 1 to 3 have no entry.
            migrations.put(
                    Version.VERSION_4.ordinal(),
                    new DbHelper.VersionDescription(
                            Version.VERSION_4.ordinal(),
                            "CREATE TABLE tableContent (colContentUuid TEXT NOT NULL,colContentState TEXT NOT NULL,colContentStateTime INTEGER NOT NULL,colContentUri TEXT NOT NULL,colContentMime TEXT NOT NULL,colContentSize INTEGER NOT NULL,colContentWidth INTEGER NOT NULL,colContentHeight INTEGER NOT NULL,colContentUriRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableContentUuid ON tableContent ( colContentUuid );\n;\nCREATE TABLE tableTags (colTagUuidScene TEXT NOT NULL,colTagOrder INTEGER NOT NULL,colTagDesignType TEXT NOT NULL,colTagLeft INTEGER NOT NULL,colTagTop INTEGER NOT NULL,colTagRight INTEGER NOT NULL,colTagBottom INTEGER NOT NULL,colTagTitle TEXT NOT NULL,colTagLink TEXT NOT NULL,colTagNubbin TEXT NOT NULL,colTagUuidContent TEXT NOT NULL,colTagUuidRemote TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableTagsSceneOrderUnique ON tableTags ( colTagUuidScene, colTagOrder );\n;\nCREATE TABLE tableScenes (colSceneUuid TEXT NOT NULL,colSceneState TEXT NOT NULL,colSceneStateTime INTEGER NOT NULL,colSceneUuidAccount TEXT NOT NULL,colSceneTitle TEXT NOT NULL,colSceneVisibility TEXT NOT NULL,colSceneUuidContentMain TEXT NOT NULL,colSceneUuidRemote TEXT NOT NULL,colSceneUriThumbnail TEXT NOT NULL,colSceneProgressHasContent INTEGER NOT NULL,colSceneProgressState TEXT NOT NULL,colSceneProgressMain INTEGER NOT NULL,colSceneProgressContent INTEGER NOT NULL,colSceneFlagsTransient INTEGER NOT NULL)\n;\nCREATE UNIQUE INDEX indextableScenesUuid ON tableScenes ( colSceneUuid );\n;\nCREATE TABLE tableExtras (colExtraUuid TEXT NOT NULL,colExtraKey TEXT NOT NULL,colExtraValue TEXT NOT NULL)\n;\nCREATE UNIQUE INDEX indextableExtrasUuidKey ON tableExtras ( colExtraUuid, colExtraKey );\n;\nCREATE TABLE tableSeeds (colSeedData TEXT NOT NULL)\n;\n",
                            0,
                            null
                    )
            );
        }

    }
    
    /**
     * Unchecked, so helpers can throw it through the public wrappers without declaring it. The
     * wrappers then skip setTransactionSuccessful, and the transaction rolls back.
     */
    public static class DbLocalDataException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public DbLocalDataException(String msg) {
            super(msg);
        }
    }
}
