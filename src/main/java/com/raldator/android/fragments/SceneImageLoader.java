/*
 * Starts an image load for a scene or video through the data provider. Scenes with preferCache and
 * a matching sample-content entry load a bundled drawable, other scenes request a thumbnail, and
 * videos load their thumbnail from the network. Asynchronous results arrive in
 * SceneImageCallback2, which reads this loader's fields and forwards the results to callback. The
 * returned LoadResult names the loader itself as the request, so cancelling goes through run.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.SampleContent;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.TLVideo;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

/**
 * A data provider wrapper to load images of scenes and videos.
 *
 * Optionally provides a fallback image when no image could be loaded.
 */
class SceneImageLoader implements Action {

    final boolean useFallbackImage;

    final TLObjectGeneric object;
    /**
     * Not final, because run clears it so that results arriving after cancellation are not
     * forwarded.
     */
    Sender callback;

    /**
     * A single handler created with the loader; it reads pendingRequest, callback and
     * useFallbackImage back from this object.
     */
    final private Sender imageHandler = new SceneImageCallback2(this);

    Action pendingRequest;

    private final TLAApplication app;
    final TLThumbnailSize thumbnailSize;
    private final boolean checkLicense;
    private final boolean preferCache;

    public SceneImageLoader(final TLAApplication app, TLObjectGeneric object, boolean preferCache,
        final TLThumbnailSize thumbnailSize, final boolean checkLicense, boolean useFallbackImage, Sender callback)
    {
        this.app = app;
        this.object = object;
        this.preferCache = preferCache;
        this.thumbnailSize = thumbnailSize;
        this.checkLicense = checkLicense;
        this.useFallbackImage = useFallbackImage;
        this.callback = callback;
    }

    public LoadResult startLoading() {
        LoadResult rr;
        // These branches produce an empty result, which gets the fallback image below if enabled.
        if (object == null) {
            TLALogger.debug("SceneImageLoader::start: no object");
            rr = new LoadResult(null, null);
        } else if (object instanceof TLScene) {

            TLScene scene = ((TLScene) object);

            if (preferCache) {

                SampleContent content = app.getDataProvider().getSampleContent();
                // The sample entry map is chosen by the scene's API target, product or sandbox,
                // and looked up by the scene uuid.
                SampleContent.SampleEntry e = (SampleContent.SampleEntry) (scene.mBrief.mTarget == TLApiTarget.PRODUCT
                        ? content.productEntries : content.sandboxEntries).get(scene.mBrief.mUuid);

                if (e != null) {
                    rr = app.getDataProvider().getBitmapFromResources(e.drawableId, imageHandler);
                } else {
                    // Thumbnails with nubbins are requested only when license checking is on and
                    // the user preference allows them.
                    rr = app.getDataProvider().get(scene.mBrief, thumbnailSize, checkLicense && app.getPrefs().isAllowThumbnailWithNubbins(), imageHandler);
                }

            } else {
                rr = app.getDataProvider().get(scene.mBrief, thumbnailSize, checkLicense && app.getPrefs().isAllowThumbnailWithNubbins(), imageHandler);
            }

        } else if (object instanceof TLVideo) {

            TLVideo video = ((TLVideo) object);

            rr = app.getDataProvider().getBitmapFromNetwork(video.mThumbnail, imageHandler);

        } else {
            TLALogger.debug("ObjectGenericImageLoader::start: object unsupported: " + object.getBrief());
            rr = new LoadResult(null, null);
        }

        // A null request means the data provider finished synchronously.
        pendingRequest = rr.request;

        // The fallback here covers only synchronous results that are missing or incomplete; for
        // example, an unsupported object with useFallbackImage true gets the empty bitmap at once.
        // Asynchronous misses get it in SceneImageCallback2.
        if (pendingRequest == null && (rr.response == null || !Response.isComplete(rr.response)) && useFallbackImage) {
            rr.response = new Response(new ResourceMeta(), AppConstants.EMPTY_BITMAP);
        }

        // While a load is running, the caller gets this loader as the cancel action rather than
        // the raw request, so cancelling also detaches the callback.
        return new LoadResult(rr.response, pendingRequest == null ? null : this);
    }

    @Override
    public void run() {
        // The callback is cleared before cancelling, so a result the provider still delivers is
        // not forwarded.
        callback = null;
        if (pendingRequest != null) {
            pendingRequest.run();
            pendingRequest = null;
        }
    }
}
