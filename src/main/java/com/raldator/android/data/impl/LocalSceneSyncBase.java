/*
 * Runs a background scene sync as a fixed template. doInBackground checks that it may work, calls
 * the subclass's doSync, saves the scene unless canceled, and packs the outcome into result bits.
 * Subclasses call canWork between steps so they stop on cancel, abort, lost storage or lost
 * network. They persist through saveScene and saveContent, and needsSave carries unwritten changes
 * from one step to the next. afterNetworkRequest sorts request failures into network or server
 * errors, an invalid token, or API failures that flag the scene unless a subclass hook handles
 * them.
 */
package com.raldator.android.data.impl;

import android.text.TextUtils;

import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ApiRequest;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.root.Cancelable;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Base class for tasks that sync a local scene.

    Checks storage and network availability before work and
    handles failures of network requests.
   */
public abstract class LocalSceneSyncBase extends BackgroundTask<Void, Void, Integer> implements Cancelable {
    // external

    protected final DbLocalDataImpl database;
    protected final FileCache fileStore;
    protected final TLHttpClient http;
    protected final ProtocolContext protocol;
    protected final SyncManagerImpl.SyncHost syncStatus;

    // parameters

    public final TLAAccount accessToken;
    public final LocalScene scene;

    /**
     * Lock for changing shared scene and content fields. The constructor falls back to the scene
     * when no monitor is given.
     */
    protected final Object monitor;

    // runtime

    protected boolean aborted;
    /**
     * Written by ConnectionResponseCallback with whether the connection used a local address. As a
     * boxed Boolean it stays null until a request is made.
     */
    protected Boolean networkFlag;
    /**
     * Marks scene or content changes not yet written to the database. saveScene and saveContent
     * clear it after writing a scene, and a true value at the end sets result bit 4.
     */
    protected boolean needsSave;
    /**
     * Set when an API request reports a validation error, which sets result bit 8.
     */
    protected boolean tokenInvalid;

    public LocalSceneSyncBase(DataProviderImpl app, SyncManagerImpl.SyncHost sync,
                              LocalScene scene, TLAAccount accessToken, Object monitor) {
        this.syncStatus = sync;
        this.fileStore = app.getFileStore();
        this.database = app.getLocalDb();
        this.protocol = app.app.getConnector().api;
        this.http = app.app.getEngineHttp();
        this.scene = scene;
        this.accessToken = accessToken;
        // With no monitor passed, locks fall on the scene itself, which matches setSceneState
        // locking the scene directly.
        this.monitor = monitor != null ? monitor : this.scene;
    }

    // result bits: 1 = cannot continue, 2 = scene flagged, 4 = unsaved changes, 8 = token invalid
    @Override
    protected final Integer doInBackground(Void... params) throws IOException, InterruptedException {
        int answer;
        // Both flags are false, so only cancel and abort are checked before work starts; storage
        // and network are not.
        if (canWork(false, false)) {
            doSync();
            // An abort through cancel() does not skip this save; only isCanceled does.
            if (!isCanceled()) {
                saveScene();
            }
        }

        answer = 0;
        // canWork is checked again so that a cancel or abort during the sync sets bit 1. Example:
        // an aborted task whose scene was flagged, with needsSave still true, returns 1|2|4 = 7.
        if (!canWork(false, false)) {
            answer |= 1;
        }
        // Bit 2 mirrors the scene's tag flag bit 1, which afterNetworkRequest sets on an unhandled
        // API failure.
        if (scene != null && (scene.tagFlags & 1) != 0) {
            answer |= 2;
        }
        if (needsSave) {
            answer |= 4;
        }
        if (tokenInvalid) {
            answer |= 8;
        }

        return answer;
    }

    protected abstract void doSync() throws IOException, InterruptedException;

    @Override
    public final void cancel() {
        // Only raises aborted, so canWork fails at its next check and the running step completes
        // before the task stops.
        aborted = true;
    }

    /** True once {@link #cancel()} was called.
        */
    public final boolean isAborted() {
        return aborted;
    }

