/*
 * Builds a LocalScene copy of the given scene and adds it to the local database as a
 * BackgroundTask. When the scene has no remote uuid and no thumbnail url but a uri is set, it
 * first fetches the uri, prepares an image of at most 1280 pixels, saves the bytes to the file
 * store, records their meta and caches the bitmap in the response store. Otherwise it only copies
 * and adds the scene. resultCode is moved ahead before each step, so after a null return it names
 * the step that was running, or stays unset if canceled before any work.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResponseStore;

import java.io.IOException;

/**
 * Background task that stores a scene locally, first fetching and saving its image when the scene
 * has no remoteUuid and no thumbnail url yet but a source uri is given.
 */
public class SceneCreateTask extends BackgroundTask {
    protected final DbLocalDataImpl localData;
    public final LocalScene scene;

    private final Context context;
    private final FileCache fileStore;
    /**
     * Response store obtained from the provider's getSyncState; it receives the prepared bitmap
     * keyed by the saved meta.
     */
    private final ResponseStore imageCache;

    private String uriString;
    private ContentSourceType sourceType;
    /**
     * Passed to prepareContentImage; the public constructor always sets it to true.
     */
    private boolean shouldScale;

    /**
     * Read after the task ends to learn how far createScene got.
     */
    protected DraftManager.DataCreateScene.Code resultCode;

    public SceneCreateTask(DataProviderImpl p, String uri, ContentSourceType sourceType, LocalScene scene) {
        this(p, uri, sourceType, scene, true);
    }

    /**
     * Reachable only through the public constructor, which fixes shouldScale to true.
     */
    private SceneCreateTask(DataProviderImpl p, String uri, ContentSourceType sourceType, LocalScene scene, boolean shouldScale) {
        this.context = p.app;
        this.imageCache = p.getSyncState();
        this.fileStore = p.getFileStore();
        this.localData = p.getLocalDb();
        this.uriString = uri;
        this.sourceType = sourceType;
        this.scene = scene;
        this.shouldScale = shouldScale;
    }

    @Override
    protected Object doInBackground(Object[] params) throws IOException {
        // Forwards to createScene; params must really be a Void array or the cast throws
        // ClassCastException.
        return createScene((Void[]) params);
    }

    /**
     * Returns the added LocalScene, or null when canceled or when any image step fails.
     */
    protected LocalScene createScene(Void... params) throws IOException {
        LocalScene local = null;

        if(isCanceled()) {
            TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: canceled before work");
            return null;
        }

        // A scene with a remote uuid, an existing thumbnail url or an empty uri skips all image
        // work and goes to the else branch.
        if(!scene.hasRemoteUuid() && CommonUtils.isEmpty(scene.thumbnailUrl) && !CommonUtils.isEmpty(uriString)) {
            // no thumbnail url yet: fetch the image at the uri and save it locally

            resultCode = DraftManager.DataCreateScene.Code.GET_IMAGE;

            ResponseData data = ContentHelper.fetchContentUri(this, context, uriString, "scene image");

            if(isCanceled()) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: canceled while getting image data");
                return null;
            }

            if(data == null) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: fecthContentUri failed");
                return null;
            }

            // 1280 caps the larger side of the image; the code below needs the encoded bytes and
            // bitmap in the content's extras under tmp.content.data and tmp.content.image.
            LocalContent content = ContentHelper.prepareContentImage(this, data,
               1280, shouldScale, "scene image");

            if(isCanceled()) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: canceled while preparing content");
                return null;
            }

            if(content == null) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: prepareContentImage failed");
                return null;
            }

            content.sourceType = sourceType;

            ResponseData dataTmp = (ResponseData) content.extras.get("tmp.content.data");

            if(dataTmp == null) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: prepareContentImage responded with no image data");
                return null;
            }

            // save it
            resultCode = DraftManager.DataCreateScene.Code.SAVE_IMAGE;
            Response response = ContentHelper.saveContentData(this, content, dataTmp, fileStore, "scene image");

            if(isCanceled()) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: canceled while saving image");
                return null;
            }

            if(response == null) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: saveContentData failed");
                return null;
            }

            resultCode = DraftManager.DataCreateScene.Code.SAVE_SCENE;
            local = new LocalScene(scene, true);
            local.mainContent = content;

            // a scene that isn't local takes the content's source uri as its thumbnail url
            if(local.state != LocalObject.State.LOCAL) {
                local.thumbnailUrl = content.sourceUri;
            }

            // The scene is stored before the file meta and cache entry are written, so a cancel
            // caught just below returns null although the scene was already added.
            localData.addScene(local);

            if(isCanceled()) {
                TLALogger.debug("TaskLocalSceneCreate::doInBackgroundOrFail: canceled while saving scene");
                return null;
            }

            // The meta gets the current time and zeroed expiresAt and updatedAt before it is put
            // into the file store.
            response.meta.timestamp = ResourceMeta.currentTime();
            response.meta.expiresAt = 0;
            response.meta.updatedAt = 0;

            fileStore.put(response.meta);

            // get prepared image from extra
            Bitmap dataTmpImage = (Bitmap) content.extras.get("tmp.content.image");

            // cache image
            if(dataTmpImage != null) {
                // Skipped when no bitmap was left in the extras; the bytes are already saved
                // either way.
                imageCache.put(new Response(response.meta, dataTmpImage));
            }

            resultCode = DraftManager.DataCreateScene.Code.SUCCEEDED;

            // Temporary extras are cleared only after both the bytes and the bitmap have been
            // used; an early return above leaves them on the content.
            content.removeTempExtras();
        } else {
            // No fetch needed: the scene is copied and added as is.
            resultCode = DraftManager.DataCreateScene.Code.SAVE_SCENE;

            local = new LocalScene(scene, true);
            localData.addScene(local);

            resultCode = DraftManager.DataCreateScene.Code.SUCCEEDED;
        }

        return local;
    }
}
