/*
 * Uploads one local scene to the back-end: its main content, the content of its tags, tag deletes
 * and updates, and finally the scene record itself, which is created if new or updated if it
 * already has a remote uuid. doSync drives the steps in a fixed order. prepareContent first builds
 * an in-memory ProcessingData for every content and stores it in that content's extras.
 * processContent then converts video when needed, starts or resumes a server-side upload, sends
 * the bytes and polls until a remote URI arrives. Resume state is persisted in the content's
 * "uploading.*" extras after each step, and shared scene objects are changed only inside
 * synchronized(scene). hasRemoteWork turns the same ProcessingData into the percentages and state
 * held in scene.progress.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.common.protocol.ApiRequest;
import com.raldator.common.protocol.ApiRequestUploadChunk;
import com.raldator.common.protocol.CreateSceneRequest;
import com.raldator.common.protocol.ErrorDetails;
import com.raldator.common.protocol.ResponseApiRequest;
import com.raldator.common.protocol.SceneUpdateRequest;
import com.raldator.common.protocol.TLApiRequestTagDelete;
import com.raldator.common.protocol.TLApiRequestTagUpdate;
import com.raldator.common.protocol.TLApiRequestUploadContentTransferStatus;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLTag;
import com.raldator.common.protocol.TLVideoQuality;
import com.raldator.common.protocol.UploadContentStartRequest;
import com.raldator.common.protocol.UploadContentAtOnceRequest;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LocalSceneSyncUploadTask extends LocalSceneSyncBase {
    /**
     * Supplies the byte buffer for chunked uploads; one buffer of 263168 bytes is requested per
     * chunked transfer in processContent.
     */
    private final SyncManagerImpl.ByteSource bufferPool;

    /**
     * Longest video selection, in milliseconds, that is estimated and converted; longer trims are
     * cut to this length in prepareContent and convertVideo.
     */
    private final long maxDuration;
    /**
     * When true, every chunk request is executed with a ConnectionResponseCallback bound to this
     * task.
     */
    private final boolean connectionCallbacks;
    /**
     * Quality handed to the video transcoder in convertVideo.
     */
    public final TLVideoQuality videoQuality;
    /**
     * Revision value applied through applyFlags to every protocol tag and scene that this task
     * builds.
     */
    private final int syncRevision;

    /**
     * Set only by scheduleCancel and never cleared here, so once set, isCancelled keeps reporting
     * true for the task's lifetime.
     */
    private boolean cancelScheduled;
    /**
     * Progress listener bound to this task and passed to whichever video trim processor
     * convertVideo creates.
     */
    private final ContentDataItem.ProcessorConfig listener = new SceneSyncListener(this);

    /**
     * Taken from dp.app; used only to open the source video through the content resolver.
     */
    final Context context;

    public LocalSceneSyncUploadTask(
        DataProviderImpl dp, SyncManagerImpl.SyncHost host, SyncManagerImpl.ByteSource pool,
        LocalScene scene,
        TLAAccount account,
        boolean connectionCallbacks,
        TLVideoQuality videoQuality, long maxDuration, int syncRevision
    ) {
        super(dp, host, scene, account, null);

        this.connectionCallbacks = connectionCallbacks;
        this.videoQuality = videoQuality;
        this.maxDuration = maxDuration;
        this.syncRevision = syncRevision;

        this.context = dp.app;
        this.bufferPool = pool;
    }

    /**
     * Any request failure that the base class routes here marks the scene UPLOADING_FAILED with a
     * fixed message and returns false.
     */
    @Override protected boolean onOtherFailure(ApiRequest request, String message) {
        markUploadFailed("network request internal error");
        return false;
    }

    /**
     * The flag is set before cancel() runs, so isCancelled already reports true while cancellation
     * is in progress.
     */
    public void scheduleCancel() {
        cancelScheduled = true;
        cancel();
    }

    public boolean isCancelled() {
        return cancelScheduled;
    }

    /**
     * Only records UPLOADING_FAILED and the message through setSceneState; at least one caller,
     * the missing-main-content branch of doSync, follows it with saveScene.
     */
    void markUploadFailed(String message) {
        setSceneState(LocalObject.State.UPLOADING_FAILED, message);
    }

    /**
     * Marks the scene REMOTE, exports it for the UI under the scene lock, and logs the whole
     * upload time measured from the "time_start" extra written by doSync.
     */
    private void onSceneCompleted() {
        setSceneState(LocalObject.State.REMOTE, null);
        synchronized (scene) {
            scene.toProtocolScene(LocalObject.ExportType.UI, accessToken.brief);
        }

        // The time is logged only when a start was recorded and the clock has moved past it, so a
        // missing or future start logs nothing.
        long ts = scene.getLongExtra("time_start");
        if (ts > 0) {
            long te = ResourceMeta.currentTime();
            if (te > ts) TLALogger.debug("TaskLocalSceneSyncUpload::sceneCompleted: uuid[" + scene.uuid + "] time=" + (te - ts) + "ms");
        }
    }

    /**
     * Runs one upload pass. Each step saves what it changed before the next starts, and any false
     * result from canWork, saveScene, runRemoteStep or a request simply ends the pass. A later
     * pass then resumes from the saved state; for example, tags already marked REMOVED are not
     * deleted again.
     */
    @Override protected void doSync() throws IOException, InterruptedException {
        // Nothing is touched when the base class reports the task can't work right now.
        if (!canWork(true, true)) return;

        // prepare clean state for sync-upload scenario
        if (scene.tagFlags != 0) {
            // Clearing tagFlags drops bit 1, the pause marker set by earlier failed polls or
            // conversions, so hasRemoteWork reports RUNNING rather than PAUSE; the cleared flags
            // are saved before any upload work.
            synchronized (scene) {
                scene.tagFlags = 0;
            }
            if (!saveScene()) return;
        }

        // The start time is written only once per scene, so a resumed upload keeps its first start
        // and onSceneCompleted logs the total across all passes.
        if (scene.getLongExtra("time_start") <= 0) {
            synchronized (scene) {
                scene.putLongExtra("time_start", ResourceMeta.currentTime());
            }
            if (!saveScene()) return;
        }

        // All content is validated and given ProcessingData before any network call; one
        // inconsistent content marks the scene failed and stops the pass before anything is sent.
        if (scene.mainContent != null) if (!prepareContent(scene.mainContent, "main")) return;

        boolean ok = true;
        // Only tags that carry content are prepared; tags without content need no upload.
        for (LocalTag tag : scene.tags) {
            if (tag.content == null) continue;
            ok = prepareContent(tag.content, "tag");
            if (!ok) break;
        }
        if (!ok) return;

        // runRemoteStep is checked between the major steps, and a false result ends this pass.
        if (!runRemoteStep()) return;

        // A scene with remoteUuid already exists remotely. It is updated, and only then are tag deletes
        // and updates needed. Otherwise it is created.
        boolean asMainUsed = scene.hasRemoteUuid();
        // Tag deletes and updates are sent only for a scene that already exists remotely; a new
        // scene sends its tags inside the CreateSceneRequest instead.
        if (asMainUsed) {
            // step 1: process tags to be deleted
            boolean tagsReady = true;
            // Each TO_REMOVE tag ends up REMOVED even when it has no remote uuid or the server
            // answers anything but SUCCEEDED; those cases are only logged. Only a request failure
            // leaves the tag TO_REMOVE for the next pass.
            for (LocalTag tag : scene.tags) {
                if (tag.state != LocalTag.StateEditor.TO_REMOVE) continue;
                if (!tag.hasRemoteUuid()) {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doWork: WARNING: couldn't delete tag without remote uuid: " + CommonUtils.describe(tag));
                    TLALogger.debugSensitive("TaskLocalSceneSyncUpload::doWork: WARNING: couldn't delete tag without remote uuid: " + tag);
                } else {
                    // The check runs again before each request because the loop may send many
                    // requests in a row.
                    if (!canWork(true, true)) {
                        tagsReady = false;
                        break;
                    }

                    TLApiRequestTagDelete request = new TLApiRequestTagDelete(protocol, accessToken.brief.mTarget);
                    request.setTagUuid(tag.remoteUuid);
                    request.setAccessToken(accessToken.accessToken);

                    http.execute(request);
                    // When the request fails, the tag keeps TO_REMOVE and is retried on the next
                    // pass.
                    if (!afterRequest(request, "delete tag[" + tag.remoteUuid + "]")) {
                        tagsReady = false;
                        break;
                    }

                    // A non-SUCCEEDED answer is logged but not treated as an error; the tag is
                    // still dropped locally below.
                    TLApiRequestTagDelete.Response resp = (TLApiRequestTagDelete.Response) request.getResponse();
                    if (resp != TLApiRequestTagDelete.Response.SUCCEEDED) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doWork: WARNING: [" + resp + "] occurred while deleting tag: " + CommonUtils.describe(tag));
                        TLALogger.debugSensitive("TaskLocalSceneSyncUpload::doWork: WARNING: [" + resp + "] occurred while deleting tag: " + tag);
                    }
                }

                // State and flags change together under the scene lock and are saved at once, so a
                // restart never deletes the same tag twice.
                synchronized (scene) {
                    tag.state = LocalTag.StateEditor.REMOVED;
                    tag.uploadFlags = 0;
                }
                if (!saveScene()) {
                    tagsReady = false;
                    break;
                }

                if (!runRemoteStep()) {
                    tagsReady = false;
                    break;
                }
            }
            // Tag updates start only after every delete in this pass has gone through.
            if (!tagsReady) return;

            // step 2: process tags to be updated
            for (LocalTag tag : scene.tags) {
                // Only TO_UPDATE tags are sent; each is exported with ExportType.UPLOAD and index
                // 0 and stamped with syncRevision.
                if (tag.state != LocalTag.StateEditor.TO_UPDATE) continue;
                boolean tagRemoved = false;
                // A tag with no remote uuid can't be addressed on the server, so it is dropped
                // locally as REMOVED instead of being sent.
                if (!tag.hasRemoteUuid()) {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doWork: WARNING: couldn't update tag without remote uuid: " + CommonUtils.describe(tag));
                    TLALogger.debugSensitive("TaskLocalSceneSyncUpload::doWork: WARNING: couldn't update tag without remote uuid: " + tag);
                    tagRemoved = true;
                } else {
                    if (!canWork(true, true)) {
                        tagsReady = false;
                        break;
                    }

                    TLApiRequestTagUpdate request = new TLApiRequestTagUpdate(protocol, accessToken.brief.mTarget);
                    TLTag pt = tag.toProtocolTag(LocalObject.ExportType.UPLOAD, accessToken.brief, 0);
                    pt.applyFlags(this.syncRevision);
                    request.setTag(pt);
                    request.setAccessToken(accessToken.accessToken);
                    http.execute(request);
                    if (!afterRequest(request, "update tag[" + tag.remoteUuid + "]")) {
                        tagsReady = false;
                        break;
                    }

                    // Any answer other than SUCCEEDED also turns the tag REMOVED; a successful
                    // update turns it REMOTE.
                    TLApiRequestTagUpdate.Response resp = (TLApiRequestTagUpdate.Response) request.getResponse();
                    if (resp != TLApiRequestTagUpdate.Response.SUCCEEDED) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doWork: WARNING: [" + resp + "] occurred while updating tag: " + CommonUtils.describe(tag));
                        TLALogger.debugSensitive("TaskLocalSceneSyncUpload::doWork: WARNING: [" + resp + "] occurred while updating tag: " + tag);
                        tagRemoved = true;
                    }
                }

                synchronized (scene) {
                    // For example, a tag whose update returns a non-SUCCEEDED answer is saved as
                    // REMOVED with uploadFlags 0, so neither step 1 nor step 2 touches it again.
                    tag.state = tagRemoved ? LocalTag.StateEditor.REMOVED : LocalTag.StateEditor.REMOTE;
                    tag.uploadFlags = 0;
                }
                if (!saveScene()) {
                    tagsReady = false;
                    break;
                }

                if (!runRemoteStep()) {
                    tagsReady = false;
                    break;
                }
            }
            if (!tagsReady) return;
        }

        // step 3: upload main content
        if (scene.mainContent == null) {
            // An existing scene may have no main content. A new scene without main content is
            // accepted only when it already has a thumbnail URL; otherwise it is marked failed and
            // saved.
            if (!asMainUsed) {
                if (CommonUtils.isEmpty(scene.thumbnailUrl)) { // no main content
                    markUploadFailed("DB data inconsistent (main content absent)");
                    saveScene();
                    return;
                }
            }
        } else {
            // The main content must reach REMOTE with a remote URI before tag content is
            // processed.
            if (!processContent(scene.mainContent, "main")) return;
            if (!canWork(true, true)) return;

            if (!runRemoteStep()) return;
        }

        // step 4: upload content for new tags
        boolean tagsReady = true;
        // Every tag with content goes through processContent, including tags already uploaded; for
        // REMOTE content that call returns true after checking the remote URI.
        for (LocalTag tag : scene.tags) {
            if (tag.content == null) continue;
            if (!canWork(true, true)) {
                tagsReady = false;
                break;
            }
            if (!processContent(tag.content, "tag")) {
                tagsReady = false;
                break;
            }
            if (!runRemoteStep()) {
                tagsReady = false;
                break;
            }
        }
        if (!tagsReady) return;

        //
        // upload scene attributes
        //

        if (!canWork(true, true)) return;

        if (!runRemoteStep()) return;

        boolean ok2 = true;

        // The scene is exported after all content is remote, so the protocol scene carries the
        // remote URIs set by processContent.
        TLScene protoScene = scene.toProtocolScene(LocalObject.ExportType.UPLOAD, accessToken.brief);
        if (protoScene != null) protoScene.applyFlags(this.syncRevision);
        ResponseApiRequest request;
        // A scene without a remote uuid is created; an existing one is updated.
        if (!asMainUsed) {
            CreateSceneRequest r = new CreateSceneRequest(protocol, accessToken.brief.mTarget);
            r.setScene(protoScene);
            request = r;
        } else {
            // nothing to upload: drop deleted tags and complete
            if (protoScene == null) {
                // Walking backwards keeps the remaining indices valid while REMOVED and TO_REMOVE
                // tags are taken out of the list.
                synchronized (scene) {
                    for (int i = scene.tags.size() - 1; i >= 0; i--) {
                        LocalTag tag = scene.tags.get(i);
                        if (tag.state == LocalTag.StateEditor.REMOVED || tag.state == LocalTag.StateEditor.TO_REMOVE) {
                            scene.tags.remove(i);
                        }
                    }
                    needsSave = true;
                }
                // With nothing to send, the scene is finished locally without a request.
                onSceneCompleted();
                return;
            }

            SceneUpdateRequest r = new SceneUpdateRequest(protocol, accessToken.brief.mTarget);
            r.setScene(protoScene);
            request = r;
        }

        // The same access token and execution path serve both the create and the update request.
        request.setAccessToken(accessToken.accessToken);
        http.execute(request);
        ok2 = afterRequest(request, "upload scene");

        // The do/while(false) block only groups the result handling. On failure, only an API error
        // with code "duplicate_scene" changes the scene state, to failed; any other failure just
        // ends the pass.
        do {
            if (!ok2) {
                if (request.getCompletion() == TLRequestCompletion.ERROR_API) {
                    ErrorDetails ed = request.getErrorDetails();
                    if (ed != null && "duplicate_scene".equals(ed.code)) {
                        markUploadFailed("Duplicate scene");
                    }
                }
                return;
            }

            // The returned scene supplies the remote uuid, creation time and URL. Its tags are
            // then matched back to local tags, and the result is saved later through needsSave.
            TLScene scene2 = (TLScene) request.getResponse();
            TLALogger.debug("TaskLocalSceneSyncUpload::doWork: got scene[" + CommonUtils.describe(scene2) + "]");
            TLALogger.debugSensitive("TaskLocalSceneSyncUpload::doWork: got scene[" + scene2 + "]");
            synchronized (scene) {
                scene.remoteUuid = scene2.mBrief.mUuid;
                scene.timeCreated = scene2.mTimeCreated;
                scene.thumbnailUrl = scene2.mUrl;

                applyTagsSynced(scene2, asMainUsed);
                needsSave = true;
            }
        } while (false);

        // set scene state to REMOTE

        onSceneCompleted();
    }

    /**
     * Matches the tags in the server response to local tags after a create or update and drops
     * local tags that were removed. It walks the local list from the end. NEW tags are looked up
     * by the string form of their list index, then by title and link. TO_UPDATE tags are looked up
     * by remote uuid. Each matched response tag is removed from both indexes and from tags2, so it
     * can't be claimed again.
     */
    private void applyTagsSynced(TLScene scene2, boolean asMainUsed) {
        if (!CommonUtils.isEmpty(scene.tags)) {
            // tags1 is a copy taken before the loop; with a descending index, removing position i
            // from both lists keeps them aligned for the lower indices still to come.
            ArrayList<LocalTag> tags1 = new ArrayList<LocalTag>(scene.tags);
            ArrayList<TLTag> tags2 = new ArrayList<TLTag>();
            if (!CommonUtils.isEmpty(scene2.mTags)) tags2.addAll(scene2.mTags);

            // Two lookup maps are built over the same response tags, one keyed through
            // TagLocalUuidKeyer and one through TagUuidKeyer.
            LinkedHashMap<String, TLTag> tag2byLocalUuid = CommonUtils.indexBy(tags2, new TagLocalUuidKeyer(this));
            LinkedHashMap<String, TLTag> tag2byUuid = CommonUtils.indexBy(tags2, new TagUuidKeyer(this));

            for (int i = scene.tags.size() - 1; i >= 0; i--) {
                LocalTag tag1 = scene.tags.get(i);
                boolean delete = false;
                TLTag tag2Found = null;

                // A tag with no state is handled as NEW.
                switch (tag1.state != null ? tag1.state : LocalTag.StateEditor.NEW) {
                    default: delete = true; break;
                    // For example, the tag at index 2 is looked up under the key "2".
                    case NEW:
                        // will find by local uuid
                        tag2Found = tag2byLocalUuid.get(Integer.toString(i));
                        // Fallback matching: empty titles and links count as null on both sides,
                        // so two tags with no title and no link match each other.
                        if (tag2Found == null) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::applyTagsSycned: new tag local id not found in response: l.t: " +
                                CommonUtils.describe(tag1) + " scene:" + CommonUtils.describe(scene2));
                            TLALogger.debugSensitive("TaskLocalSceneSyncUpload::applyTagsSycned: new tag local id not found in response: l.t: " +
                                tag1 + " scene:" + scene2);

                            // fall back to matching by title and link
                            TLTag tag22 = tag1.toProtocolTag(LocalObject.ExportType.UPLOAD, accessToken.brief, i);
                            tag22.applyFlags(this.syncRevision);
                            String t1_t = !TextUtils.isEmpty(tag22.mBrief.mTitle) ? tag22.mBrief.mTitle : null;
                            String t1_l = !TextUtils.isEmpty(tag22.mLink) ? tag22.mLink : null;
                            // The loop doesn't stop at the first hit, so when several response
                            // tags match, the last one wins.
                            for (TLTag t2: tags2) {
                                String t2_t = !TextUtils.isEmpty(t2.mBrief.mTitle) ? t2.mBrief.mTitle : null;
                                String t2_l = !TextUtils.isEmpty(t2.mLink) ? t2.mLink : null;
                                if (CommonUtils.equalsNullSafe(t2_t, t1_t) && CommonUtils.equalsNullSafe(t2_l, t1_l)) tag2Found = t2;
                            }
                            if (tag2Found == null) {
                                TLALogger.debug("TaskLocalSceneSyncUpload::applyTagsSycned: new tag not found in response via title&link: l.t: " +
                                    CommonUtils.describe(tag1) + " scene:" + CommonUtils.describe(scene2));
                                TLALogger.debugSensitive("TaskLocalSceneSyncUpload::applyTagsSycned: new tag not found in response via title&link: l.t: " +
                                    tag1 + " scene:" + scene2);
                            }
                        }
                        // A matched NEW tag takes the server's uuid; without a match its remote
                        // uuid is left unchanged.
                        if (tag2Found != null) {
                            tag1.remoteUuid = tag2Found.mBrief.mUuid;
                            delete = true;
                        }
                        break;
                    // An updated tag needs no data from the response; a match only takes that
                    // response tag out of the pool.
                    case TO_UPDATE:
                        // will find by remote uuid
                        tag2Found = tag2byUuid.get(tag1.remoteUuid);
                        if (tag2Found == null) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::applyTagsSycned: updated tag not found in response: l.t: " +
                                CommonUtils.describe(tag1) + " scene:" + CommonUtils.describe(scene2));
                            TLALogger.debugSensitive("TaskLocalSceneSyncUpload::applyTagsSycned: updated tag not found in response: l.t: " +
                                tag1 + " scene:" + scene2);
                        } else {
                            delete = true;
                        }
                        break;
                    case REMOVED:
                    case TO_REMOVE:
                        delete = true;
                        // Removed tags leave the scene's list here, not just the tags1 copy.
                        scene.tags.remove(i);
                        break;
                    case REMOTE: delete = true; break;
                }

                // Any state other than NEW or TO_UPDATE always sets delete, so only unmatched NEW
                // and TO_UPDATE tags stay in tags1.
                if (delete) {
                    tags1.remove(i);
                    // Removing the match from tags2 and from both maps stops a tag at a lower
                    // index from claiming the same response tag.
                    if (tag2Found != null) {
                        tags2.remove(tag2Found);
                        tag2byUuid.remove(tag2Found.mBrief.mUuid);
                        if (tag2Found.mBrief.hasLocalUuid()) tag2byLocalUuid.remove(tag2Found.mBrief.mUuidLocal);
                    }
                }
            }

            // tags1 now contains only tags those has not been processed above
        }
    }

    /**
     * Validates one content and creates its ProcessingData, which holds the file to upload, the
     * saved upload id and the progress scale. It returns true at once when the data already
     * exists, so calling it again is harmless. A false result has already marked the scene failed,
     * except when canWork stops it or a save fails.
     */
    private boolean prepareContent(LocalContent lc, String source) {
        // Only REMOTE, LOCAL and UPLOADING content can be uploaded; any other state means the
        // stored data is inconsistent.
        if (lc.state != LocalObject.State.REMOTE && lc.state != LocalObject.State.LOCAL && lc.state != LocalObject.State.UPLOADING) {
            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] invalid state: " + lc);
            markUploadFailed("[" + source + "] DB data inconsistent (invalid state: " + lc.state + ")");
            return false;
        }

        if (TextUtils.isEmpty(lc.mimeType)) {
            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] no mime type: " + lc);
            markUploadFailed("[" + source + "] DB data inconsistent (missing MIME)");
            return false;
        }
        if (TextUtils.isEmpty(lc.sourceUri)) {
            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] no source uri: " + lc);
            markUploadFailed("[" + source + "] DB data inconsistent (missing source uri)");
            return false;
        }

        ProcessingData pd = getProcessingData(lc);
        if (pd != null) return true;

        // Only the first check here passes false as its second argument, matching the other
        // local-only steps in processContent and convertVideo.
        if (!canWork(true, false)) return false;
        pd = new ProcessingData();

        // Resume data comes from the saved extras; a negative saved total is raised to 0.
        pd.uploadedBytes = Math.max(0, lc.getLongExtra("uploading.total"));
        pd.uploadId = CommonUtils.nullIfEmpty(lc.getStringExtra("uploading.id"));

        // LOCAL content has never started uploading, so a saved upload id next to it means the
        // stored data is inconsistent.
        if (lc.state == LocalObject.State.LOCAL && pd.uploadId != null) {
            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] local state but upload ID: " + lc);
            markUploadFailed("[" + source + "] local state but upload ID");
            return false;
        }

        if (lc.sourceUri.startsWith("tmp:///")) {
            // we have local content here
            if (lc.size <= 0) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [lc] invalid content size: " + lc);
                markUploadFailed("[" + source + "] [lc] invalid content size(" + lc.size + ")");
                return false;
            }

            pd.uri = lc.sourceUri;
            pd.mime = lc.mimeType;
            pd.size = lc.size;
            // Here the estimate equals the real size, so updateProgress needs no scaling.
            pd.uploadMax = pd.size;
        } else {
            // we can get converted local content here

            {
                pd.uri = CommonUtils.nullIfEmpty(lc.getStringExtra("uploading.converted.uri"));
                boolean ok = (pd.uri == null);
                if (!ok) {
                    if (!pd.uri.startsWith("tmp:///")) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl] invalid uri to converted content: " + lc);
                    } else {
                        pd.size = lc.getLongExtra("uploading.converted.size");
                        if (pd.size <= 0) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl] invalid converted content size: " + lc);
                        } else {
                            // check mime too
                            pd.mime = CommonUtils.nullIfEmpty(lc.getStringExtra("uploading.converted.mime"));
                            if (pd.mime == null) {
                                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl] no mime of converted content: " + lc);
                            } else {
                                pd.spec = CommonUtils.nullIfEmpty(lc.getStringExtra("uploading.converted.spec"));
                                ok = true;
                            }
                        }
                    }
                }

                // A broken converted-file record is fatal only when an upload id exists, because
                // that upload belongs to the converted bytes. Otherwise the file and its extras
                // are dropped and conversion will run again.
                if (!ok) {
                    if (pd.uploadId != null) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl] no mime of converted content: " + lc);
                        markUploadFailed("[" + source + "] [nl] DB converted content data inconsistent");
                        return false;
                    } else {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl] will remove converted content: " + lc);
                        String oldUrl = pd.uri;
                        // reset also clears uploadedBytes and uploadId, and the old URI is kept in
                        // oldUrl first so the file can still be removed.
                        pd.reset();
                        if (oldUrl != null && oldUrl.startsWith("tmp:///")) fileStore.remove(oldUrl);
                        synchronized (scene) {
                            lc.removeExtrasWithPrefix("uploading.converted.");
                        }
                        if (!saveContent(lc)) return false;
                    }
                }
            }

            // we support video only
            if (!lc.mimeType.startsWith("video/")) {
                // Only video can be converted, so other non-store content can't be uploaded.
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl] unsupported non-local content: " + lc);
                markUploadFailed("[" + source + "] [nl] unsupported non-local content(" + lc.mimeType + ")");
                return false;
            }

            // we support videos of known duration only
            if (lc.duration <= 0) {
                // The selection is checked against the duration below, so the duration must be
                // known.
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl.video] invalid duration: " + lc);
                markUploadFailed("[" + source + "] [nl.video] invalid duration(" + lc.duration + ")");
                return false;
            }

            // The selection must satisfy 0 <= start < end <= duration; for example, start 0 and
            // end equal to the duration selects the whole video.
            long tsStart = lc.getLongExtra("video.trim.start");
            long tsEnd = lc.getLongExtra("video.trim.end");
            if (tsStart < 0 || tsEnd > lc.duration || tsStart >= tsEnd) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl.video] invalid selection: " + lc);
                markUploadFailed("[" + source + "] [nl.video] invalid selection(s=" + tsStart + ", e=" + tsEnd + ", d=" + lc.duration + ")");
                return false;
            }
            long dur = tsEnd - tsStart;
            // For example, a 90000 ms selection with a maxDuration of 60000 ms is estimated as
            // 60000 ms.
            if (dur > maxDuration) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContentPrepare: [" + source + "] [nl.video] too large selection: " + dur + "ms will limit to " + maxDuration + "ms");
                dur = maxDuration;
            }

            // estimated upload size at 16 777 216 bits per second of video
            pd.uploadMax = Math.round(dur * 16777216d / 1000);
            // For example, 10000 ms gives uploadMax 167772160 and convertMax 671088640, so
            // progressMax is 838860800.
            pd.convertMax = Math.round(pd.uploadMax * 4.0); // conversion is weighted four times the upload
        }
        pd.progressMax = pd.convertMax + pd.uploadMax;

        // REMOTE content, or content with a converted or store file, already counts as fully
        // converted, so progress starts past the conversion share.
        if (lc.state == LocalObject.State.REMOTE || pd.uri != null) {
            pd.convertCur = pd.convertMax;
        }
        updateProgress(pd);

        // Stored under a "tmp." key in the extras; the object lives only in memory and is rebuilt
        // on each run from the "uploading.*" extras.
        synchronized (scene) {
            setProcessingData(lc, pd);
        }

        return true;
    }

    /**
     * Maps the real bytes sent onto the estimated upload scale and adds the conversion share.
     * Example: size 50000000, uploadMax 167772160, 25000000 bytes sent gives 83886080 upload
     * units, so progressCur is 671088640 + 83886080 = 754974720 of 838860800, about 90%.
     */
    void updateProgress(ProcessingData pd) {
        // Content with no progress scale is left unchanged.
        if (pd.progressMax <= 0) return;

        // Once any byte is sent, progress comes from the upload count; before that it comes from
        // conversion progress clamped to convertMax.
        if (pd.uploadedBytes > 0) {
            if (pd.uploadMax > 0 && pd.size > 0) {
                // The sent count is clamped to [0, size] so a count from the server can't push
                // progress past the end.
                long bytes = Math.min(Math.max(0, pd.uploadedBytes), pd.size);
                if (pd.size != pd.uploadMax) {
                    bytes = Math.round(bytes * (double) pd.uploadMax / pd.size);
                }
                pd.progressCur = pd.convertMax + bytes;
            }
        } else {
            if (pd.convertMax > 0) pd.progressCur = Math.min(Math.max(0, pd.convertCur), pd.convertMax);
        }
    }

    /**
     * Moves one prepared content to REMOTE. REMOTE content is accepted when it has a remote URI.
     * Otherwise the video is converted if needed, the file is checked against the recorded size,
     * the server upload is started or resumed, the bytes are sent in one request or in chunks, and
     * the server is polled until it returns a URI. It needs prepareContent to have run first, and
     * it persists progress after each step so a failed pass can resume.
     */
    private boolean processContent(LocalContent lc, String source) throws IOException, InterruptedException {
        // Opened only for chunked uploads and closed in the finally block on every exit.
        FileInputStream ins = null;
        try {
            if (lc.state == LocalObject.State.REMOTE) {
                if (CommonUtils.isEmpty(lc.remoteUri)) {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - remote - no remote uri: " + lc);
                    markUploadFailed("[" + source + "] - remote - DB data inconsistent (missing remote URI)");
                    return false;
                }
                return true;
            } else if (lc.state == LocalObject.State.LOCAL || lc.state == LocalObject.State.UPLOADING) {
                // Content that is not yet remote must have no remote URI; one being present means
                // the stored data is inconsistent.
                if (!CommonUtils.isEmpty(lc.remoteUri)) {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - not remote - has remote uri: " + lc);
                    markUploadFailed("[" + source + "] - not remote - DB data inconsistent (has remote URI)");
                    return false;
                }

                // LOCAL content becomes UPLOADING and is saved before any work, so later passes
                // and prepareContent treat it as already started.
                if (lc.state == LocalObject.State.LOCAL) {
                    synchronized (scene) {
                        lc.state = LocalObject.State.UPLOADING;
                        lc.timestamp = ResourceMeta.currentTime();
                    }
                    if (!saveContent(lc)) return false;
                }
            } else {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] invalid state: " + lc);
                markUploadFailed("[" + source + "] - not remote - DB data inconsistent (invalid state:" + lc.state + ")");
                return false;
            }

            // Missing data means prepareContent did not run for this content in this task.
            ProcessingData pd = getProcessingData(lc);
            if (pd == null) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] no processing data: " + lc);
                markUploadFailed("[" + source + "] content processing data");
                return false;
            }

            do {
                // A file is already known, either a store file or a previous conversion, so
                // conversion is skipped.
                if (pd.uri != null) break;

                if (!lc.mimeType.startsWith("video/")) {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] no content to upload, couldn't convert[" + lc.mimeType + "]");
                    markUploadFailed("[" + source + "] no content to upload, couldn't convert[" + lc.mimeType + "]");
                    return false;
                }

                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] need to convert video");
                // convertVideo fills pd.uri, mime, spec and size and saves them as
                // "uploading.converted.*" extras.
                if (!convertVideo(lc, pd, source)) return false;
                break;
            } while (false);

            // check the file to upload
            if (!canWork(true, false)) {
                // Logged when the local check before reading the file fails.
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] check file - no storage");
                return false;
            }

            // The file must exist in the store and match pd.size exactly; a different length means
            // the file changed since it was recorded, so resuming at the saved offset would send
            // wrong bytes.
            Response r = fileStore.get(pd.uri);
            if (!Response.isComplete(r)) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] check file - data not found: " + lc + "\nfile data: " + r);
                markUploadFailed("[" + source + "] - check file - DB data inconsistent (data not found)");
                return false;
            }

            if (!((File) r.payload).isFile()) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] check file - file not found: " + lc + "\nfile data: " + r);
                markUploadFailed("[" + source + "] - check file - DB data inconsistent (file not found)");
                return false;
            }

            long actLen = ((File) r.payload).length();
            if (actLen <= 0 || pd.size != actLen) { // meta size doesn't match with actual file size
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] check file - file length not match: " + lc + "\nfile data: " + r + "\nfile len=" + actLen);
                markUploadFailed("[" + source + "] - check file - DB data inconsistent (file changed)");
                return false;
            }

            if (!canWork(true, true)) {
                return false;
            }

            // Without an upload id a new server upload is started and its id is saved at once with
            // a total of 0, so a restart resumes this upload instead of starting another.
            if (pd.uploadId == null) {
                UploadContentStartRequest request = new UploadContentStartRequest(protocol, accessToken.brief.mTarget);
                request.setContentType(pd.mime);
                request.setContentVariant(pd.spec);
                request.setAccessToken(accessToken.accessToken);

                http.execute(request);
                if (!afterNetworkRequest(request, true, source + " - start upload")) return false;

                UploadContentStartRequest.UploadContentStartResponse resp = (UploadContentStartRequest.UploadContentStartResponse) request.getResponse();
                pd.uploadId = resp.id;
                pd.uploadedBytes = 0;
                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - start upload - got upload id[" + pd.uploadId + "]");

                synchronized (scene) {
                    lc.putStringExtra("uploading.id", pd.uploadId);
                    lc.putLongExtra("uploading.total", pd.uploadedBytes);
                }
                if (!saveContent(lc)) return false;

            } else {
                // With a saved id, the server's transfer status decides how to go on.
                TLApiRequestUploadContentTransferStatus request = new TLApiRequestUploadContentTransferStatus(protocol, accessToken.brief.mTarget);
                request.setContentId(pd.uploadId);
                request.setAccessToken(accessToken.accessToken);

                http.execute(request);
                if (!afterRequest(request, source + " - continue upload")) return false;

                TLApiRequestUploadContentTransferStatus.Result resp = (TLApiRequestUploadContentTransferStatus.Result) request.getResponse();
                // The server total is raised by one when positive; for example, totalBytes 999
                // gives uc 1000, which is then compared with a 1000-byte file.
                long uc = resp.totalBytes;
                if (uc > 0) uc++;
                // The server dropped the upload: the id and count are cleared and bit 1 of
                // tagFlags is set, so hasRemoteWork shows PAUSE and the next pass starts a fresh
                // upload.
                if (resp.status == TLApiRequestUploadContentTransferStatus.Status.FAILED) {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - upload gone");
                    pd.uploadId = null;
                    pd.uploadedBytes = 0;
                    synchronized (scene) {
                        scene.tagFlags |= 1;
                        lc.putStringExtra("uploading.id", pd.uploadId);
                        lc.putLongExtra("uploading.total", pd.uploadedBytes);
                        needsSave = true;
                    }
                    return false;
                } else if (resp.status == TLApiRequestUploadContentTransferStatus.Status.SUCCEEDED) {
                    // A finished upload must come with a URI; with one, the transfer and polling
                    // below are skipped.
                    if (CommonUtils.isEmpty(resp.uri)) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - succeeded with no uri");
                        request.setCacheable(false);
                        markUploadFailed("[" + source + "] - continue upload - succeeded with no uri");
                        return false;
                    } else {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - succeeded");
                        synchronized (scene) {
                            lc.remoteUri = resp.uri;
                        }
                    }
                } else if (resp.status == TLApiRequestUploadContentTransferStatus.Status.PROCESSING) {
                    // During server processing every byte must have arrived; any other count is
                    // treated as inconsistent.
                    if (uc != pd.size) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - processing with invalid uploaded cnt " + uc + " != " + pd.size);
                        request.setCacheable(false);
                        markUploadFailed("[" + source + "] - continue upload - processing with invalid uploaded cnt " + uc + " != " + pd.size);
                        return false;
                    }

                    // The server's count replaces the local one and is saved, so progress and
                    // resume data follow the server.
                    if (uc != pd.uploadedBytes) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - processing - uploaded count came from back-end differs[" + uc + ", local.uc=" + pd.uploadedBytes + ", file.len=" + pd.size + "]");
                        request.setCacheable(false);
                        pd.uploadedBytes = uc;
                        updateProgress(pd);
                        synchronized (scene) {
                            lc.putLongExtra("uploading.total", pd.uploadedBytes);
                        }
                        if (!saveContent(lc)) return false;
                    }
                } else {
                    // Still transferring: the server count must stay below the file size, and when
                    // lower it becomes the resume offset.
                    if (uc > pd.size) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - invalid uploaded count came from back-end[" + uc + ", file.len=" + pd.size + "]");
                        markUploadFailed("[" + source + "] - continue upload - DB data inconsistent (uploaded " + uc + ">= size " + pd.size + ")");
                        return false;
                    } else if (uc == pd.size) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - uploaded count came from back-end matches file lengh[" + uc + ", file.len=" + pd.size + "]");
                        markUploadFailed("[" + source + "] - continue upload - DB data inconsistent (uploaded == size " + pd.size + ", still in progress)");
                        return false;
                    } else { // so, uc < pd.size
                        if (uc != pd.uploadedBytes) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - continue upload - uploaded count came from back-end differs[" + uc + ", local.uc=" + pd.uploadedBytes + ", file.len=" + pd.size + "]");
                            pd.uploadedBytes = uc;
                            updateProgress(pd);
                            synchronized (scene) {
                                lc.putLongExtra("uploading.total", pd.uploadedBytes);
                            }
                            if (!saveContent(lc)) return false;
                            // As elsewhere, this returns false when runRemoteStep() fails
                            // after the count is corrected.
                            if (!runRemoteStep()) return false;
                        }
                    }
                }
            }

            // Nothing is sent when a remote URI is already known or every byte has been sent.
            if (!CommonUtils.isEmpty(lc.remoteUri) || pd.uploadedBytes >= pd.size) {
                // nothing left to transfer
            } else {
                // upload next chunk

                if (!canWork(true, true)) return false;

                // small content goes in a single request
                if (pd.uploadedBytes == 0 && pd.size < 256 * 1024 + 1024) {

                    // Content under 263168 bytes (256 KiB + 1 KiB) that has not started goes in
                    // one request; its stats are recorded with level 0.
                    if (!canWork(true, true)) return false;

                    TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] will upload at once");

                    long uploadStart = SystemClock.elapsedRealtime();

                    UploadContentAtOnceRequest request = new UploadContentAtOnceRequest(protocol, accessToken.brief.mTarget);
                    request.setExtraFlags(ApiCallCounter.contentCounts);
                    request.setContentId(pd.uploadId);
                    request.setFile((File) r.payload);
                    request.setAccessToken(accessToken.accessToken);
                    http.execute(request);

                    long uploadEnd = SystemClock.elapsedRealtime();
                    if (!afterRequest(request, source + " - upload at once")) {
                        pd.uploadStats.recordRequest(false, pd.size, uploadEnd - uploadStart, 0);
                        return false;
                    }
                    pd.uploadStats.recordRequest(true, pd.size, uploadEnd - uploadStart, 0);

                    // After a one-request upload the remote URI is taken straight from the
                    // response, so the polling below is skipped when it is set.
                    pd.uploadedBytes = pd.size;
                    synchronized (scene) {
                        UploadContentAtOnceRequest.UploadContentAtOnceResponse resp = (UploadContentAtOnceRequest.UploadContentAtOnceResponse) request.getResponse();
                        lc.remoteUri = resp.uri;
                        lc.putLongExtra("uploading.total", pd.uploadedBytes);
                    }
                } else {
                    TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] will upload in chunks");

                    // The velocity helper is refreshed before each chunked transfer; its level
                    // sets the chunk size below.
                    pd.velocity.refresh();
                    ins = new FileInputStream((File) r.payload);
                    // Skipping to the saved offset resumes where the last saved chunk ended; a
                    // short skip means the file is shorter than recorded.
                    long sk = ins.skip(pd.uploadedBytes);
                    if (sk != pd.uploadedBytes) {
                        TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - upload chunk - seek failed(" + sk + ", need=" + pd.uploadedBytes + ")");
                        markUploadFailed("[" + source + "] DB data inconsistent (seek failed)");
                        return false;
                    }

                    // Level 5 gives 262144-byte chunks, and a tail under 1024 bytes merged into
                    // one can reach 263167 bytes, which still fits this 263168-byte buffer.
                    byte[] buf = bufferPool.readBytes(256 * 1024 + 1024);

                    boolean uploaded = false;
                    // Every pass through the loop checks canWork, and leaving the loop without
                    // finishing leaves uploaded false.
                    while (canWork(true, true)) {
                        long need = pd.size - pd.uploadedBytes;
                        // Chunk size doubles with each level: level 1 sends 16384 bytes, level 3
                        // sends 65536.
                        long can = 16384L * (1 << (pd.velocity.getLevel() - 1));
                        long chunkSize = Math.min(need, can);
                        // A remainder under 1024 bytes joins the current chunk; for example, need
                        // 17000 with can 16384 leaves 616, so all 17000 bytes go at once.
                        if (need - chunkSize < 1024) chunkSize = need;

                        long uploadStart = SystemClock.elapsedRealtime();

                        // The read must fill the whole chunk; a short read is treated as
                        // inconsistent file data.
                        int got = ins.read(buf, 0, (int) chunkSize);
                        if (got != chunkSize) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - upload chunk - read failed(cnt=" + got + ", need=" + chunkSize + ")");
                            markUploadFailed("[" + source + "] DB data inconsistent (file read error)");
                            break;
                        }

                        ApiRequestUploadChunk request = new ApiRequestUploadChunk(protocol, accessToken.brief.mTarget);
                        request.setExtraFlags(ApiCallCounter.contentCounts);
                        request.setContentId(pd.uploadId);
                        request.setChunk(buf, chunkSize, pd.uploadedBytes, pd.size);
                        request.setAccessToken(accessToken.accessToken);

                        ConnectionResponseCallback cb = null;
                        // The callback is created only when connectionCallbacks is set; otherwise
                        // null is passed.
                        if (connectionCallbacks) cb = new ConnectionResponseCallback(this);
                        http.execute(request, cb);

                        long uploadEnd = SystemClock.elapsedRealtime();

                        // Failed chunks are recorded too, so the velocity helper can lower its
                        // level for the next transfer.
                        if (!afterRequest(request, source + " - upload chunk")) {
                            pd.uploadStats.recordRequest(false, chunkSize, uploadEnd - uploadStart, pd.velocity.getLevel());
                            pd.velocity.record(false, chunkSize, uploadEnd - uploadStart);
                            break;
                        }

                        pd.uploadStats.recordRequest(true, chunkSize, uploadEnd - uploadStart, pd.velocity.getLevel());
                        pd.velocity.record(true, chunkSize, uploadEnd - uploadStart);

                        // The local count moves forward only after the server accepts the chunk.
                        pd.uploadedBytes += chunkSize;
                        updateProgress(pd);

                        // look for post-conditions
                        ApiRequestUploadChunk.UploadChunkResponse resp = (ApiRequestUploadChunk.UploadChunkResponse) request.getResponse();
                        if (pd.uploadedBytes >= pd.size) {
                            // no more data to send

                            if (resp.accepted) {
                                // When the final chunk's response has accepted set, no URI is
                                // taken; the full total is saved and the polling below waits for
                                // the URI.
                                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - upload chunk - not completed at final chunk");
                                request.setCacheable(false);
                                pd.uploadedBytes = pd.size;

                                synchronized (scene) {
                                    lc.putLongExtra("uploading.total", pd.uploadedBytes);
                                }
                                // uploaded reflects whether that save worked, so a failed save
                                // ends processContent with false.
                                uploaded = saveContent(lc);
                            } else {
                                synchronized (scene) {
                                    // Otherwise the final response's URI is stored; if it is
                                    // empty, polling still follows.
                                    lc.remoteUri = resp.uri;
                                }
                                uploaded = true;
                            }

                            // stop upload loop to continue remote processing steps
                            break;
                        } else {
                            // The total is saved after every chunk, so a restart resumes at the
                            // last confirmed offset.
                            synchronized (scene) {
                                lc.putLongExtra("uploading.total", pd.uploadedBytes);
                            }
                            if (!saveContent(lc)) {
                                break;
                            }

                            if (!runRemoteStep()) {
                                break;
                            }
                        }
                    }
                    // Any exit other than the final chunk returns false, including canWork
                    // stopping the loop and read or request failures.
                    if (!uploaded) return false;
                }

                // finalize upload stats
                pd.uploadStats.totalSize = pd.size;
                // Stats are finished only after a complete transfer, whether in one request or in
                // chunks.
                pd.uploadStats.computeAverages();
                pd.uploadStats.dump();
            }

            // poll upload state - wait for remote uri in a loop with 250ms pause
            {
                // Polling waits for the URI at most five minutes (300000 ms), checking every 250
                // ms.
                if (CommonUtils.isEmpty(lc.remoteUri)) {
                    long waitStart = SystemClock.elapsedRealtime();
                    long waitEnd = waitStart + 5 * 60 * 1000;
                    boolean poll = false;
                    while (canWork(true, true)) {
                        long now = SystemClock.elapsedRealtime();
                        // On timeout the upload id is kept and bit 1 of tagFlags is set, so the
                        // scene shows PAUSE and a later pass resumes polling through the status
                        // request.
                        if (now >= waitEnd) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - poll - timed out (" + (now - waitStart) + "ms)");
                            synchronized (scene) {
                                scene.tagFlags |= 1;
                                needsSave = true;
                            }
                            break;
                        }

                        try {
                            // An interrupted sleep ends polling, and processContent then returns
                            // false.
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - poll - interrupted");
                            break;
                        }

                        if (!canWork(true, true)) break;

                        TLApiRequestUploadContentTransferStatus request = new TLApiRequestUploadContentTransferStatus(protocol, accessToken.brief.mTarget);
                        request.setContentId(pd.uploadId);
                        request.setAccessToken(accessToken.accessToken);

                        http.execute(request);
                        if (!afterRequest(request, source + " - poll")) break;

                        now = SystemClock.elapsedRealtime();
                        TLApiRequestUploadContentTransferStatus.Result resp = (TLApiRequestUploadContentTransferStatus.Result) request.getResponse();
                        // The upload was lost on the server; as with the status check above, the
                        // id and count are cleared and the pause bit is set so the next pass
                        // starts over.
                        if (resp.status == TLApiRequestUploadContentTransferStatus.Status.FAILED) {
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - poll - upload gone after " + (now - waitStart) + "ms");
                            pd.uploadId = null;
                            pd.uploadedBytes = 0;

                            synchronized (scene) {
                                scene.tagFlags |= 1;
                                lc.putStringExtra("uploading.id", pd.uploadId);
                                lc.putLongExtra("uploading.total", pd.uploadedBytes);
                                needsSave = true;
                            }
                            break;
                        } else if (resp.status == TLApiRequestUploadContentTransferStatus.Status.SUCCEEDED) {
                            if (CommonUtils.isEmpty(resp.uri)) {
                                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - poll - succeeded with no uri after " + (now - waitStart) + "ms");
                                request.setCacheable(false);
                                markUploadFailed("[" + source + "] - poll - succeeded with no uri after " + (now - waitStart) + "ms");
                                break;
                            } else {
                                TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - poll - succeeded after " + (now - waitStart) + "ms");
                                synchronized (scene) {
                                    lc.remoteUri = resp.uri;
                                }
                                // Only this branch sets poll, so every other way out of the loop
                                // returns false.
                                poll = true;
                                break;
                            }
                        } else if (resp.status == TLApiRequestUploadContentTransferStatus.Status.PROCESSING) {
                            // wait
                        } else {
                            // Any status other than FAILED, SUCCEEDED or PROCESSING during polling
                            // fails the scene.
                            TLALogger.debug("TaskLocalSceneSyncUpload::doProcessContent: [" + source + "] - poll - not processing after " + (now - waitStart) + "ms");
                            request.setCacheable(false);
                            markUploadFailed("[" + source + "] - poll - not processing after " + (now - waitStart) + "ms");
                            break;
                        }
                    }

                    if (!poll) return false;
                }
            }

            // The upload id is cleared only after the remote URI is known; the saved
            // "uploading.id" becomes null and the total equals the size.
            pd.uploadId = null;
            pd.uploadedBytes = pd.size;
            updateProgress(pd);

            synchronized (scene) {
                lc.putStringExtra("uploading.id", pd.uploadId);
                lc.putLongExtra("uploading.total", pd.uploadedBytes);

                // REMOTE is saved together with the new timestamp and the remote URI set earlier.
                lc.state = LocalObject.State.REMOTE;
                lc.timestamp = ResourceMeta.currentTime();
            }

            return saveContent(lc);
        } finally {
            // A failed close is ignored so it can't hide the method's result.
            if (ins != null) try { ins.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Sums, for the main content and each tag content, the saved "uploading.total" when it is
     * positive and otherwise the content size. Example: main total 0 with size 5000 plus a tag
     * total of 1200 gives 6200; a null scene gives 0.
     */
    public static long sceneUploadBytes(LocalScene scene) {
        long sum = 0;
        if (scene != null) {
            sum += contentBytes(scene.mainContent);
            for (LocalTag tag : scene.tags) sum = tag.content != null ? (sum + contentBytes(tag.content)) : sum;
        }
        return sum;
    }

    private static long contentBytes(LocalContent content) {
        long bytes = 0;
        if (content != null) {
            // A negative saved total counts as 0, so the size is used instead.
            long known = Math.max(0, content.getLongExtra("uploading.total"));
            bytes = known > 0 ? known : Math.max(0, content.size);
        }
        return bytes;
    }

    /**
     * Recomputes scene.progress from the scene state and each content's ProcessingData and returns
     * true only when the result differs from the stored progress, in which case it is copied in
     * and needsSave is set. Scenes in any other state keep their current progress.
     */
    @Override protected boolean hasRemoteWork() {
        SceneUploadInfo pi = new SceneUploadInfo(scene.progress);

        // Only REMOTE, UPLOADING and UPLOADING_FAILED scenes get new progress.
        if (scene.state == LocalObject.State.REMOTE || scene.state == LocalObject.State.UPLOADING || scene.state == LocalObject.State.UPLOADING_FAILED) {
            {
                // A remote scene counts as complete at 100 percent.
                if (scene.state == LocalObject.State.REMOTE) {
                    // uploaded data persisted at back-end
                    pi.state = SceneUploadState.SUCCEEDED;
                    pi.mainProgress = 100;
                    if (pi.hasContent) pi.contentProgress = 100;
                } else {
                    // uploading or failed at some point
                    if (scene.state == LocalObject.State.UPLOADING_FAILED) {
                        // Failure takes priority over the pause bit, and the pause bit over
                        // RUNNING.
                        pi.state = SceneUploadState.FAILED;
                    } else if ((scene.tagFlags & 1) != 0) {
                        pi.state = SceneUploadState.PAUSE;
                    } else {
                        pi.state = SceneUploadState.RUNNING;
                    }

                    // compute scene progress
                    pi.mainProgress = 0; pi.contentProgress = 0;
                    // tt and tc are the main content's maximum and current units; ct and cc are
                    // the sums over tag contents.
                    long tt = 0, tc = 0;
                    long ct = 0, cc = 0;

                    // Content without ProcessingData adds nothing; LOCAL content counts as 0 and
                    // REMOTE as complete.
                    if (scene.mainContent != null) {
                        ProcessingData pd = getProcessingData(scene.mainContent);
                        if (pd != null) {
                            tt = Math.max(0, pd.progressMax);
                            if (scene.mainContent.state == LocalObject.State.LOCAL) {
                                tc = 0;
                            } else {
                                if (scene.mainContent.state == LocalObject.State.REMOTE) {
                                    tc = tt;
                                } else {
                                    tc = Math.min(Math.max(0, pd.progressCur), tt);
                                }
                            }
                        }
                    }

                    for (LocalTag tag : scene.tags) {
                        if (tag.content == null) continue;

                        ProcessingData pd = getProcessingData(tag.content);
                        long tag_max, tag_cur;
                        if (pd != null) {
                            tag_max = Math.max(0, pd.progressMax);
                            ct = ct + tag_max;
                            if (tag.content.state == LocalObject.State.LOCAL) {
                                tag_cur = 0;
                            } else {
                                if (tag.content.state == LocalObject.State.REMOTE) {
                                    tag_cur = tag_max;
                                } else {
                                    tag_cur = Math.min(Math.max(0, pd.progressCur), tag_max);
                                }
                            }
                            cc = cc + tag_cur;
                        }
                    }

                    // уже загружен?
                    if (!scene.hasRemoteUuid()) {
                        // A new scene reports main and tag content separately; for example, tc
                        // 419430400 of tt 838860800 gives 50 percent.
                        if (tc > 0) {
                            if (tc >= tt) pi.mainProgress = 100;
                            else pi.mainProgress = 100.0f * tc / tt;
                        }

                        if (cc > 0) {
                            if (cc >= ct) pi.contentProgress = 100;
                            else pi.contentProgress = 100.0f * cc / ct;
                        }
                    } else {
                        // An existing scene folds main and tag content into one mainProgress and
                        // also weighs the tag changes.
                        float totalMax = tt + ct;
                        float totalCur = tc + cc;

                        float tcParts = 100;
                        float ccParts = 100;
                        int ccnt = 0, ctcnt = 0;
                        // REMOVED and REMOTE fall through, so they increase both counters;
                        // TO_REMOVE and TO_UPDATE increase only ctcnt. ccnt counts finished tag
                        // changes and ctcnt counts all of them.
                        for (LocalTag tag : scene.tags) {
                            switch (tag.state) {
                                case REMOVED:
                                // A tag with a null state would fail in this switch;
                                // applyTagsSynced is the only place here that handles a null tag
                                // state.
                                case REMOTE: ccnt++;
                                case TO_REMOVE:
                                case TO_UPDATE: ctcnt++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // when there is content, tags take up to 35 percents of the progress
                        // and content takes the rest; result progress can't be greater than 100%
                        if (totalMax > 0) {
                            // With 10 changed tags, tcParts is 10 and ccParts 90; from 35 tags on,
                            // the split stays at 35 and 65.
                            if (ctcnt > 0) {
                                ccParts = 100 - Math.min(ctcnt, 35);
                                tcParts = 100 - ccParts;
                            }
                            // When there is content, the tag share counts as complete, and only
                            // content progress moves the bar.
                            ccnt = ctcnt;
                        }

                        {
                            pi.mainProgress = 0;
                            // Without content both shares stay 100, so only the tag ratio counts:
                            // 1 of 4 tags done gives 25 percent.
                            if (ccnt > 0) {
                                if (ccnt >= ctcnt) pi.mainProgress += tcParts;
                                else pi.mainProgress += tcParts * ccnt / ctcnt;
                            }
                            // Content progress fills ccParts in proportion; for example, half the
                            // units with ccParts 90 adds 45.
                            if (totalCur > 0) {
                                if (totalCur >= totalMax) pi.mainProgress += ccParts;
                                else pi.mainProgress += totalCur * ccParts / totalMax;
                            }
                        }
                    }

                    // Unfinished scenes are scaled by 0.97, so 100 becomes 97 and only a REMOTE
                    // scene ever reports 100.
                    if (!pi.hasContent) pi.mainProgress *= 0.97f;
                    else pi.contentProgress *= 0.97f;

                    // networkFlag is copied only when it is set; otherwise isOnMain keeps the
                    // previous value.
                    if (networkFlag != null) pi.isOnMain = networkFlag;
                }
            }
        }

        // Comparing first avoids a save when the recomputed progress is unchanged.
        if (!CommonUtils.equalsNullSafe(pi, scene.progress)) {
            synchronized (scene) {
                scene.progress.copyFrom(pi);
            }
            needsSave = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-content working state, kept only in memory under the content's extras. uri, mime, spec
     * and size describe the file to send; uploadId and uploadedBytes mirror the "uploading.*"
     * extras; the progress fields use estimated units, where conversion is weighted four times the
     * upload.
     */
    static class ProcessingData {
        public String uri, mime, spec;
        /**
         * size is the real file length in bytes, while uploadedBytes is the confirmed offset on
         * the server.
         */
        long size, uploadedBytes;

        /**
         * null means no server upload has been started for the current file.
         */
        String uploadId;

        /**
         * progressMax equals convertMax plus uploadMax; progressCur is kept by updateProgress.
         */
        long progressMax, progressCur;

        long convertMax, convertCur;
        long uploadMax;

        /**
         * Chunk-size level source for the chunked upload loop; both the helper and the stats
         * object live as long as this data object.
         */
        public final HelperUploadVelocity velocity = new HelperUploadVelocity(5, 1000L);
        public final UploadStats uploadStats = new UploadStats();

        @Override public String toString() {
            return "{" +
                "upload.uri[" + uri + "]" +
                ", upload.mime[" + mime + "]" +
                ", upload.spec[" + spec + "]" +
                ", upload.size:" + size +
                ", upload.cnt:" + uploadedBytes +
                ", upload.id[" + uploadId + "]" +
                ", progress.max:" + progressMax +
                ", progress.cur:" + progressCur +
                ", progress.cvt.max:" + convertMax +
                ", progress.cvt.cur:" + convertCur +
                ", progress.up.max:" + uploadMax +
            "}";
        }

        /**
         * Clears the file and upload fields but keeps the progress scale, velocity and stats.
         */
        public void reset() {
            uri = null;
            mime = null;
            spec = null;
            size = 0;
            uploadedBytes = 0;
            uploadId = null;
        }
    }

    /**
     * Returns null for null content or when no ProcessingData is stored under the key.
     */
    static ProcessingData getProcessingData(LocalContent lc) {
        if (lc == null) return null;
        Object pd = lc.extras.get("tmp.processing.data");
        return !(pd instanceof ProcessingData)? null: (ProcessingData) pd;
    }
    /**
     * Stores nothing for null content.
     */
    private static void setProcessingData(LocalContent lc, ProcessingData data) {
        if (lc != null) lc.extras.put("tmp.processing.data", data);
    }

    /**
     * Transcodes the selected part of the source video into a new store file, records it in pd and
     * in the "uploading.converted.*" extras, and saves the content. A failed step after the draft
     * is created sets pauseOnFailure, so the finally block sets the scene's pause bit. The draft
     * file is removed unless it was committed, but that cleanup is skipped when an exception
     * escapes.
     */
    private boolean convertVideo(LocalContent lc, ProcessingData pd, String source) throws IOException, InterruptedException {
        Response storageDraft = null;
        ContentTransferRequestBase processor;
        AssetFileDescriptor afd = null;
        // Set by failures that should show as a pause rather than a plain failure; the finally
        // block reads it.
        boolean pauseOnFailure = false;
        boolean threw = false;

        try {
            if (!canWork(true, false)) return false;

            // The draft gives the output file and metadata; it is committed under its URI only
            // after a successful transcode.
            storageDraft = fileStore.getLatest();
            if (!Response.isComplete(storageDraft)) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doConvertVideo: [" + source + "] - createDraft failed");
                markUploadFailed("[" + source + "] createDraft failed");
                return false;
            }

            try {
                // Any exception while opening the source marks the scene failed and also requests
                // the pause bit.
                afd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(lc.sourceUri), "r");
            } catch (Exception ex) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doConvertVideo: [" + source + "] - openAssetFileDescriptor[" + lc.sourceUri + "] failed", ex);
                markUploadFailed("[" + source + "] openAssetFileDescriptor failed");
                pauseOnFailure = true;
                return false;
            }

            // VideoTrimmer is used from API level 18 on; older versions use the other trim
            // processor. Both share the listener and the conversion scale.
            if (Build.VERSION.SDK_INT >= 18) processor = new VideoTrimmer(listener, source, lc);
            else processor = new LocalContentVideoTrimProcessor(listener, source, lc);
            processor.progressMax = pd.convertMax;

            long limitStart = lc.getLongExtra("video.trim.start");
            long limitEnd = lc.getLongExtra("video.trim.end");
            // The end is capped at maxDuration past the start; for example, start 2000, end 70000
            // and maxDuration 60000 give an end of 62000.
            limitEnd = Math.min(maxDuration, (limitEnd - limitStart)) + limitStart;

            if (!processor.transcode((File) storageDraft.payload, afd, limitStart, limitEnd, videoQuality)) {
                TLALogger.debug("TaskLocalSceneSyncUpload::doConvertVideo: [" + source + "] - execute failed");
                pauseOnFailure = true;
                return false;
            }

            // A processor that reports no MIME type falls back to "video/mp4".
            pd.mime = CommonUtils.nullIfEmpty(processor.mimeType);
            if (pd.mime == null) pd.mime = "video/mp4";

            // Source dimensions are used only when the processor reports neither width nor height;
            // rotation is clamped to 0..360, giving for example "android_h264_1280x720_90".
            int pic_w = processor.width, pic_h = processor.height;
            if (pic_w <= 0 && pic_h <= 0) {
                pic_w = lc.width;
                pic_h = lc.height;
            }
            // spec: android_h264_[width]x[height]_[rotation]
            pd.spec = String.format(Locale.US, "android_h264_%dx%d_%d", pic_w, pic_h, Math.min(Math.max(0, processor.rotation), 360));

            // The descriptor is closed and cleared here, so the finally block does not close it
            // again.
            try { afd.close(); } catch (Exception ignored) { }
            afd = null;

            if (!canWork(true, false)) {
                pauseOnFailure = true;
                return false;
            }

            // Commits the draft under its own URI, which becomes the file that processContent
            // uploads.
            fileStore.putNamed(storageDraft.meta, null);
            pd.uri = storageDraft.meta.uri;
            // pd.mime - defined above
            pd.size = ((File) storageDraft.payload).length();

            // Clearing the reference keeps the finally block from removing the committed file.
            storageDraft = null; // keep the stored file

            // The converted-file extras let prepareContent reuse this file on a later pass instead
            // of converting again.
            synchronized (scene) {
                lc.putStringExtra("uploading.converted.uri", pd.uri);
                lc.putStringExtra("uploading.converted.mime", pd.mime);
                lc.putStringExtra("uploading.converted.spec", pd.spec);
                lc.putLongExtra("uploading.converted.size", pd.size);
            }

            pd.convertCur = pd.convertMax;
            updateProgress(pd);

            // A failed save also requests the pause bit.
            boolean saved = saveContent(lc);
            pauseOnFailure = !saved;
            return saved;
        } catch (Throwable t) {
            // Marking the throw lets the finally block skip draft removal and the pause bit when
            // an exception passes through.
            threw = true;
            throw t;
        } finally {
            if (afd != null) try { afd.close(); } catch (Exception ignored) { }
            if (!threw) {
                // An uncommitted draft is removed only while syncStatus reports running.
                if (Response.isComplete(storageDraft) && syncStatus.isRunning()) fileStore.remove(storageDraft.meta.uri);

                // pause the scene upload when conversion failed after the draft was created
                if (pauseOnFailure) {
                    // Bit 1 of tagFlags makes hasRemoteWork report PAUSE; doSync clears it at the
                    // start of the next pass.
                    synchronized (scene) {
                        scene.tagFlags |= 1;
                    }
                    needsSave = true;
                }
            }
        }
    }
}
