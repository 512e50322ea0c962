/*
 * Renders one scene as a card: a bitmap that can move between two stacked image views, a header
 * with title, owner, time, avatar and palette colours, a private marker, and an upload indicator
 * whose arc shows progress. setObj and setSceneImage fill the static content, while setUploadData
 * picks whether the indicator should be visible and hands off to applyUploadData. That method
 * slides the indicator in or out, cross-fades its state background, and drives progressTracker,
 * which computeScroll advances frame by frame until the target progress is reached. When the
 * tracker stops, the upload data is applied once more, so a deferred final state (such as
 * SUCCEEDED) takes effect. Nested classes lay out the header text and the placeholder shown when
 * there is no image.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.SceneUploadInfo;
import com.raldator.android.data.SceneUploadState;
import com.raldator.android.math.RoundType;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

public class ViewSceneItem extends CardView {

    /**
     * Names the two slots of a paired set of views, such as the two scene images or the two
     * indicator backgrounds, so one can fade in while the other fades out.
     */
    static enum ImageViewType {
        FIRST, SECOND;

        public static ImageViewType opposite(ImageViewType src) {
            return (src == FIRST) ? SECOND : FIRST;
        }
    }

    /**
     * Supplies header palettes; the returned LoadResult carries either a pending request that will
     * answer through the callback, or a finished response when the request is null.
     */
    public static interface PaletteProvider {
        LoadResult generatePalette(Bitmap src, Sender callback);
    }

    /**
     * Called from applyUploadData whenever the indicator's shown/hidden flag flips.
     */
    public static interface SceneItemStateListener {
        void onStateChanged();
    }

    private TLObjectGeneric obj;
    private Bitmap sceneImage;
    private boolean arrangeMode;
    /**
     * Slot of the scene image view that receives new bitmaps; the opposite slot is cleared and
     * hidden.
     */
    private ImageViewType activeImageType = ImageViewType.FIRST;
    /**
     * Slot of the indicator background that currently shows the state; updateIndicatorState flips
     * it on each cross-fade.
     */
    ImageViewType backImageType = ImageViewType.FIRST;
    /**
     * Animated progress value in the 0..200 range produced by computeProgressLevel; its current
     * position is what the arc drawable shows.
     */
    private final ValueScroller progressTracker = new ValueScroller();
    /**
     * Collects progress-per-time samples between consecutive uploads; it is reset after every
     * applyUploadData call that adds no sample.
     */
    private final MedianVelocityTracker progressSpeed = new MedianVelocityTracker();
    /**
     * Whether the upload indicator is meant to be visible, updated before the slide animation
     * starts.
     */
    boolean indicatorShown;
    SceneUploadInfo uploadData;
    /**
     * elapsedRealtime value of the last applyUploadData call; together with the previous value it
     * times each velocity sample.
     */
    private long uploadTimestamp;
    private final PointF lastPressPos = new PointF();
    private SceneItemStateListener listener;
    private Handler handlerStates;
    private PaletteProvider listenerGeneric;
    /**
     * Pending palette request; while it is non-null requestPalette starts no new request.
     */
    Action paletteRequest;
    private ColorFilter failedColorFilter;
    private final HelperViewSceneItemHeader headerHelper = new HelperViewSceneItemHeader();
    Animator imageAnimator;
    Animator indicatorAnimator;
    Animator alphaAnimator;

    public ViewSceneItem(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public ViewSceneItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ViewSceneItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Attaches the header helper only after inflation, because the header view exists only once
     * children are inflated; the video overlay button is drawn at three times its normal scale.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerHelper.attach(findViewById(R.id.scene_item_header));
        final ViewVideoImageOverlay videoVew = getViewIconVideo();
        if (videoVew != null) {
            videoVew.setBtnScale(3.0F);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    }

    /**
     * Logs visibility, alpha and whether each image slot holds a bitmap drawable; alpha is
     * reported as 1 below API 11, where View.getAlpha does not exist.
     */
    @TargetApi(11)
    public void dumpState() {

        String line = "ViewSceneItem::dump#" + Integer.toHexString(hashCode()) + ": ";
        ImageView actIV = getSceneImageView(activeImageType);
        float actAlpha = (Build.VERSION.SDK_INT >= 11) ? actIV.getAlpha() : 1.0F;
        ImageView inactIV = getSceneImageView(ImageViewType.opposite(activeImageType));
        float inactAlpha = (Build.VERSION.SDK_INT >= 11) ? inactIV.getAlpha() : 1.0F;
        line += " vis=" + getVisibility() + " has.i=" + (sceneImage != null);
        line += " act=" + activeImageType + " act.v=" + actIV.getVisibility() + " act.al=" + actAlpha + " act.has.im=" + (actIV.getDrawable() instanceof BitmapDrawable);
        line += " inact.v=" + inactIV.getVisibility() + " inact.al=" + inactAlpha + " inact.has.im=" + (inactIV.getDrawable() instanceof BitmapDrawable);
        TLALogger.debug(line);
    }

    public void setModeArrange() {
        this.arrangeMode = true;
    }

    public void setListenerGeneric(PaletteProvider listenerGeneric) {
        this.listenerGeneric = listenerGeneric;
    }

    public void setListener(SceneItemStateListener listener) {
        this.listener = listener;
    }

    public boolean isHeaderReady() {
        return headerHelper.canShowAvatar();
    }

    public void setAvatarDefault(Bitmap bitmap) {
        headerHelper.setFallbackAvatar(bitmap);
    }

    public boolean hasHeaderAvatar() {
        return headerHelper.hasAvatar();
    }

    public void setAvatar(Bitmap avatar) {
        headerHelper.setAvatar(avatar);
    }

    /**
     * Only takes effect in arrange mode, which setModeArrange switches on and nothing here turns
     * off again.
     */
    public void setHighlightVisibility(boolean highlight) {
        if (arrangeMode) {
            final View viewHl = findViewById(R.id.scene_item_highlight);
            if (viewHl != null) {
                viewHl.setVisibility(highlight ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Applies the same grayout filter used for failed uploads to both image slots, so the result
     * does not depend on which slot is visible; only in arrange mode.
     */
    public void setGrayoutVisibility(boolean grayout) {
        if (arrangeMode) {
            final ColorFilter failedCF = getFilterFailed();
            getSceneImageView(ImageViewType.FIRST).setColorFilter(grayout ? failedCF : null);
            getSceneImageView(ImageViewType.SECOND).setColorFilter(grayout ? failedCF : null);
        }
    }

    public void setHeaderVisibility(boolean visible) {
        if (headerHelper.hasView()) {
            headerHelper.getView().setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public TLObjectGeneric getObj() {
        return obj;
    }

    /**
     * Skips all work when the same instance is passed again. A different instance counts as a new
     * object only when both its uuid and its local uuid differ from the current brief, so a copy
     * that shares either id keeps its upload indicator. Passing null stores null and leaves the
     * views and upload data as they were, because the refresh block needs a non-null object.
     */
    public void setObj(TLObjectGeneric obj) {
        boolean same = (this.obj == obj);
        boolean newObj = same ? false : true;
        // A first assignment (current object null) keeps newObj true, so any indicator left from a
        // recycled view is cleared.
        if (newObj && this.obj != null) {
            if (obj == null) {
                newObj = true;
            } else {
                TLObjectBrief brief1 = this.obj.getBrief();
                TLObjectBrief brief2 = obj.getBrief();
                newObj = !TextUtils.equals(brief1.mUuid, brief2.mUuid)
                        && !TextUtils.equals(brief1.mUuidLocal, brief2.mUuidLocal);
            }
        }
        this.obj = obj;

        if (this.obj != null && !same) {
            final ViewVideoImageOverlay videoView = getViewIconVideo();
            if (videoView != null) {
                // The video overlay is visible only for VIDEO objects and is hidden for all other
                // types.
                videoView.setVisibility((this.obj.getBrief().mType == TLObjectType.VIDEO) ? VISIBLE : GONE);
            }
            if (headerHelper.hasView()) {
                headerHelper.setTitle(this.obj.getBrief().mTitle);
                TLUser user = this.obj.getOwner();
                headerHelper.setUser((user != null) ? user.mBrief.mTitle : null);
            }
            refreshHeader();
            TLObjectVisibility visValue = this.obj.getVisibility();
            View privView = getViewPrivate();
            if (privView != null) {
                // The private marker appears for any visibility other than PUBLIC, but the
                // placeholder switches to its private label only for PRIVATE.
                privView.setVisibility((visValue != TLObjectVisibility.PUBLIC) ? VISIBLE : GONE);
            }
            final ViewSpecial special = getViewSpecial();
            if (special != null) {
                special.setPrivate(visValue == TLObjectVisibility.PRIVATE);
            }
            // Passing null clears the upload data without animating and hides the indicator if it
            // is shown.
            if (newObj) {
                setUploadData(null, false, false);
            }
        }
    }

    /**
     * Views are looked up on each call rather than cached, so lazily inflated children such as the
     * indicator are found once they exist.
     */
    private ImageView getSceneImageView(ImageViewType type) {
        return (ImageView) findViewById((type == ImageViewType.SECOND) ? R.id.scene_item_image2 : R.id.scene_item_image);
    }

    private ViewVideoImageOverlay getViewIconVideo() {
        return (ViewVideoImageOverlay) findViewById(R.id.scene_item_icon_video);
    }

    private View getViewPrivate() {
        return findViewById(R.id.scene_item_private);
    }

    private ViewSpecial getViewSpecial() {
        return (ViewSpecial) findViewById(R.id.scene_item_special);
    }

    private ViewStub getViewUploadIndicatorStub() {
        return (ViewStub) findViewById(R.id.scene_item_upload_indicator_stub);
    }

    final View getViewUploadIndicator() {
        return findViewById(R.id.scene_item_upload_indicator);
    }

    final ImageView getUploadIndicatorBack(ImageViewType type) {
        return (ImageView) findViewById((type == ImageViewType.SECOND) ? R.id.scene_item_upload_indicator_back2 : R.id.scene_item_upload_indicator_back);
    }

    private ImageView getViewUploadIndicatorProgress() {
        return (ImageView) findViewById(R.id.scene_item_upload_indicator_progress);
    }

    public View getViewMenuAnchor() {
        return findViewById(R.id.scene_item_menu_anchor);
    }

    public boolean hasSceneImage() {
        return sceneImage != null;
    }

    public Bitmap getImage() {
        return sceneImage;
    }

    /**
     * Only a change of instance does anything. The palette is released and requested again before
     * EMPTY_BITMAP is turned into null, so the provider gets that sentinel bitmap, and
     * hasSceneImage stays true for it.
     */
    @TargetApi(11)
    public void setSceneImage(Bitmap bitmap, boolean animate) {
        if (this.sceneImage == bitmap) {
            return;
        }
        this.sceneImage = bitmap;
        releasePaletteRequest();
        requestPalette();
        if (bitmap == AppConstants.EMPTY_BITMAP) {
            bitmap = null;
        }
        final boolean useAnimation = (Build.VERSION.SDK_INT >= 11);
        // Ending rather than cancelling a running image animation puts the views at their final
        // values before they are reset below.
        if (useAnimation && imageAnimator != null) {
            Animator an = imageAnimator;
            imageAnimator = null;
            an.end();
        }
        final ViewSpecial viewSpecial = getViewSpecial();
        if (viewSpecial != null) {
            // The placeholder is shown exactly when there is no real bitmap (null or
            // EMPTY_BITMAP).
            viewSpecial.setVisibility((bitmap != null) ? View.GONE : View.VISIBLE);
        }
        if (bitmap != null) {
            final ImageView view = getSceneImageView(activeImageType);
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
            if (useAnimation) {
                view.setAlpha(1.0F);
            }
            // The opposite slot is emptied and hidden with full alpha, so a later cross-fade
            // starts from a known state.
            final ImageView invView = getSceneImageView(ImageViewType.opposite(activeImageType));
            invView.setImageBitmap(null);
            invView.setVisibility(View.GONE);
            if (useAnimation) {
                invView.setAlpha(1.0F);
            }
        } else {
            getSceneImageView(ImageViewType.FIRST).setImageDrawable(null);
            getSceneImageView(ImageViewType.SECOND).setImageDrawable(null);
        }
    }

    /**
     * Works out whether the indicator should be visible: it is shown for any non-null state other
     * than SUCCEEDED, and for SUCCEEDED when it follows no data or a different state; a repeated
     * SUCCEEDED keeps the current visibility. The showIndicator argument only decides whether
     * changes animate. For example, RUNNING followed by SUCCEEDED yields true, and the scheduled
     * handler then takes over.
     */
    public void setUploadData(final SceneUploadInfo data, boolean showIndicator, boolean keepState) {
        final boolean indicatorFlag;
        if (data == null) {
            indicatorFlag = false;
        } else if (data.state == null) {
            indicatorFlag = false;
        } else if (data.state != SceneUploadState.SUCCEEDED) {
            indicatorFlag = true;
        } else if (uploadData == null) {
            indicatorFlag = true;
        } else if (uploadData.state != SceneUploadState.SUCCEEDED) {
            indicatorFlag = true;
        } else {
            indicatorFlag = indicatorShown;
        }
        applyUploadData(data, indicatorFlag, showIndicator, keepState, false);
    }

    /**
     * Stores the data and, when it or the indicator flag changed or updateUI is set, updates the
     * indicator, its state background and the progress animation. With keepState the progress
     * moves smoothly to the new level; without it the progress jumps. The do/while(false) is a
     * block that can be left early with break, while the trailing progress update, velocity reset
     * and listener call still run.
     */
    final void applyUploadData(SceneUploadInfo data, boolean showIndicator, boolean showIndAnim, boolean keepState, boolean updateUI) {
        boolean hasUIChanges = (indicatorShown != showIndicator);
        // A change in indicator visibility counts as a data change even when the upload info is
        // equal.
        boolean dataHasChanged = !CommonUtils.equalsNullSafe(uploadData, data) || hasUIChanges;
        SceneUploadInfo lastData = uploadData;
        long lastTimestamp = uploadTimestamp;
        uploadData = data;
        uploadTimestamp = getTimestamp();
        boolean needsUpdate = true;
        boolean needsReset = true;
        do {
            if (!dataHasChanged && !updateUI) {
                needsUpdate = false;
                break;
            }
            boolean lastIShown = indicatorShown;
            indicatorShown = showIndicator;

            final float lastProgress, newProgress;
            // Progress from the previous data is needed to measure how far progress moved since
            // the last call.
            if (lastData == null) {
                lastProgress = 0;
            } else {
                lastProgress = computeProgressLevel(lastData.hasContent, lastData.mainProgress, lastData.contentProgress);
            }
            boolean newHasContent = false;
            View indView = animateUploadIndicator(lastIShown, showIndAnim);
            // With no indicator view there is nothing to animate, so the progress is set directly.
            if (indView == null) {
                keepState = false;
            }
            if (uploadData == null) {
                newProgress = 0;
            } else {
                newHasContent = uploadData.hasContent;
                newProgress = computeProgressLevel(uploadData.hasContent, uploadData.mainProgress, uploadData.contentProgress);
                if (uploadData.isOnMain) {
                }
            }
            // When the tracker is already at the target there is nothing to animate; this is also
            // how the call from computeScroll, made after the animation ends, clears keepState and
            // lets the real state apply.
            if (keepState && progressTracker.getCurrentPosition() == newProgress) {
                keepState = false;
            }
            final SceneUploadState lastState;
            // When the indicator exists, its background drawable level holds the ordinal of the
            // state it shows, so that level is the visible state even if it differs from the last
            // stored data. The level must therefore always be a valid SceneUploadState ordinal.
            if (indView == null) {
                lastState = (lastData == null) ? null : lastData.state;
            } else {
                final ImageView indBackView = getUploadIndicatorBack(backImageType);
                lastState = SceneUploadState.values()[indBackView.getDrawable().getLevel()];
            }
            SceneUploadState newState;
            if (uploadData == null) {
                newState = null;
            } else {
                newState = uploadData.state;
            }
            // Failed and paused uploads jump to their progress at once instead of animating.
            if (newState == SceneUploadState.FAILED || newState == SceneUploadState.PAUSE) {
                keepState = false;
            }
            // While progress is still animating, SUCCEEDED is shown as RUNNING; once the tracker
            // stops, computeScroll applies the data again and SUCCEEDED appears.
            if (newState == SceneUploadState.SUCCEEDED && keepState) {
                newState = SceneUploadState.RUNNING;
            }
            updateIndicatorState(indView, lastState, newState, showIndAnim);
            if (indView == null) {
                needsUpdate = false;
                break;
            }
            // The progress drawable is installed when the indicator stub is inflated, so it exists
            // whenever indView is non-null.
            ProgressArcDrawable ind = (ProgressArcDrawable) getViewUploadIndicatorProgress().getDrawable();
            ind.setTwoArcs(newHasContent);

            if (!keepState) {
                progressTracker.setCurrentPosition(newProgress);
            } else {
                final boolean lastIsUploading = lastState == SceneUploadState.RUNNING;
                final boolean isUploading = newState == SceneUploadState.RUNNING;
                final long duration;
                final float targetVelocity;
                // Coming from a state other than RUNNING, or when progress did not grow, the
                // tracker gets a near-instant 10 duration and no velocity.
                if (!lastIsUploading) {
                    targetVelocity = 0;
                    duration = 10L;
                } else {
                    // A velocity sample is taken only while still uploading and only when the
                    // previous animation finished less than 1000 ms ago, so samples spanning long
                    // pauses are skipped; needsReset false keeps the collected samples.
                    if (newProgress > lastProgress && progressTracker.getElapsedSinceFinish() < 1000L) {
                        if (isUploading) {
                            progressSpeed.addSample(newProgress - lastProgress, lastTimestamp, uploadTimestamp);
                            needsReset = false;
                        }
                        final float speed = progressSpeed.getVelocity();
                        if (speed <= 0) {
                            targetVelocity = 0;
                            duration = 10L;
                        } else {
                            targetVelocity = speed;
                            long remainingTime = progressTracker.getRemainingTime();
                            float newTicks = (newProgress - lastProgress) / targetVelocity;
                            // Duration is the time left on the current animation plus the time the
                            // new step needs at the measured speed, limited to 10..60000. Example:
                            // a step of 20 at speed 0.01 gives 2000; with 500 remaining the
                            // duration is 2500.
                            duration = Math.min(Math.max(10L, remainingTime + RoundType.CEIL.apply(newTicks)), 60000L);
                        }
                    } else {
                        targetVelocity = 0;
                        duration = 10L;
                    }
                }
                long delay = 0L;
                // While the indicator is still sliding in, the progress animation waits for the
                // move and bounce durations so it starts once the indicator has settled.
                if (indicatorShown && hasIndicatorAnimator()) {
                    final Resources res = getResources();
                    delay += res.getInteger(R.integer.screen_user_scenes_indicator_move_duration);
                    delay += res.getInteger(R.integer.screen_user_scenes_indicator_bounce_duration);
                }
                // A reported change posts an animation-frame invalidate so computeScroll starts
                // stepping the tracker.
                final boolean changed = progressTracker.start(newProgress, targetVelocity, 0, duration, delay);
                if (changed) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }

            // Only a state change reschedules the success timer, so repeated SUCCEEDED updates do
            // not push its deadline back.
            if (newState != lastState) {
                scheduleStateHandler(newState);
            }
        } while (false);
        // Skipped when nothing changed or no indicator exists; otherwise the arc is synced to the
        // tracker's current position.
        if (needsUpdate) {
            updateProgressLevel();
        }
        if (needsReset) {
            progressSpeed.reset();
        }
        if (hasUIChanges && listener != null) {
            listener.onStateChanged();
        }
    }

    public boolean hasUploadIndicator() {
        return indicatorShown;
    }

    /**
     * Animators exist only from API 11, so below that the indicator never counts as animating.
     */
    private boolean hasIndicatorAnimator() {
        return (Build.VERSION.SDK_INT >= 11) && (indicatorAnimator != null);
    }

    /**
     * Ending the animator jumps the indicator to the end of its slide; the field is cleared first
     * so any listener that checks it sees no running animation.
     */
    @TargetApi(11)
    private void cancelIndicatorAnimator() {
        if (Build.VERSION.SDK_INT >= 11) {
            if (indicatorAnimator != null) {
                Animator temp = indicatorAnimator;
                indicatorAnimator = null;
                temp.end();
            }
        }
    }

    /**
     * Slides the indicator in or out when indicatorShown differs from lastIndVisible; with the
     * same value it only returns the current view. Returns null while the indicator has not been
     * inflated yet. Hiding bounces up by bounceSpace, then drops by viewSpace (its padding plus
     * height), out of sight below; showing runs the reverse path.
     */
    @TargetApi(11)
    private View animateUploadIndicator(boolean lastIndVisible, boolean showIndAnim) {
        View indView = getViewUploadIndicator();
        if (lastIndVisible != indicatorShown) {
            cancelIndicatorAnimator();
            final boolean animSupported = Build.VERSION.SDK_INT >= 11;
            final boolean useAnimation = showIndAnim && animSupported;
            final Resources res = getResources();
            final int bounceSpace = res.getDimensionPixelOffset(R.dimen.sceneitem_upload_indicator_pad_bounce_vert);
            final int bounceDuration = res.getInteger(R.integer.screen_user_scenes_indicator_bounce_duration);
            final int viewSpace = res.getDimensionPixelOffset(R.dimen.sceneitem_upload_indicator_pad_vert)
                    + res.getDimensionPixelOffset(R.dimen.sceneitem_upload_indicator_height);
            final int moveDuration = res.getInteger(R.integer.screen_user_scenes_indicator_move_duration);
            if (!indicatorShown) {
                // HIDE indicator
                if (indView == null || indView.getVisibility() == View.GONE) {
                    // nothing to do
                } else {
                    if (useAnimation) {
                        final AnimatorSet animatorHide = new AnimatorSet();
                        final ObjectAnimator moveUp = ObjectAnimator.ofFloat(indView,
                                "TranslationY", new float[]{0F, -bounceSpace});
                        moveUp.setDuration(bounceDuration);
                        moveUp.setInterpolator(new DecelerateInterpolator());
                        final ObjectAnimator moveDown = ObjectAnimator.ofFloat(indView,
                                "TranslationY", new float[]{-bounceSpace, viewSpace});
                        moveDown.setDuration(moveDuration);
                        moveDown.setInterpolator(new AccelerateInterpolator());
                        animatorHide.playSequentially(moveUp, moveDown);
                        animatorHide.addListener(new UploadIndicatorHideListener(this, animatorHide));
                        animatorHide.start();
                        indicatorAnimator = animatorHide;
                    } else {
                        indView.setVisibility(GONE);
                        if (animSupported) {
                            // Leaves the view at the hidden offset, so a later animated show
                            // starts from the same place.
                            indView.setTranslationY(viewSpace);
                        }
                    }
                }
            } else {
                // SHOW indicator
                if (indView == null) {
                    // First show inflates the stub and installs the arc drawable that
                    // applyUploadData and updateProgressLevel cast the progress image to.
                    indView = getViewUploadIndicatorStub().inflate();
                    getViewUploadIndicatorProgress().setImageDrawable(new ProgressArcDrawable(getResources()));
                    if (!useAnimation) {
                        return indView;
                    }
                } else if (!useAnimation) {
                    indView.setVisibility(VISIBLE);
                    if (animSupported) {
                        indView.setTranslationY(0);
                    }
                    return indView;
                }
                final AnimatorSet animatorShow = new AnimatorSet();
                indView.setVisibility(VISIBLE);
                // The view is placed at the hidden offset before it becomes visible, so it does
                // not appear briefly at its resting position.
                indView.setTranslationY(viewSpace);
                final ObjectAnimator moveDown = ObjectAnimator.ofFloat(indView,
                        "TranslationY", new float[]{viewSpace, -bounceSpace});
                moveDown.setDuration(moveDuration);
                moveDown.setInterpolator(new AccelerateInterpolator());
                final ObjectAnimator moveUp = ObjectAnimator.ofFloat(indView,
                        "TranslationY", new float[]{-bounceSpace, 0});
                moveUp.setDuration(bounceDuration);
                moveUp.setInterpolator(new DecelerateInterpolator());
                animatorShow.playSequentially(moveDown, moveUp);
                animatorShow.addListener(new UploadIndicatorHideListener(this, animatorShow));
                animatorShow.start();
                indicatorAnimator = animatorShow;
            }
        }
        return indView;
    }

    @TargetApi(11)
    private void cancelAlphaAnimator() {
        if (Build.VERSION.SDK_INT >= 11) {
            if (alphaAnimator != null) {
                Animator temp = alphaAnimator;
                alphaAnimator = null;
                temp.end();
            }
        }
    }

    /**
     * Shows a new state by setting the background drawable level to the state ordinal. When
     * animation is allowed, a previous state existed and the level actually changes, it
     * cross-fades from the current background slot to the other one. Both scene images get the
     * grayout filter for FAILED and lose it for any other non-null state. A null new state or a
     * missing indicator leaves everything unchanged.
     */
    @TargetApi(11)
    private void updateIndicatorState(View indView, SceneUploadState lastState, SceneUploadState newState, boolean showIndAnim) {
        if (lastState != newState) {
            if (newState != null && indView != null) {
                // change indicator image and animate if possible
                cancelAlphaAnimator();
                final ColorFilter failedCF = (newState == SceneUploadState.FAILED ? getFilterFailed() : null);
                getSceneImageView(ImageViewType.FIRST).setColorFilter((newState == SceneUploadState.FAILED) ? failedCF : null);
                getSceneImageView(ImageViewType.SECOND).setColorFilter((newState == SceneUploadState.FAILED) ? failedCF : null);
                final ImageView indBackView = getUploadIndicatorBack(backImageType);
                boolean useAnimation = showIndAnim && (Build.VERSION.SDK_INT >= 11);
                useAnimation = useAnimation && (lastState != null);
                useAnimation = useAnimation && (indBackView.getDrawable().getLevel() != newState.ordinal());
                if (!useAnimation) {
                    indBackView.getDrawable().setLevel(newState.ordinal());
                } else {
                    final AnimatorSet set = new AnimatorSet();
                    indBackView.setVisibility(View.VISIBLE);
                    final ObjectAnimator anim1 = ObjectAnimator.ofFloat(indBackView,
                            "Alpha", new float[]{indBackView.getAlpha(), 0});
                    // The slot is flipped before the new view is set up, so later reads of the
                    // state level use the view that fades in.
                    backImageType = ImageViewType.opposite(backImageType);
                    final ImageView indBackView2 = getUploadIndicatorBack(backImageType);
                    indBackView2.getDrawable().setLevel(newState.ordinal());
                    indBackView2.setVisibility(View.VISIBLE);
                    final ObjectAnimator anim2 = ObjectAnimator.ofFloat(indBackView2,
                            "Alpha", new float[]{0F, 1F});
                    set.playTogether(anim1, anim2);
                    set.setDuration(getResources().getInteger(R.integer.screen_user_scenes_hide_duration));
                    set.addListener(new ItemImageHideListener(this, set));
                    set.start();
                    alphaAnimator = set;
                }
            }
        }
    }

    /**
     * The handler is created lazily on first need; scheduleStateHandler only clears messages when
     * it already exists.
     */
    private Handler getHandlerStates() {
        if (handlerStates == null) {
            handlerStates = new ViewSceneItemHandler(this);
        }
        return handlerStates;
    }

    private void updateUploadState() {
        scheduleStateHandler((uploadData == null) ? null : uploadData.state);
    }

    /**
     * Message 1 is queued after the configured success duration only when the state is SUCCEEDED
     * and the indicator is shown; any other state removes a pending one, and each reschedule
     * replaces the earlier message.
     */
    private void scheduleStateHandler(SceneUploadState newState) {
        if (newState != SceneUploadState.SUCCEEDED || !indicatorShown) {
            if (handlerStates != null) {
                handlerStates.removeMessages(1);
            }
        } else {
            final Handler handler = getHandlerStates();
            handler.removeMessages(1);
            final int delay = getResources().getInteger(R.integer.screen_user_scenes_indicator_succeeded_duration);
            handler.sendEmptyMessageDelayed(1, delay);
        }
    }

    /**
     * Restarts the success timer on re-attach, since detaching drops all pending messages.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateUploadState();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handlerStates != null) {
            handlerStates.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns the requested layout width, which may be a negative MATCH_PARENT or WRAP_CONTENT
     * constant; the measured width is used only when there are no layout params.
     */
    public int getWidthByLayout() {
        final ViewGroup.LayoutParams lpars = getLayoutParams();
        return (lpars != null) ? lpars.width : getWidth();
    }

    /**
     * Without layout params the new width is ignored; layout is requested only for a real change.
     */
    public void setWidthByLayout(int width) {
        final ViewGroup.LayoutParams lpars = getLayoutParams();
        if (lpars != null && lpars.width != width) {
            lpars.width = width;
            requestLayout();
        }
    }

    public int getHeightByLayout() {
        final ViewGroup.LayoutParams lpars = getLayoutParams();
        return (lpars != null) ? lpars.height : getHeight();
    }

    public void setHeightByLayout(int height) {
        final ViewGroup.LayoutParams lpars = getLayoutParams();
        if (lpars != null && lpars.height != height) {
            lpars.height = height;
            requestLayout();
        }
    }

    /**
     * elapsedRealtime is monotonic, so velocity samples are not skewed by wall-clock changes.
     */
    private static long getTimestamp() {
        return SystemClock.elapsedRealtime();
    }

    // content progress is placed above the main range, i.e. between 100 and 200
    private static float computeProgressLevel(boolean hasContent, float mainProgress, float contentProgress) {
        // Example: main 150 without content gives 100 and main -5 gives 0; with content, main 100
        // and content 30 give 130, while content 0 falls back to the main level.
        float level = Math.min(Math.max(0, mainProgress), 100);
        if (hasContent && contentProgress > 0) {
            level = 100 + Math.min(Math.max(0, contentProgress), 100);
        }
        return level;
    }

    /**
     * Splits the tracker position back into the two arcs: with content, 130 becomes main 100 and
     * content 30; without content, or at 100 or below, the whole value is main progress.
     */
    private void updateProgressLevel() {
        final ImageView progressView = getViewUploadIndicatorProgress();
        if (progressView != null) {
            final ProgressArcDrawable drawable = (ProgressArcDrawable) progressView.getDrawable();
            if (drawable != null) {
                final boolean hasContentForReal = (uploadData != null) && uploadData.hasContent;
                final float mainProgress, contentProgress;
                final float progress = progressTracker.getCurrentPosition();
                if (!hasContentForReal || progress <= 100) {
                    mainProgress = progress;
                    contentProgress = 0;
                } else {
                    mainProgress = 100;
                    contentProgress = progress - 100;
                }
                final int level = ProgressArcDrawable.packLevel(hasContentForReal, mainProgress, contentProgress);
                drawable.setLevelForAnimation(level);
            }
        }
    }

    /**
     * Steps the progress animation on each frame and keeps posting invalidates while the tracker
     * reports progress. When the tracker becomes inactive, the stored data is applied again with
     * updateUI so deferred states such as SUCCEEDED take effect.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean isInvReady = progressTracker.update();
        if (isInvReady) {
            updateProgressLevel();
            if (!progressTracker.isActive()) {
                applyUploadData(uploadData, indicatorShown, true, true, true);
            }
        }
        if (isInvReady) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Records where the last press or drag was, in view-local coordinates, and leaves click
     * handling to the superclass.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                lastPressPos.set(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the same PointF instance that later touches overwrite, so callers must copy it to
     * keep a value.
     */
    public PointF getLastPressPos() {
        return lastPressPos;
    }

    /**
     * The grayout filter is created once and shared by both image slots and every failed state.
     */
    private ColorFilter getFilterFailed() {
        if (failedColorFilter == null) {
            failedColorFilter = TLABitmapUtils.createGrayoutFilter();
        }
        return failedColorFilter;
    }

    /**
     * Without an object the header time is set to 0.
     */
    public void refreshHeader() {
        if (headerHelper.hasView()) {
            long time = (obj != null) ? obj.getTimeCreated() : 0;
            headerHelper.setTime(time, null);
        }
    }

    /**
     * Runs the stored action and drops it, so a new palette request can start for the next bitmap.
     */
    private void releasePaletteRequest() {
        if (paletteRequest != null) {
            paletteRequest.run();
            paletteRequest = null;
        }
    }

    /**
     * An incomplete response or one that is not a Palette gives a null palette to the header.
     */
    final void setPaletteData(final Response response) {
        final Response desc = Response.castTo(android.support.v7.graphics.Palette.class, response);
        final android.support.v7.graphics.Palette palette = Response.isComplete(desc) ? (android.support.v7.graphics.Palette) desc.payload : null;
        headerHelper.applyPalette(palette);
    }

    /**
     * Starts a palette request only when the header view exists, it uses a palette, a provider is
     * set and no request is pending; each break leaves the block early without a request.
     */
    private void requestPalette() {
        do {
            if (headerHelper.hasView()) {
                // header is ready
            } else {
                break;
            }
            if (headerHelper.usesPalette()) {
                // palette is needed
            } else {
                break;
            }
            if (listenerGeneric != null) {
                // generator is accessible
            } else {
                break;
            }
            if (paletteRequest == null) {
                // request is not in progress
            } else {
                break;
            }
            final LoadResult result = listenerGeneric.generatePalette(sceneImage, new PaletteLoadCallback(this));
            paletteRequest = result.request;
            // A null request means the provider answered at once, so its response is applied here.
            if (paletteRequest == null) {
                setPaletteData(result.response);
            }
        } while (false);
    }

    /**
     * Shares the header width between title and user name so the time text on the right keeps its
     * full width.
     */
    public static class HeaderComplexLayout extends RelativeLayout {

        public HeaderComplexLayout(Context context) {
            super(context);
        }

        public HeaderComplexLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HeaderComplexLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Title and user widths start as WRAP_CONTENT (-2) and are fixed only when the texts do
         * not fit. Example: width 400, right padding 10, time 60, time margin 8, left padding 10,
         * avatar 40, title margin 8 leave 264 for the middle. A title of 200 plus margin 6 plus
         * user 100 exceeds that, so the title gets 264-100-6 = 158. A user of 300 would be capped
         * at min(132, three line heights), for example 60, and the title gets 198.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final RelativeLayout.LayoutParams titleLpars, userLpars;
            final TextView titleView, userView;
            int newTitleWidth = -2, newUserWidth = -2;

            // In the layout editor the header children are not looked up and their widths are left
            // alone.
            if (!isInEditMode()) {
                int temp;
                titleView = (TextView) findViewById(R.id.scene_item_title);
                titleLpars = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
                userView = (TextView) findViewById(R.id.scene_item_user);
                userLpars = (RelativeLayout.LayoutParams) userView.getLayoutParams();
                final int pWidthTotal = MeasureSpec.getSize(widthMeasureSpec);
                if (pWidthTotal <= 0) {
                    TLALogger.debug("ViewSceneItem::HeaderComplexLayout::onMeasure: [" + Integer.toHexString(hashCode()) + "] invalid width");
                } else {
                    final TextView timeView = (TextView) findViewById(R.id.scene_item_time);
                    final RelativeLayout.LayoutParams timeLpars = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
                    final Resources res = getResources();
                    final int pPadRight = getPaddingRight();
                    final int pIconWidth = res.getDimensionPixelSize(R.dimen.sceneitem_complex_avatar_size);
                    final int pPadLeft = getPaddingLeft();

                    CharSequence text;

                    // time in right corner
                    text = timeView.getText();
                    int timeWNormal = RoundType.CEIL.apply(timeView.getPaint().measureText(text, 0, text.length()));

                    temp = pPadLeft + pIconWidth + titleLpars.leftMargin;
                    final int middleWMax = pWidthTotal - pPadRight - timeWNormal - timeLpars.leftMargin - temp;
                    // With no room left for the middle texts both stay WRAP_CONTENT.
                    if (middleWMax <= 0) {
                        TLALogger.debug("ViewSceneItem::HeaderComplexLayout::onMeasure: [" + Integer.toHexString(hashCode()) + "] middleWMax=" + middleWMax + " - no chance");
                    } else {
                        text = titleView.getText();
                        int titleWNormal = RoundType.CEIL.apply(titleView.getPaint().measureText(text, 0, text.length()));
                        text = userView.getText();
                        int userWNormal = RoundType.CEIL.apply(userView.getPaint().measureText(text, 0, text.length()));
                        if (titleWNormal + titleLpars.rightMargin + userWNormal > middleWMax) {
                            if (userWNormal >= middleWMax) {
                                TLALogger.debug("ViewSceneItem::HeaderComplexLayout::onMeasure: [" + Integer.toHexString(hashCode()) + "] userWNormal=" + userWNormal + " >= " + middleWMax + "=middleWMax - user too wide");
                                userWNormal = Math.min(middleWMax / 2, userView.getLineHeight() * 3);
                                newUserWidth = userWNormal;
                            }
                            newTitleWidth = middleWMax - userWNormal - titleLpars.rightMargin;
                        }
                    }
                }
            } else {
                titleView = null;
                userView = null;
                titleLpars = null;
                userLpars = null;
            }
            // Widths are written only when they differ, so a stable header does not keep
            // requesting layout from inside measure.
            if (titleLpars != null && titleLpars.width != newTitleWidth) {
                titleLpars.width = newTitleWidth;
                if (titleView != null) {
                    titleView.requestLayout();
                }
            }
            if (userLpars != null && userLpars.width != newUserWidth) {
                userLpars.width = newUserWidth;
                if (userView != null) {
                    userView.requestLayout();
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Placeholder shown instead of the scene image; for private objects it shows a label scaled to
     * the view size instead of the missing-image text.
     */
    public static class ViewSpecial extends FrameLayout {

        public ViewSpecial(Context context) {
            super(context);
            initAttributes(context, null, 0);
        }

        public ViewSpecial(Context context, AttributeSet attrs) {
            super(context, attrs);
            initAttributes(context, attrs, 0);
        }

        public ViewSpecial(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initAttributes(context, attrs, defStyle);
        }

        /**
         * Last value given to setPrivate; it decides which of the label and the missing-image view
         * is visible.
         */
        private boolean privateState;
        /**
         * Target size for the label, half the smaller side clamped to the configured range.
         */
        float contentSize;

        private final Runnable updateRunnable = new SpecialTextLayoutRunnable(this);
        /**
         * Keeps more than one layout runnable from being posted while one is pending.
         */
        boolean layoutScheduled;

        private float minContentSize, maxContentSize;
        private float labelBaseSize;
        /**
         * Text sizes read from the label views before any scaling, so every resize scales from the
         * originals instead of compounding.
         */
        private float labelTextSize, iconTextSize;

        public void setPrivate(boolean value) {
            if (privateState != value) {
                privateState = value;
                updateLabelVisibility();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            // Example: a 300 by 200 view gives 100, then clamped between the minimum and maximum
            // content sizes.
            contentSize = Math.max(minContentSize, Math.min(0.5F * Math.min(w, h), maxContentSize));
            if (!layoutScheduled) {
                ViewCompat.postOnAnimation(this, updateRunnable);
                layoutScheduled = true;
            }
        }

        /**
         * Visibility changes re-run the label update, because that update does nothing while the
         * view is GONE.
         */
        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            updateLabelVisibility();
        }

        /**
         * The minimum content size is at least 1 and the maximum at least the minimum, so the
         * clamp in onSizeChanged is always well ordered.
         */
        private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
            final Resources res = getResources();
            minContentSize = Math.max(1, res.getDimension(R.dimen.sceneitem_special_content_size_min));
            maxContentSize = Math.max(minContentSize, res.getDimension(R.dimen.sceneitem_special_content_size_max));
        }

        /**
         * Scales the icon and text of the private label together so their combined box reaches
         * contentSize. The base size is measured once as the larger of their combined width and
         * taller height, at least 1. The scale never drops below 1, so labels only grow: a base of
         * 50 and a content size of 100 turn a 14 px icon into 28 px.
         */
        final void resizeLabels() {
            if (contentSize <= 0) {
                return;
            } else if (getViewPrivateLabel() == null) {
                return;
            }
            TextView labelIcon = getViewPrivateLabelIcon();
            TextView labelText = getViewPrivateLabelText();
            if (labelBaseSize <= 0) {
                // resolve base size
                final TextPaint paint = new TextPaint();
                paint.setTypeface(labelIcon.getTypeface());
                iconTextSize = labelIcon.getTextSize();
                paint.setTextSize(iconTextSize);
                String s = labelIcon.getText().toString();
                final Rect iconBox = new Rect();
                paint.getTextBounds(s, 0, s.length(), iconBox);
                float iconWidth = 0 + iconBox.right;
                float iconHeight = Math.max(0, iconBox.bottom);
                paint.setTypeface(labelText.getTypeface());
                labelTextSize = labelText.getTextSize();
                paint.setTextSize(labelTextSize);
                s = labelText.getText().toString();
                Rect textBox = new Rect();
                paint.getTextBounds(s, 0, s.length(), textBox);
                labelBaseSize = Math.max(1, Math.max(iconWidth + textBox.right, Math.max(iconHeight, textBox.bottom)));
            }
            final float labelScale = Math.max(1, contentSize / labelBaseSize);
            labelIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelScale * iconTextSize);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelScale * labelTextSize);
        }

        /**
         * The label is inflated from its stub only when first needed as private, then sized at
         * once. The missing-image text is shown when the object is not private or when no label
         * could be inflated.
         */
        private void updateLabelVisibility() {
            if (getVisibility() == GONE) {
                // no change
            } else {
                final View missingView = getViewMissing();
                View labelView = getViewPrivateLabel();
                if (privateState && labelView == null) {
                    final ViewStub labelStub = getViewPrivateLabelStub();
                    if (labelStub != null) {
                        labelView = TLAApplication.applyAppFontsToView(labelStub.inflate());
                        resizeLabels();
                    }
                }
                if (labelView != null) {
                    labelView.setVisibility(privateState ? VISIBLE : GONE);
                }
                if (missingView != null) {
                    missingView.setVisibility((!privateState || labelView == null) ? VISIBLE : GONE);
                }
            }
        }

        private ViewStub getViewPrivateLabelStub() {
            return (ViewStub) findViewById(R.id.scene_item_privatelabel_stub);
        }

        private View getViewPrivateLabel() {
            return findViewById(R.id.scene_item_privatelabel);
        }

        private TextView getViewPrivateLabelIcon() {
            return (TextView) findViewById(R.id.scene_item_privatelabel_icon);
        }

        private TextView getViewPrivateLabelText() {
            return (TextView) findViewById(R.id.scene_item_privatelabel_text);
        }

        final TextView getViewMissing() {
            return (TextView) findViewById(R.id.scene_item_missing);
        }
    }
}