    /**
     * Checks in order: cancel, abort, storage (only when checkedPublicStorage) and network (only
     * when checkedNetwork). The first failing check returns false, and only the last two are
     * logged. Storage counts as available while the sync host is running.
     */
    protected final boolean canWork(boolean checkedPublicStorage, boolean checkedNetwork) {
        boolean answer = false;
        if (isCanceled()) {
            // cancelled
        } else if (isAborted()) {
            // aborted
        } else if (checkedPublicStorage && !syncStatus.isRunning()) {
            TLALogger.debug("TaskLocalSceneSyncBase::canWork: no storage");
        } else if (checkedNetwork && syncStatus.getNetworkState() == SyncManagerImpl.StateNetwork.NONE) {
            TLALogger.debug("TaskLocalSceneSyncBase::canWork: no network");
        } else {
            answer = true;
        }

        return answer;
    }

    /**
     * Returns true when nothing needs saving (no scene, or needsSave false) or after a successful
     * write. It returns false only when storage is gone, and leaves needsSave set so a later call
     * still writes.
     */
    protected final boolean saveScene() {
        boolean answer = true;
        if (scene == null) {
            // nothing
        } else if (!needsSave) {
            // no new data sets
        } else if (!syncStatus.isRunning()) {
            TLALogger.debug("TaskLocalSceneSyncBase::sceneSave: no storage");

            answer = false;
        } else {
            database.saveSceneChangingInfo(scene);

            needsSave = false;
        }

        return answer;
    }

    /**
     * Returns false and sets needsSave when storage is gone, so the pending change is carried into
     * the next save. If needsSave is set but there is no scene, only the content is written and
     * needsSave stays set.
     */
    protected final boolean saveContent(LocalContent content) {
        boolean answer;

        // persist any new URI and/or metadata

        if (!syncStatus.isRunning()) {
            answer = false;
            TLALogger.debug("TaskLocalSceneSyncBase::contentSave: no storage");

            needsSave = true;
        } else {
            answer = true;
            if (needsSave && scene != null) {
                // save both scene and new content at once
                database.saveSceneChangingInfo(scene);

                needsSave = false;
            } else {
                database.saveContentChangingInfo(content);
            }
        }

        return answer;
    }

    protected final boolean removeTempUris(LocalContent content) {
        boolean answer = true;

        if (content != null) {
            boolean finish = true;

            // source
            if (!TextUtils.isEmpty(content.sourceUri) && content.sourceUri.startsWith("tmp:///")) {
                if (!canWork(true, false)) {
                    finish = false;   // as any next code assumes to have run, but was unable to
                } else {
                    fileStore.remove(content.sourceUri);

                    synchronized (monitor) {
                        content.sourceUri = null;
                    }
                    if (!saveContent(content)) {
                        finish = false;
                    }
                }
            }

            // extras
            final Set<String> extrasKeys = new HashSet<String>(content.extras.keySet());
            // Having finish in the loop condition stops at the first failure and leaves the
            // remaining files in place.
            for (final Iterator<String> it = extrasKeys.iterator(); finish && it.hasNext(); ) {
                final String key = it.next();
                if (CommonUtils.isEmpty(key)) {
                    // consider removing from the set
                } else if (key.startsWith("tmp.")) {
                    // consider limiting size of these in the database
                } else {
                    final Object value = content.extras.get(key);
                    if (value instanceof String) {
                        final String uri = (String)value;
                        if (CommonUtils.isEmpty(uri)) {
                            // consider removing from the set
                        } else if (uri.startsWith("tmp:///")) {
                            if (!canWork(true, false)) {
                                finish = false;   // as any next code assumes to have run, but was unable to
                            } else {
                                fileStore.remove(uri);

                                synchronized (monitor) {
                                    content.extras.remove(key);
                                }
                                if (!saveContent(content)) {
                                    finish = false;
                                }
                            }
                        }
                    }
                }
            }

            answer = finish;
        }

        return answer;
    }

