/*
 * Draws a nubbin image inside a view element and switches it between a hidden and an extended
 * state, with or without animation. setImage and setExtended both go through updateImage. That
 * method resolves the image through the host's PointResolver, then either snaps the inner render
 * state to its final look or builds an AnimatorSet that drives the render state's scale and alpha
 * setters by property name. The render state holds the current and previous image and requests
 * redraws through the element's notifyChanged. After a name change that involves an image with a
 * point, the host is told so it can re-measure through getNaturalSize.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.raldator.android.AnimatorMethod;
import com.raldator.android.R;

/**
 * Scale animations operate around the element's center.
 */
public class NubbinElement extends ViewElement {
    /**
     * The animation effects are not supported for API version earlier than Honeycomb.
     * Therefore, on older devices, switches are instantaneous.
     */
    protected static final boolean animationsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Holds everything that is drawn. Animators target it by property name, so its setter names
     * must match the strings used in updateImage.
     */
    final NubbinRenderState renderState = new NubbinRenderState();

    /**
     * The requested state; what is drawn can differ from it while an animation runs.
     */
    private boolean extended;

    /**
     * Name and key together identify the image; a change in either one counts as a name change in
     * updateImage.
     */
    private String imageName;
    private String imageKey;

    private boolean transparent;

    /**
     * The same object as the element's host, kept with the narrower type for image lookup and
     * change callbacks.
     */
    public final NubbinHost nubbinHost;

    /** Handle to the current animation. */
    Animator currentAnimator;

    public NubbinElement(NubbinHost host) {
        super(host);
        nubbinHost = host;
        // nubbinHost is assigned before this call because updateImage reads it. forceUpdate makes
        // the initial null, not-extended state apply even though nothing differs, so the render
        // state starts hidden at scale 0.01.
        updateImage(null, null, false, false, true);
    }

    @Override
    protected void drawElement(Canvas canvas, float left, float top, float opacity) {
        renderState.draw(canvas, left, top, opacity);
    }

