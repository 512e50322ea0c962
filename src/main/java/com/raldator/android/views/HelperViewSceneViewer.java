/*
 * Displays a read-only scene in a ViewSceneComposer by loading data in stages. The stages are the
 * scene data, then its image, then the nubbin names handed to the host, then the composer set-up
 * once the views have a size. Each load follows the same pattern: the data provider returns a
 * LoadResult with any immediate response and a cancel action. The action stays in sceneAction or
 * imageAction while the request runs. A completion field that is null means "not tried yet", and
 * the schedule methods skip any stage whose completion is set. The handler classes deliver later
 * responses and chain to the next stage. The composer moves through CREATED, ACTIVATED and
 * DESTROYED as the viewer attaches, activates, detaches the composer and detaches the view. Its
 * view state is saved in detachComposer and in the Bundle, and reapplied in updateComposer.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.R;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.SampleContent;
import com.raldator.android.fragments.FragmentEditScene;
import com.raldator.android.fragments.HelperBackendLog;
import com.raldator.common.protocol.TLApiCodeGetObject;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collection;

public class HelperViewSceneViewer extends RemixableSceneViewer {

    /**
     * Callbacks the viewer needs beyond ViewHost. setNubbins receives one nubbin name per tag from
     * scheduleGettingNubbins. isNubbinsLoading holds back composer set-up until the host is done.
     * notifyNubbinsChanged is called after most state changes so the host can refresh.
     */
    public interface ViewerHost extends ViewHost {

        PointResolver getPointResolver();

        boolean isNubbinsLoading();

        void setNubbins(Collection nubbinTags);

        void onSceneChanged();

        void notifyNubbinsChanged();

        HelperBackendLog getTracker();

    }

    /**
     * The class-name prefix keeps these keys apart from any other entries in the same Bundle.
     */
    private static final String KEY_PREFIX = HelperViewSceneViewer.class.getName() + "#";

    private static final String KEY_COMPOSER_STATE = KEY_PREFIX + "composer_state";

    final ViewerHost host;

    /**
     * Composer view state from detachComposer or from the saved Bundle, reapplied by
     * updateComposer. It may be null, and it is passed to the composer as is on first set-up.
     */
    private Parcelable composerState;
    /**
     * True once updateComposer has created the nubbins for the current scene. A new scene,
     * clearAttrs or detach resets it, so the next pass rebuilds them.
     */
    private boolean composerRestored;
    /**
     * One-shot request, set in activate, to reapply composerState on the next set-up pass of
     * updateComposer. That pass consumes it.
     */
    private boolean restoreComposer;

    /**
     * Set by SceneLayoutListener once the composer has a non-zero size, and cleared on detach.
     * updateComposer and isInteractive do nothing useful until it is true.
     */
    boolean viewsReady;
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new SceneLayoutListener(this);

    private final ViewSceneComposer.Listener composerListener = new SceneComposerListener(this);

    private Response<TLApiObjectGenericResponse> sceneResponse;
    private LocalScene localScene;
    /**
     * Null means the scene has not been requested since the last reset. Any other value makes
     * scheduleGettingSceneRemote skip the fetch until reload, activate or clearAttrs clears it.
     */
    TLRequestCompletion sceneCompletion;
    /**
     * Cancel action of the scene request in flight. A non-null value also blocks the image, nubbin
     * and composer stages.
     */
    Action sceneAction;

    private Response<Bitmap> imageResponse;
    TLRequestCompletion imageCompletion;
    Action imageAction;

    public HelperViewSceneViewer(ViewerHost host, CustomViewChromeClient chromeClient, Bundle savedState) {
        super(host, chromeClient, savedState);
        this.host = host;

        // Saved composer state is read only when a scene brief is already known after the base
        // constructor has run.
        if (savedState != null && objectBrief != null) {
            composerState = savedState.getParcelable(KEY_COMPOSER_STATE);
        }
    }

    @Override
    protected void onAttached(View view) {
        super.onAttached(view);

        // The error pane starts with its retry button hidden, while the click listener still
        // routes to reload(false).
        callbackSlot.attach(view.findViewById(R.id.pane_error));
        callbackSlot.getRetryButton().setVisibility(View.GONE);
        ViewUtils.setClickListenerCompat(callbackSlot.getRetryButton(), new PaneErrorClickListener(this));

        ViewSceneItem.ViewSpecial special = getSpecial();
        if (special != null) {
            ViewUtils.setClickListenerCompat(special, new SpecialClickListener(this));
        }

        // The composer is set up read-only before it moves to CREATED. It receives the current
        // localScene, which is null if no scene data has arrived yet.
        ViewSceneComposer composer = getComposer();
        composer.setReadOnly(true);
        composer.setDontScaleNubbins(true);
        composer.setRequestFullscreenBubble(host.getApplication().getPrefs().isUseNativeSceneViewerBubbleFullscreen());
        composer.setShowNavigationInFullscreenBubble(host.getApplication().getPrefs().isUseNativeSceneViewerBubbleFullscreenNav());
        composer.helper.moveToState(HelperViewController.State.CREATED);

        composer.setScene(localScene);

        // Registered here and removed either by the listener itself after the first sized layout
        // or in onDetached.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetached(View view) {
        chromeClient.reset();

        // Uses the view passed in rather than the field, since the base onDetached runs last.
        ViewSceneComposer composer = findComposer(view);
        composer.helper.moveToState(HelperViewController.State.DESTROYED);
        // A forced reset cancels any image request and forgets the image response and URL, so the
        // next activation fetches the image again.
        resetImage(true);
        composer.setImageMain(null);
        // Clearing both flags makes the next attach rebuild nubbins from scratch.
        composerRestored = false;
        restoreComposer = false;

        ViewUtils.setClickListenerCompat(findSpecial(view), (View.OnClickListener) null);
        callbackSlot.detach();
        ViewUtils.removeGlobalLayoutListenerCompat(view, layoutListener);
        viewsReady = false;

        cancelRequests();

        super.onDetached(view);
    }

    @Override
    public void activate() {
        super.activate();

        ViewSceneComposer composer = getComposer();
        // A restore is requested only when the composer reports it is pending, a saved state
        // exists, and the nubbins were already built. Otherwise the first set-up pass applies
        // composerState anyway.
        if (composer.isRestorePending() && composerState != null && composerRestored) {
            restoreComposer = true;
        }
        composer.setListener(composerListener);
        composer.helper.moveToState(HelperViewController.State.ACTIVATED);
        // Network errors are cleared so the next activation retries them. Any other error stays
        // recorded and blocks retries until reload or clearAttrs.
        if (sceneCompletion == TLRequestCompletion.ERROR_NETWORK) {
            sceneCompletion = null;
        }
        if (imageCompletion == TLRequestCompletion.ERROR_NETWORK) {
            imageCompletion = null;
        }
        // Restarts the load chain. Each stage skips itself when it is already done, so activating
        // again after success refetches nothing.
        scheduleGettingSceneRemote();
        host.notifyNubbinsChanged();
        updateViewState();
    }

    public void detachComposer() {
        ViewSceneComposer composer = getComposer();
        composer.setListener(null);
        // The state is captured before leaving ACTIVATED so that activate and updateComposer can
        // restore it. The cancelled loads keep a null completion, so the next activate starts them
        // again.
        composerState = composer.saveViewState();
        composer.helper.moveToState(HelperViewController.State.CREATED);
        composer.notifyBubbleSelectionChanged();
        cancelRequests();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);

        outState.putParcelable(KEY_COMPOSER_STATE, composerState);
    }

    @Override
    public void cancelRequests() {
        cancelImageAction();
        cancelSceneAction();

        super.cancelRequests();
    }

    public boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        TLALogger.debug("HelperViewSceneViewer::handleUserGoBack: [" + instanceId + "] ");

        // While attached, back first closes a full-screen custom view, then an open bubble.
        if (hasView()) {
            if (chromeClient.closeCustomView()) {
                return true;
            }

            if (closeBubble()) {
                return true;
            }
        }

        return false;
    }

    private static ViewSceneComposer findComposer(View view) {
        return (ViewSceneComposer) view.findViewById(R.id.scene);
    }

    final ViewSceneComposer getComposer() {
        return findComposer(view);
    }

    private static ViewSceneItem.ViewSpecial findSpecial(View view) {
        return (ViewSceneItem.ViewSpecial) view.findViewById(R.id.special);
    }

    private ViewSceneItem.ViewSpecial getSpecial() {
        return findSpecial(view);
    }

    public boolean isLoading() {
        return sceneAction != null || imageAction != null;
    }

    /**
     * Returns 0 when nothing is loading, meaning no message.
     */
    public int getLoadingMessageId() {
        boolean progressing = false;

        progressing |= (sceneAction != null);
        progressing |= (imageAction != null);

        return progressing ? R.string.progress_loading_data : 0;
    }

    /**
     * Picks what to show in this order: the composer, when it holds both a scene and an image.
     * Next comes the placeholder, when both responses exist but the composer lacks one of them,
     * for example a deleted scene whose sentinel image becomes null. Then nothing while a request
     * runs, then nothing when host.handleTouch(true) is true, and otherwise the load error.
     */
    private void updateViewState() {
        ViewSceneComposer composer = getComposer();

        boolean isScenePrivate = false;
        boolean isSpecialVisible = false;
        boolean isComposerVisible = false;
        boolean isErrorVisible = false;
        int errorResId = 0;

        if (composer.getScene() != null && composer.getImageMain() != null) {
            isComposerVisible = true;
        } else if (sceneResponse != null && imageResponse != null) {
            // The placeholder shows its private state only for scenes that are private and owned
            // by others, the same test that skips the image fetch.
            isScenePrivate = attrs.contains(ObjectAttr.PRIVATE) && attrs.contains(ObjectAttr.OTHER);
            isSpecialVisible = true;
        } else if (sceneAction != null) {
            // loading
        } else if (imageAction != null) {
            // loading
        } else if (host.handleTouch(true)) {
            // no error shown
        } else {
            isErrorVisible = true;
            errorResId = R.string.error_scene_load_failed;
        }

        composer.setVisibility(isComposerVisible ? View.VISIBLE : View.GONE);
        ViewSceneItem.ViewSpecial special = getSpecial();
        special.setPrivate(isScenePrivate);
        special.setVisibility(isSpecialVisible ? View.VISIBLE : View.GONE);

        if (!isErrorVisible) {
            callbackSlot.getErrorPane().setVisibility(View.GONE);
        } else {
            int errorMessage = errorResId > 0 ? errorResId : R.string.error_internal;
            callbackSlot.getErrorTextView().setText(errorMessage);
            callbackSlot.getErrorPane().setVisibility(View.VISIBLE);
        }
    }

    /**
     * With force false, only stages that did not succeed are refetched. For example, scene SUCCESS
     * with image ERROR_NETWORK keeps the scene, clears the image completion, and the chain fetches
     * only the image. With force true, both are fetched again.
     */
    public void reload(boolean force) {
        if (!host.isActivated()) {
            TLALogger.debug("HelperViewSceneViewer::reload: [" + instanceId + "] not activated");
            return;
        }

        if (objectBrief == null) {
            TLALogger.debug("HelperViewSceneViewer::reload: [" + instanceId + "] no scene brief");
            return;
        }

        // Cancelling first clears both actions, so the schedule methods do not see a stale request
        // in flight.
        cancelRequests();
        if (force || sceneCompletion != TLRequestCompletion.SUCCESS) {
            sceneCompletion = null;
        }
        if (force || imageCompletion != TLRequestCompletion.SUCCESS) {
            imageCompletion = null;
        }

        scheduleGettingSceneRemote();

        host.notifyNubbinsChanged();
        updateViewState();
    }

    @Override
    protected void showBitmap(Bitmap bitmap) {
        // Attributes and localScene are rebuilt from the base class's scene before the bitmap
        // check, so they update even when the bitmap is not shown.
        updateObjectAttrs(true, sceneResponse);
        setLocalScene(super.getScene());

        // EMPTY_BITMAP is a sentinel bitmap and must never reach the composer as an image.
        if (!hasView() || bitmap == null || bitmap == AppConstants.EMPTY_BITMAP) {
            return;
        }

        getComposer().setImageMain(bitmap);
    }

    @Override
    protected void clearAttrs() {
        composerRestored = false;
        restoreComposer = false;
        cancelSceneAction();
        sceneCompletion = null;
        sceneResponse = null;
        localScene = null;
        if (hasView()) {
            getComposer().setScene(null);
        }
        resetImage(true);
        clearTouchState();

        super.clearAttrs();
    }

    /**
     * Running the action cancels the request. The completion is left untouched, so a cancelled
     * load counts as not tried.
     */
    private void cancelSceneAction() {
        if (sceneAction != null) {
            sceneAction.run();
            sceneAction = null;
        }
    }

    /**
     * Each skip branch still falls through to refreshImage, which applies its own gates. When the
     * provider returns no request, the load finished at once: the completion becomes SUCCESS if a
     * scene response is held and ERROR_INTERNAL otherwise.
     */
    private void scheduleGettingSceneRemote() {
        if (!host.isActivated()) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneRemote: [" + instanceId + "] not activated");
        } else if (objectBrief == null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneRemote: [" + instanceId + "] no scene brief");
        } else if (sceneAction != null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneRemote: [" + instanceId + "] scene being loaded");
        } else if (sceneCompletion != null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneRemote: [" + instanceId + "] tried=" + sceneCompletion);
        } else {
            LoadResult result = host.getApplication().getDataProvider().getScene(objectBrief, remoteHandler);
            // The immediate response, which may be empty, is applied before the action is stored.
            setSceneRemoteData(result.response);
            sceneAction = result.request;
            if (sceneAction == null) {
                sceneCompletion = sceneResponse != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
            }
        }

        refreshImage();
    }

    private final Sender remoteHandler = new SceneRemoteHandler(this);

    /**
     * Ignores incomplete payloads, invalid ones and objects that are not scenes, leaving state as
     * it was. A null object passes, which covers failure codes. A payload equal to the current one
     * is only stored. A new one clears the attributes, resets the image only if its URL changed,
     * rebuilds the local scene and composer flags, and notifies the host.
     */
    void setSceneRemoteData(Response baseResponse) {
        Response<TLApiObjectGenericResponse> response = Response.castTo(TLApiObjectGenericResponse.class, baseResponse);

        if (!Response.isComplete(response)) {
            TLALogger.debug("HelperViewSceneViewer::setSceneRemoteData: [" + instanceId + "] no data");
            return;
        }
        if (!CommonUtils.acceptsAtLevel(response.payload, TLALogger.getLogger(), 0)) {
            TLALogger.debug("HelperViewSceneViewer::setSceneRemoteData: [" + instanceId + "] invalid data: " + CommonUtils.describe(response.payload));
            return;
        }
        if (response.payload.mObj != null && !(response.payload.mObj instanceof TLScene)) {
            TLALogger.debug("HelperViewSceneViewer::setSceneRemoteData: [" + instanceId + "] not a scene: " + CommonUtils.describe(response.payload));
            return;
        }

        boolean dataSetChanged = !Response.samePayload(sceneResponse, response);
        sceneResponse = response;
        if (dataSetChanged) {
            attrs.clear();
            if (sceneResponse.payload.mCode != TLApiCodeGetObject.SUCCEEDED) {
                TLALogger.debug("HelperViewSceneViewer::setSceneRemoteData: [" + instanceId + "] get no scene code=" + sceneResponse.payload.mCode);
            }
            resetImage(false);
            updateObjectAttrs(false, sceneResponse);
            // A null object casts to null, so a failed lookup clears localScene.
            setLocalScene((TLScene) sceneResponse.payload.mObj);
            getComposer().setScene(localScene);
            // New scene data means the nubbins must be rebuilt, so any pending restore of old
            // composer state is dropped.
            composerRestored = false;
            restoreComposer = false;

            host.onObjectChanged();
            host.onSceneChanged();
        }
    }

    /**
     * Null and TLScene.EMPTY both leave localScene null. Otherwise every tag gets its design type,
     * and "std" as its nubbin when it has none.
     */
    private void setLocalScene(TLScene scene) {
        localScene = null;
        if (scene != null && scene != TLScene.EMPTY) {
            localScene = new LocalScene(scene, false);
            for (LocalTag tag : localScene.tags) {
                tag.designType = FragmentEditScene.designTypeForTag(tag, false);
                if (CommonUtils.isEmpty(tag.nubbin)) {
                    tag.nubbin = "std";
                }
            }
        }
        if (hasView()) {
            getComposer().setScene(localScene);
        }
    }

    final void refreshImage() {
        scheduleGettingSceneImage();
    }

    private void cancelImageAction() {
        if (imageAction != null) {
            imageAction.run();
            imageAction = null;
        }
    }

    /**
     * A forced reset always clears the image. An unforced one clears it only when a URL was
     * recorded and differs from the current getSceneUrl(). With no recorded URL the image is kept,
     * and with the same URL as before it is also kept.
     */
    private void resetImage(boolean force) {
        boolean shouldReset;
        if (force) {
            shouldReset = true;
        } else {
            if (sceneImageUri == null) {
                shouldReset = false;
            } else {
                String sceneUrl = getSceneUrl();
                shouldReset = !CommonUtils.equalsNullSafe(sceneImageUri, sceneUrl);
            }
        }

        if (shouldReset) {
            cancelImageAction();
            imageCompletion = null;
            sceneImageUri = null;
            imageResponse = null;
            if (hasView()) {
                getComposer().setImageMain(null);
            }
            resetRemixState();
        }
    }

    /**
     * Waits until no scene request is running and skips when an image request runs or has
     * finished. Deleted scenes and private scenes of others get an immediate sentinel result.
     * Otherwise the image comes from the scene URL. An empty URL produces no result and leaves the
     * completion null, so the next pass tries again.
     */
    private void scheduleGettingSceneImage() {
        if (!host.isActivated()) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] not activated");
        } else if (objectBrief == null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] no scene brief");
        } else if (sceneAction != null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] scene being loaded");
        } else if (imageAction != null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] in progress");
        } else if (imageCompletion != null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] tried=" + imageCompletion);
        } else {
            LoadResult result = null;
            // Deleted scenes, and private scenes owned by others, get a finished EMPTY_BITMAP result
            // at once and are never fetched.
            if (attrs.contains(ObjectAttr.DELETED)) {
                TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] seems deleted");
                result = new LoadResult(new Response(new ResourceMeta(), AppConstants.EMPTY_BITMAP), null);
            } else if (attrs.contains(ObjectAttr.PRIVATE) && attrs.contains(ObjectAttr.OTHER)) {
                TLALogger.debug("HelperViewSceneViewer::scheduleGettingSceneImage: [" + instanceId + "] private of others");
                result = new LoadResult(new Response(new ResourceMeta(), AppConstants.EMPTY_BITMAP), null);
            } else {
                // The URL is recorded before fetching so that resetImage(false) can later tell
                // whether a new scene points elsewhere.
                sceneImageUri = getSceneUrl();
                if (!CommonUtils.isEmpty(sceneImageUri)) {
                    if (sourceType == ObjectGenericSourceType.DEMO) {
                        SampleContent sampleContent = host.getApplication().getDataProvider().getSampleContent();
                        // Demo scenes look up a bundled sample by UUID in the product or sandbox
                        // table, chosen by the brief's target. If no entry exists, the image is
                        // fetched from the network.
                        SampleContent.SampleEntry sampleEntry = (objectBrief.mTarget == TLApiTarget.PRODUCT ? sampleContent.productEntries : sampleContent.sandboxEntries).get(objectBrief.mUuid);
                        if (sampleEntry != null) {
                            result = host.getApplication().getDataProvider().getBitmapFromResources(sampleEntry.drawableId, imageHandler);
                        } else {
                            result = host.getApplication().getDataProvider().getBitmapFromNetwork(sceneImageUri, imageHandler);
                        }
                    } else {
                        result = host.getApplication().getDataProvider().getBitmapFromNetwork(sceneImageUri, imageHandler);
                    }
                }
            }

            if (result != null) {
                setSceneImageData(result.response);
                imageAction = result.request;
                // Same immediate-completion rule as the scene load: SUCCESS if an image response
                // is held, ERROR_INTERNAL otherwise.
                if (imageAction == null) {
                    imageCompletion = imageResponse != null ? TLRequestCompletion.SUCCESS : TLRequestCompletion.ERROR_INTERNAL;
                }
            }
        }

        refreshRemixData();
    }

    private final Sender imageHandler = new SceneImageHandler(this);

    /**
     * Incomplete responses are ignored. A changed payload is pushed to the composer, and the
     * sentinel bitmap becomes a null image, which makes updateViewState show the placeholder
     * instead of the composer.
     */
    void setSceneImageData(Response baseResponse) {
        Response<Bitmap> response = Response.castTo(Bitmap.class, baseResponse);

        if (!Response.isComplete(response)) {
            TLALogger.debug("HelperViewSceneViewer::setSceneImageData: [" + instanceId + "] no data");
            return;
        }

        boolean dataSetChanged = !Response.samePayload(imageResponse, response);
        imageResponse = response;
        if (dataSetChanged) {
            Bitmap bitmap = null;
            if (imageResponse.payload == AppConstants.EMPTY_BITMAP) {
                TLALogger.debug("HelperViewSceneViewer::setSceneImageData: [" + instanceId + "] not found");
            } else {
                bitmap = imageResponse.payload;
            }
            getComposer().setImageMain(bitmap);
        }
    }

    final void refreshRemixData() {
        scheduleGettingRemixData();
    }

    @Override
    protected boolean isViewReady() {
        // Not ready while the scene request runs.
        if (sceneAction != null) {
            TLALogger.debug("HelperViewSceneViewer::canScheduleGettingTouchData: [" + instanceId + "] scene being loaded");
            return false;
        }
        return true;
    }

    @Override
    protected void updateView() {
        scheduleGettingNubbins();
    }

    /**
     * Sends the host one nubbin name per tag, in tag order and with duplicates kept. It then
     * always runs updateComposer, which applies its own gates.
     */
    private void scheduleGettingNubbins() {
        if (!host.isActivated()) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingNubbins: [" + instanceId + "] not activated");
        } else if (objectBrief == null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingNubbins: [" + instanceId + "] no scene brief");
        } else if (sceneAction != null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingNubbins: [" + instanceId + "] scene being loaded");
        } else if (localScene == null) {
            TLALogger.debug("HelperViewSceneViewer::scheduleGettingNubbins: [" + instanceId + "] no local scene");
        } else {
            ArrayList<String> nubbinNames = new ArrayList<>(localScene.tags.size());
            for (LocalTag tag : localScene.tags) {
                nubbinNames.add(tag.nubbin);
            }
            host.setNubbins(nubbinNames);
        }

        updateComposer();
    }

    /**
     * Runs once the views, scene, image and nubbins are all ready. The first pass for a scene
     * creates nubbins, applies any saved state and opens the bubble for the touch. Later passes
     * reapply state only if activate asked for it, then hide the bubble. The host is notified
     * whenever the viewer is activated, even when set-up is held back.
     */
    public void updateComposer() {
        if (!host.isActivated()) {
            TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] not activated");
        } else {
            if (!viewsReady) {
                TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] views not ready");
            } else if (objectBrief == null) {
                TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] no scene brief");
            } else if (sceneAction != null) {
                TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] scene being loaded");
            } else if (imageAction != null) {
                TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] image being loaded");
            } else if (host.isNubbinsLoading()) {
                TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] nubbins being loaded");
            } else {
                boolean composerWasRestored = composerRestored;
                composerRestored = true;
                boolean shouldRestoreComposer = restoreComposer;
                // The restore request is consumed here, so it applies at most once per activation.
                restoreComposer = false;

                ViewSceneComposer composer = getComposer();
                if (!composerWasRestored) {
                    composer.createNubbinsForTags();
                    composer.applyViewState(composerState);
                    composer.openBubbleForTouch();
                } else {
                    if (shouldRestoreComposer && composerState != null) {
                        if (!composer.applyViewState(composerState)) {
                            TLALogger.debug("HelperViewSceneViewer::afterGettingNubbins: [" + instanceId + "] restoring composer state failed");
                        }
                    }
                    composer.notifyBubbleHidden();
                }
            }

            host.notifyNubbinsChanged();
            updateViewState();
        }
    }

    @Override
    public TLObjectBrief getObjectBrief() {
        // A successful response's object takes precedence over the brief held by the base class.
        if (sceneResponse != null && sceneResponse.payload.mCode == TLApiCodeGetObject.SUCCEEDED) {
            return sceneResponse.payload.mObj.getBrief();
        }
        return objectBrief;
    }

    @Override
    public TLScene getScene() {
        if (sceneResponse != null && sceneResponse.payload.mCode == TLApiCodeGetObject.SUCCEEDED) {
            return (TLScene) sceneResponse.payload.mObj;
        }
        return (TLScene) object;
    }

    public boolean isInteracting(boolean evenScrolling) {
        return hasView() && getComposer().isBubbleActive(evenScrolling);
    }

    public boolean closeBubble() {
        // Passes true so a bubble counts as active even while scrolling.
        if (isInteracting(true)) {
            getComposer().closeBubble(true, true);
            return true;
        }
        return false;
    }

    public boolean isInteractive() {
        // Checks are ordered cheap first.
        return hasView()
                && viewsReady
                && localScene != null
                && getComposer().getImageMain() != null
                && !getComposer().isScrollingOrZooming()
                && !getComposer().isBubbleActive(true)
                && !getComposer().isTouchInProgress();
    }

}