    /**
     * Stamps the scene with the new state and the current time under the scene's lock. Only
     * UPLOADING_FAILED also stores stop_reason in extras. needsSave ensures the next saveScene
     * writes the change.
     */
    protected final void setSceneState(LocalObject.State newState, String stop_reason) {
        TLALogger.debug("TaskLocalSceneSyncBase::setSceneState: new=" + newState + " reason[" + stop_reason + "]");

        synchronized (scene) {
            scene.state = newState;
            scene.timestamp = ResourceMeta.currentTime();

            if (newState == LocalObject.State.UPLOADING_FAILED) {
                scene.putStringExtra("scene.stop.reason", stop_reason);
            }
        }

        needsSave = true;
        hasRemoteWork();
    }

    /**
     * Overridable. The base returns false, which makes runRemoteStep report success without doing
     * anything.
     */
    protected boolean hasRemoteWork() {
        return false;
    }

    /**
     * When remote work is pending, publishes a progress update and then returns the result of
     * saveScene. Otherwise it returns true without saving.
     */
    protected final boolean runRemoteStep() {
        boolean answer;

        if (!hasRemoteWork()) {
            answer = true;
        } else {
            publishProgress(new Void[]{ null });

            answer = saveScene();
        }

        return answer;
    }

    /** Checks the state of the request, stores certain side effects and error causes.

        @param context is a string to be added to log of any problem.
       */
    protected final boolean afterRequest(ApiRequest req, String context) {
        return afterNetworkRequest(req, false, context);
    }

    /**
     * Reports the completion to the sync host and returns true on success. Any failure marks the
     * request non-cacheable. Network errors and 5xx API errors return false with no other effect;
     * for example, status 503 gives 503/100 = 5. Other failures go to the token check, then to
     * onApiFailure for parse and API errors, or to onOtherFailure for the rest. Each of these
     * returns false only when its hook does.
     */
    protected final boolean afterNetworkRequest(ApiRequest req, boolean cacheFlag, String context) {
        boolean answer = true;

        final TLRequestCompletion completion = req.getCompletion();

        syncStatus.request(completion);
        if (completion != TLRequestCompletion.SUCCESS) {
            TLALogger.debug("TaskLocalSceneSyncBase::afterNetworkRequest: [" + context + "] failed " + completion);

            req.setCacheable(false);

            if (completion == TLRequestCompletion.ERROR_NETWORK) {
                answer = false;
            } else if (completion == TLRequestCompletion.ERROR_API && req.getStatusCode()/100 == 5) {
                // server side error
                answer = false;
            } else {
                // A true cacheFlag skips the token check, so a validation error then falls through
                // to onApiFailure.
                if (completion == TLRequestCompletion.ERROR_API && !cacheFlag) {
                    final ErrorDetails details = req.getErrorDetails();
                    if (details != null && details.isValidationError()) {
                        TLALogger.debug("TaskLocalSceneSyncBase::afterNetworkRequest: [" + context + "] token became invalid");

                        tokenInvalid = true;

                        // The early return keeps a token problem from flagging the scene.
                        return false;
                    }
                }

                if (completion == TLRequestCompletion.ERROR_PARSE || completion == TLRequestCompletion.ERROR_API) {
                    // An API failure the subclass does not handle pauses the scene. It sets tag
                    // bit 1, adds one to the pause counter (2 becomes 3), stores a stop reason,
                    // and sets needsSave so all of these are written.
                    if (!onApiFailure(req, context)) {
                        synchronized (scene) {
                            scene.tagFlags |= 1;

                            scene.putLongExtra("scene.pause.number", scene.getLongExtra("scene.pause.number") + 1L);
                            scene.putStringExtra("scene.stop.reason", "network request API failure");
                        }
                        needsSave = true;

                        answer = false;
                    }
                } else {
                    if (!onOtherFailure(req, context)) {
                        answer = false;
                    }
                }
            }
        }

        return answer;
    }

    /**
     * Returning true counts the failure as handled, and afterNetworkRequest keeps answering true.
     * The base returns false, so the scene gets flagged.
     */
    protected boolean onApiFailure(ApiRequest req, String context) {
        return false;
    }

    /**
     * Called for failures other than network, 5xx, parse or API errors. Returning false makes the
     * request count as failed.
     */
    protected abstract boolean onOtherFailure(ApiRequest req, String context);
}