    @Override
    protected void onElementSizeChanged() {
        // The image area is the element size divided by 1.2. For example, a 120x60 element gives
        // 100x50, so even the 1.1 peak scale (110x55) stays inside the element.
        renderState.setSize(width / 1.2f, height / 1.2f);
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * Keeps the current extended flag. Returns whether the name, key or flag differ from the
     * stored values.
     */
    public boolean setImage(String name, String key, boolean animated) {
        return updateImage(name, key, extended, animated, false);
    }

    /**
     * When only the flag changes, no new lookup happens, because updateImage reuses the image
     * already in the render state.
     */
    public boolean setExtended(boolean extended, boolean animated) {
        return updateImage(imageName, imageKey, extended, animated, false);
    }

    public boolean isTransparent() {
        return transparent;
    }

    /**
     * Passed to the render state as an offset for the images' buffers; drawing itself stays
     * centered.
     */
    public void setPivot(float x, float y) {
        renderState.setOffset(x, y);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void cancelAnimation() {
        // end() jumps the set to its final values and fires its end listeners, so a cancelled
        // transition still finishes in its target state.
        if (animationsSupported && currentAnimator != null) {
            currentAnimator.end();
            currentAnimator = null;
        }
    }

    /**
     * Always false before Honeycomb, where no animator is ever created.
     */
    public boolean isAnimating() {
        return animationsSupported && currentAnimator != null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean addAnimationEndListener(ViewElementListener listener) {
        // Returns false when nothing is running; in that case the listener is never called.
        if (listener != null && animationsSupported && currentAnimator != null) {
            currentAnimator.addListener(new NubbinAnimEndListener(this, listener));
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean updateImage(String name, String key, boolean extended, boolean animate, boolean forceUpdate) {
        // TextUtils.equals treats two nulls as equal, so clearing a name that is already empty
        // counts as no change.
        boolean nameChanged = !TextUtils.equals(imageName, name) || !TextUtils.equals(imageKey, key);
        boolean extendedChanged = this.extended != extended;
        boolean changed = nameChanged || extendedChanged;

        // Without forceUpdate, an unchanged request returns false and leaves any running animation
        // alone.
        if (!changed && !forceUpdate) {
            return changed;
        }

        // A running transition is ended first, so its final values are in place before the new
        // state is computed.
        cancelAnimation();

        // Counts as shown only when an image is present with alpha above 0, not merely when the
        // flag was set.
        boolean oldExtended = this.extended && renderState.hasCurrentImage();

        this.imageName = name;
        this.imageKey = key;
        this.extended = extended;
        // transparent is true only for the exact image name "transparent".
        this.transparent = "transparent".equals(imageName);

        // If only the extended flag changed, the image already in the render state is reused
        // without a new lookup.
        PointResolver.ResolveResult resolveResult = nameChanged ? null : renderState.getImage();
        if (resolveResult == null) {
            PointResolver pointResolver = nubbinHost.getImageSource();
            if (pointResolver != null) {
                resolveResult = pointResolver.resolve(imageName, imageKey);
            }
            if (resolveResult == null) {
                // Only the local flag is cleared, not the field. The animation below is therefore
                // chosen as if hiding, while the stored extended flag keeps the requested value.
                extended = false;
            }
        }

        // The host is told about the change only if the image changed and the new or the current image has a point.
        boolean needsResize = nameChanged;
        if (needsResize) {
            // getImage still returns the old image here, so the host is notified when either the
            // old or the new image has a point. For example, switching between two images that
            // have no point skips the callback.
            boolean willResolve = (resolveResult != null && resolveResult.hasPoint()) || renderState.getImage() != null && renderState.getImage().hasPoint();
            if (!willResolve) {
                needsResize = false;
            }
        }

        boolean updateRenderState = true;

        // Animates on a switch between hidden and extended, or on a name change while staying
        // extended with no resize. For example, extended to extended with a new name, where
        // neither image has a point, gives a cross-fade.
        if (animationsSupported && animate && (oldExtended != extended || extended && nameChanged && !needsResize)) {
            updateRenderState = false;

            final Resources res = getHostResources();
            AnimatorSet set = new AnimatorSet();

            Animator fadeOut = null;
            // The cross-fade also needs the old image to be visible. Otherwise the new image
            // simply replaces it, and only the scale animation, if any, is shown.
            if (oldExtended && extended && nameChanged && !needsResize) {
                // Make sure the new image is displayed.
                renderState.setImage(resolveResult, true);
                renderState.setVisible(true);
                renderState.setAlphaCurrent(0);
                renderState.setAlphaPrevious(1);
                renderState.setScale(1);

                // Both holders run together in one animator: the previous image fades from 1 to 0
                // while the current one fades from 0 to 1.
                PropertyValuesHolder lbAlpha = PropertyValuesHolder.ofFloat("AlphaPrevious", 1, 0);
                PropertyValuesHolder ubAlpha = PropertyValuesHolder.ofFloat("AlphaCurrent", 0, 1);

                fadeOut = ObjectAnimator.ofPropertyValuesHolder(renderState, lbAlpha, ubAlpha);
                fadeOut.setDuration(res.getInteger(R.integer.animation_view_fade_in_fade_out));
                set.play(fadeOut);
            } else {
                renderState.setImage(resolveResult, false);
            }

            if (oldExtended != extended) {
                renderState.setVisible(true);

                if (extended) {
                    // In
                    PropertyValuesHolder scaleIn1 = PropertyValuesHolder.ofFloat("Scale", 0.01f, 1.1f);
                    // First step grows from 0.01 to an overshoot of 1.1 while alpha rises to 0.7;
                    // the second step settles to scale 1 and full alpha.
                    PropertyValuesHolder alphaIn1 = PropertyValuesHolder.ofFloat("AlphaCurrent", 0, 0.7f);
                    Animator animateIn1 = ObjectAnimator.ofPropertyValuesHolder(renderState, scaleIn1, alphaIn1);
                    animateIn1.setDuration(res.getInteger(R.integer.animation_nubbin_hidden_to_extended));
                    animateIn1.setInterpolator(new AccelerateInterpolator());

                    PropertyValuesHolder scaleIn2 = PropertyValuesHolder.ofFloat("Scale", 1.1f, 1f);
                    PropertyValuesHolder alphaIn2 = PropertyValuesHolder.ofFloat("AlphaCurrent", 0.7f, 1f);
                    Animator animateIn2 = ObjectAnimator.ofPropertyValuesHolder(renderState, scaleIn2, alphaIn2);
                    animateIn2.setDuration(res.getInteger(R.integer.animation_nubbin_extended_to_normal));
                    animateIn2.setInterpolator(new DecelerateInterpolator());

                    // Runs the two steps back to back; the timings come from integer resources.
                    set.playSequentially(animateIn1, animateIn2);

                    if (fadeOut != null) {
                        set.playSequentially(fadeOut, animateIn1);
                    }
                } else {
                    // Out
                    PropertyValuesHolder scaleOut1 = PropertyValuesHolder.ofFloat("Scale", 1f, 1.1f);
                    // Mirror of the entry: the image swells to 1.1 while alpha drops to 0.3, then
                    // shrinks to 0.01 as alpha reaches 0.
                    PropertyValuesHolder alphaOut1 = PropertyValuesHolder.ofFloat("AlphaCurrent", 1f, 0.3f);
                    Animator animateOut1 = ObjectAnimator.ofPropertyValuesHolder(renderState, scaleOut1, alphaOut1);
                    animateOut1.setDuration(res.getInteger(R.integer.animation_nubbin_normal_to_extended));
                    animateOut1.setInterpolator(new DecelerateInterpolator());

                    PropertyValuesHolder scaleOut2 = PropertyValuesHolder.ofFloat("Scale", 1.1f, 0.01f);
                    PropertyValuesHolder alphaOut2 = PropertyValuesHolder.ofFloat("AlphaCurrent", 0.3f, 0f);
                    Animator animateOut2 = ObjectAnimator.ofPropertyValuesHolder(renderState, scaleOut2, alphaOut2);
                    animateOut2.setDuration(res.getInteger(R.integer.animation_nubbin_extended_to_hidden));
                    animateOut2.setInterpolator(new AccelerateInterpolator());

                    set.playSequentially(animateOut1, animateOut2);
                    if (fadeOut != null) {
                        set.playSequentially(fadeOut, animateOut1);
                    }
                }
            }

            // The listener receives the set and whether the nubbin ends hidden, taken from the
            // local flag.
            set.addListener(new FadeEndListener2(this, set, !extended));

            set.start();
            // Stored so cancelAnimation, isAnimating and addAnimationEndListener can reach the
            // running set.
            currentAnimator = set;
        }

        // Non-animated path, also used before Honeycomb. It jumps straight to the final look and
        // drops any previous image; the hidden state uses scale 0.01, not 0.
        if (updateRenderState) {
            renderState.setImage(resolveResult, false);
            renderState.clearPrevious();
            renderState.setVisible(this.extended);
            renderState.setAlphaCurrent(1);
            renderState.setScale(this.extended ? 1 : 0.01f);
        }

        // Host is told of a new image size on both paths; an animation already holds the new image.
        if (needsResize && nubbinHost != null) {
            nubbinHost.onNubbinChanged(this);
        }

        return changed;
    }

    public PointF getNaturalSize() {
        PointResolver.ResolveResult resolveResult = renderState.getImage();
        // Null when no image is set; otherwise the point of the current render image.
        return resolveResult != null ? resolveResult.point : null;
    }

    /**
     * Inner class, so draw can read the element's width and height for centering.
     */
    class NubbinRenderState {
        public PointResolver.ResolveResult image;
        /**
         * previousImage is set only by setImage with fadeIn, and is cleared by clearPrevious.
         */
        public PointResolver.ResolveResult previousImage;

        public PointF size = new PointF(0, 0);
        public boolean visible = true;
        /**
         * Multiplies the image area in draw; 1 draws the image at its full size.
         */
        public float scale = 1;

        private final RectF bounds = new RectF();
        private final PointF offset = new PointF(0, 0);

        @SuppressWarnings("UnusedDeclaration")
        @AnimatorMethod
        public void setAlphaCurrent(float value) {
            // Redraws only when the target reports a change; with no current image the value is
            // dropped.
            if (image != null && image.target.setAlpha(value)) {
                notifyChanged();
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @AnimatorMethod
        public void setAlphaPrevious(float value) {
            if (previousImage != null && previousImage.target.setAlpha(value)) {
                notifyChanged();
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @AnimatorMethod
        public void setScale(float value) {
            // Negative values are clamped to 0, and an unchanged value causes no redraw.
            value = Math.max(0, value);
            if (scale != value) {
                scale = value;
                notifyChanged();
            }
        }

        public void setSize(float w, float h) {
            boolean invalid = false;
            // Clamps each side to 0 and issues a single redraw if either side changed.
            w = Math.max(0, w);
            if (size.x != w) {
                size.x = w;
                invalid = true;
            }

            h = Math.max(0, h);
            if (size.y != h) {
                size.y = h;
                invalid = true;
            }

            if (invalid) {
                notifyChanged();
            }
        }

        public void setVisible(boolean value) {
            if (visible != value) {
                visible = value;
                notifyChanged();
            }
        }

        public void setOffset(float x, float y) {
            // Both existing targets get the new offset right away; images set later receive it in
            // setImage.
            offset.set(x, y);
            if (image != null) {
                image.target.ensureBuffer(offset.x, offset.y);
            }
            if (previousImage != null) {
                previousImage.target.ensureBuffer(offset.x, offset.y);
            }
        }

        public void clearPrevious() {
            // Redraws only if the dropped previous image was still visible.
            boolean changed = hasPreviousImage();
            previousImage = null;
            if (changed) {
                notifyChanged();
            }
        }

        public boolean hasCurrentImage() {
            // An image faded to alpha 0 counts as absent.
            return image != null && image.target.getAlpha() > 0;
        }

        public boolean hasPreviousImage() {
            return previousImage != null && previousImage.target.getAlpha() > 0;
        }

        public PointResolver.ResolveResult getImage() {
            return image;
        }

        public void setImage(PointResolver.ResolveResult value, boolean fadeIn) {
            boolean changed = false;
            // With fadeIn, the current image first moves to previous. For example, image A,
            // previous null and value B give previous A and image B. Without fadeIn, previous is
            // left as it was.
            if (fadeIn) {
                if (previousImage != image) {
                    previousImage = image;
                    image = null;
                    changed = true;
                }
            }

            if (image != value) {
                image = value;

                if (image != null) {
                    // A new current image gets its buffer for the stored offset before it is
                    // drawn.
                    image.target.ensureBuffer(offset.x, offset.y);
                }

                changed = true;
            }

            if (changed) {
                notifyChanged();
            }
        }

        /**
         * Draws the current and the previous image centered in the element, so that the previous one can be faded out.
         */
        public void draw(Canvas canvas, float baseLeft, float baseTop, float alpha) {
            // Nothing is drawn when the state is hidden, fully transparent, or when both images
            // are absent or at alpha 0.
            if (visible && alpha > 0 && (hasCurrentImage() || hasPreviousImage())) {
                float w = size.x * scale;
                float h = size.y * scale;
                // Only the width is checked. For example, a size of 80 at the hidden scale 0.01
                // gives 0.8, so nothing is drawn.
                if (w < 1) {
                    return;
                }

                // Centers the scaled image in the element. For example, element width 120 with an
                // image size of 100 at scale 1.1 gives w 110 and a left edge of 5 plus baseLeft.
                bounds.left = (width - w) / 2 + baseLeft;
                bounds.top = (height - h) / 2 + baseTop;
                bounds.right = bounds.left + w;
                bounds.bottom = bounds.top + h;

                if (image != null) {
                    image.target.draw(canvas, bounds, alpha);
                }
                if (previousImage != null) {
                    // The previous image is drawn after the current one, so it sits on top while
                    // it fades out.
                    previousImage.target.draw(canvas, bounds, alpha);
                }
            }
        }
    }

    /**
     * Host contract for nubbins. getImageSource may return null, and updateImage calls
     * onNubbinChanged only after a name change that involves an image with a point.
     */
    public interface NubbinHost extends ViewElementHost {
        /**
         * @return The resolver for nubbin images, or null.
         */
        PointResolver getImageSource();

        void onNubbinChanged(NubbinElement nubbin);
    }
}
