/*
 * Touch events go to a scale detector and a gesture detector, and ACTION_UP or ACTION_CANCEL ends
 * the touch. Ending a touch either animates an out-of-range scale back with ZoomAnimator or
 * springs an out-of-bounds position back with the OverScroller. computeScroll copies the
 * scroller's position into the shared Viewport each frame, and onDraw translates and scales the
 * canvas by that Viewport. updateViewport runs when the image, the size or a saved state arrives;
 * it derives the scale range and then applies the saved state or a fit, but only once both sizes
 * are known.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.raldator.android.math.RoundType;

/**
 * Shows one image, which the user can pan, fling and pinch-zoom. The scale is kept in units of
 * 10000 = one image pixel per screen pixel; positions are in pixels of the scaled image.
 */
public class ViewImageViewer extends View {

    /**
     * Which gesture the current touch is doing; beginTouch resets it to null.
     */
    public enum TouchAction {
        SCROLLING,
        ZOOMING
    }

    final class TouchData {
        public TouchAction action;
        public boolean inProgress;

        /** A finger went down: stops any movement, and the gesture starts over. */
        public void beginTouch(MotionEvent e) {
            // Stopping the fling and the zoom animation lets the finger take over from any
            // movement still running; cancelling the animation this way does not spring back.
            scroller.forceFinished(true);
            zoomAnimator.cancel();
            inProgress = true;
            action = null;
        }

        @Override
        public String toString() {
            return "{act:" + action + ", in:" + inProgress + "}";
        }
    }

    final class Viewport {
        public int width;
        public int height;
        public int imageWidth;
        public int imageHeight;
        /**
         * All three stay at 1:1 until updateViewport derives the range from the view and image
         * sizes.
         */
        public int scale = 10000;
        public int minScale = 10000;
        public int maxScale = 10000;
        public int contentWidth;
        public int contentHeight;
        public float positionX;
        public float positionY;
        // range of the position; left == right (or top == bottom) centres smaller content
        public final Rect bounds = new Rect();
        // how far the position may go past the bounds while dragging
        public final Rect overscrollBounds = new Rect();

        /**
         * Until both sizes are known, updateViewport and onDraw do nothing.
         */
        public boolean isValid() {
            return width > 0 && height > 0 && imageWidth > 0 && imageHeight > 0;
        }

        public boolean canScrollHorizontally() {
            return contentWidth > width;
        }

        public boolean canScrollVertically() {
            return contentHeight > height;
        }

        public boolean canZoom() {
            return maxScale > minScale;
        }

        public boolean isAnimating() {
            return zoomAnimator.isRunning();
        }

        public boolean isInBounds() {
            return positionX >= bounds.left && positionX <= bounds.right
                && positionY >= bounds.top && positionY <= bounds.bottom;
        }

        /**
         * Returns whether the position changed; it does no clamping of its own.
         */
        public boolean moveTo(float x, float y) {
            if (x == positionX && y == positionY) {
                return false;
            }

            positionX = x;
            positionY = y;
            return true;
        }

        /** Takes the scaled content size and the position ranges again. */
        void update() {
            // Example: a 4000x3000 image at scale 2700 gives content of 1080x810.
            contentWidth = RoundType.ROUND.apply(scaleFloat(imageWidth, 10000, scale));
            contentHeight = RoundType.ROUND.apply(scaleFloat(imageHeight, 10000, scale));

            // Content wider than the view lets the position run from 0 to the overhang; otherwise
            // left == right at a negative value that centres the content.
            if (canScrollHorizontally()) {
                bounds.left = 0;
                bounds.right = contentWidth - width;
            } else {
                bounds.left = bounds.right = (contentWidth - width) / 2;
            }

            if (canScrollVertically()) {
                bounds.top = 0;
                bounds.bottom = contentHeight - height;
            } else {
                // Example: content 810 high in a 1920 view gives top == bottom == (810 - 1920) / 2
                // = -555.
                bounds.top = bounds.bottom = (contentHeight - height) / 2;
            }

            // A fifth of the view may be dragged past each scrollable edge; an axis that cannot
            // scroll gets no overscroll.
            int overX = canScrollHorizontally() ? width / 5 : 0;
            int overY = canScrollVertically() ? height / 5 : 0;
            overscrollBounds.set(bounds.left - overX, bounds.top - overY, bounds.right + overX, bounds.bottom + overY);
        }

        @Override
        public String toString() {
            return "{" + width + "x" + height + ", im:" + imageWidth + "x" + imageHeight + ", sc:" + scale
                + " [" + minScale + ".." + maxScale + "], pos:" + positionX + "," + positionY + ", b:" + bounds + "}";
        }
    }

    /** Brings the scale back into its range after a pinch went past it, around the anchor. */
    final class ZoomAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        // the zoom focus in view coordinates
        public final PointF anchor = new PointF();
        private ValueAnimator animator;

        public void start(int toScale) {
            // Cancelling first keeps two animations from fighting over the scale.
            cancel();
            animator = ValueAnimator.ofInt(viewport.scale, toScale);
            animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            animator.addUpdateListener(this);
            animator.addListener(this);
            animator.start();
        }

        public boolean isRunning() {
            return animator != null && animator.isRunning();
        }

        public void cancel() {
            if (animator != null) {
                // The field is cleared before cancel because ValueAnimator.cancel calls
                // onAnimationEnd, which springs back only for the current animator.
                ValueAnimator a = animator;
                animator = null;
                a.cancel();
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The anchor is converted to image pixels at the old scale. Example: anchor.x 100,
            // positionX 400 and scale 20000 give 250; at 40000 the position becomes 1000 - 100 =
            // 900.
            float anchorX = scaleFloat(anchor.x + viewport.positionX, viewport.scale, 10000);
            float anchorY = scaleFloat(anchor.y + viewport.positionY, viewport.scale, 10000);

            // The position moves only if the clamped scale changed, keeping the same image point
            // under the anchor.
            if (applyScale((Integer) animation.getAnimatedValue())) {
                viewport.moveTo(scaleFloat(anchorX, 10000, viewport.scale) - anchor.x,
                                scaleFloat(anchorY, 10000, viewport.scale) - anchor.y);
                ViewCompat.postInvalidateOnAnimation(ViewImageViewer.this);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A finished current animation springs back, because the new scale may leave the
            // position outside the new bounds.
            if (animation == animator) {
                animator = null;
                springBack();
            }
        }
    }

    public static class ViewState implements Parcelable {
        public static final Parcelable.Creator CREATOR = new ViewImageViewerStateCreator();

        final float positionX;
        final float positionY;
        final int scale;

        /**
         * Only position and scale are kept; the range and bounds are derived again when the state
         * is applied.
         */
        ViewState(Viewport viewport) {
            positionX = viewport.positionX;
            positionY = viewport.positionY;
            scale = viewport.scale;
        }

        ViewState(Parcel in) {
            positionX = in.readFloat();
            positionY = in.readFloat();
            scale = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in the same order as the Parcel constructor reads them.
            dest.writeFloat(positionX);
            dest.writeFloat(positionY);
            dest.writeInt(scale);
        }
    }

    final TouchData touchData = new TouchData();
    final Viewport viewport = new Viewport();
    final ZoomAnimator zoomAnimator = new ZoomAnimator();
    final Rect viewRect = new Rect();
    OverScroller scroller;
    ViewSceneComposer.EdgeGlow edgeEffects;

    private Bitmap imageMain;
    /**
     * Bitmap filtering smooths the image when the canvas scales it.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    // state to apply once both the image and the size are known
    private ViewState pendingState;
    /**
     * Stays true until a fit is applied for the current image; setImageMain sets it again.
     */
    private boolean fitPending = true;

    public ViewImageViewer(Context context) {
        super(context);
        init(context);
    }

    public ViewImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewImageViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new OverScroller(context);
        edgeEffects = new ViewSceneComposer.EdgeGlow(context);
        gestureDetector = new GestureDetector(context, new ViewImageViewerGestureListener(this));
        scaleDetector = new ScaleGestureDetector(context, new ViewImageViewerScaleListener(this));
    }

    /** @return value given in units of fromScale, in units of toScale */
    static float scaleFloat(float value, int fromScale, int toScale) {
        // Example: scaleFloat(250, 10000, 40000) = 1000.
        return value * toScale / fromScale;
    }

    public Bitmap getImageMain() {
        return imageMain;
    }

    /** Shows the image fitted into the view, unless a saved state is waiting. */
    public void setImageMain(Bitmap image) {
        imageMain = image;
        // With a null image the viewport stays invalid, so nothing is drawn.
        viewport.imageWidth = image != null ? image.getWidth() : 0;
        viewport.imageHeight = image != null ? image.getHeight() : 0;
        fitPending = true;
        updateViewport();
        invalidate();
    }

    public Parcelable saveViewState() {
        // Before the sizes are known, the state still waiting is returned, possibly null, so
        // saving before layout loses nothing.
        return viewport.isValid() ? new ViewState(viewport) : pendingState;
    }

    public void restoreViewState(Parcelable state) {
        if (state instanceof ViewState) {
            // This state is applied now if the sizes are known, otherwise on a later
            // updateViewport call, and it wins over a pending fit.
            pendingState = (ViewState) state;
            updateViewport();
            invalidate();
        }
    }

    public boolean isZoomedIn() {
        return viewport.isValid() && viewport.scale > viewport.minScale;
    }

    /**
     * Sets the scale, limited to half the smallest and twice the largest, which a pinch may reach
     * until it ends.
     *
     * @return whether the scale changed
     */
    boolean applyScale(int scale) {
        // Example: with the range 2700..20000 a pinch may reach 1350..40000, and endTouch then
        // animates it back into the range.
        scale = Math.max(viewport.minScale / 2, Math.min(scale, viewport.maxScale * 2));

        if (scale == viewport.scale) {
            return false;
        }

        viewport.scale = scale;
        viewport.update();
        return true;
    }

    void fling(int velocityX, int velocityY) {
        // The overscroll distances are the gaps between bounds and overscrollBounds. On an axis
        // that cannot scroll, min equals max and the gap is 0, so the fling stays put on that
        // axis.
        scroller.fling(RoundType.ROUND.apply(viewport.positionX), RoundType.ROUND.apply(viewport.positionY),
                       velocityX, velocityY,
                       viewport.bounds.left, viewport.bounds.right, viewport.bounds.top, viewport.bounds.bottom,
                       viewport.bounds.left - viewport.overscrollBounds.left, viewport.bounds.top - viewport.overscrollBounds.top);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /** Brings a position outside the bounds back into them. */
    private void springBack() {
        // The scroller's springBack returns true only when it starts a movement, which
        // computeScroll then plays out.
        if (viewport.isValid() && !viewport.isInBounds()
            && scroller.springBack(RoundType.ROUND.apply(viewport.positionX), RoundType.ROUND.apply(viewport.positionY),
                                   viewport.bounds.left, viewport.bounds.right, viewport.bounds.top, viewport.bounds.bottom)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void endTouch() {
        touchData.inProgress = false;
        edgeEffects.reset();

        // A scale out of range is animated back first, and the animation's end springs the
        // position back. A fling begun by this gesture leaves the scroller running, so springBack
        // is skipped and the fling keeps to the bounds itself.
        if (viewport.scale < viewport.minScale) {
            zoomAnimator.start(viewport.minScale);
        } else if (viewport.scale > viewport.maxScale) {
            zoomAnimator.start(viewport.maxScale);
        } else if (scroller.isFinished()) {
            springBack();
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see each event before endTouch, so a fling started on ACTION_UP is
        // already running when endTouch checks the scroller.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endTouch();
        }

        // Returning true claims the whole gesture, so the moves and the up that follow a down
        // reach this view.
        return true;
    }

    @Override
    public void computeScroll() {
        // This is true while a fling or spring-back moves; each frame asks for another until it
        // stops.
        if (scroller.computeScrollOffset()) {
            viewport.moveTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding is excluded, so the viewport size and the drawing clip are the area inside it.
        viewRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        updateViewport();
    }

    /** Takes the view and image sizes again: the scale range, then the fit or the saved state. */
    private void updateViewport() {
        viewport.width = viewRect.width();
        viewport.height = viewRect.height();

        // Without both sizes, pendingState and fitPending are kept for a later call.
        if (!viewport.isValid()) {
            return;
        }

        // The smallest scale fits the whole image into the view.
        viewport.minScale = Math.max(1, (int) Math.min(10000L * viewport.width / viewport.imageWidth,
                                                       10000L * viewport.height / viewport.imageHeight));
        // Example: a 4000x3000 image in a 1080x1920 view gives a minimum of min(2700, 6400) = 2700
        // and a maximum of max(2700, 10000) * 2 = 20000. The long math keeps the products from
        // overflowing, and max(1, ...) keeps the scale positive.
        viewport.maxScale = Math.max(viewport.minScale, 10000) * 2;

        // The restored scale is clamped into the new range, and update runs before the position is
        // set.
        if (pendingState != null) {
            viewport.scale = Math.max(viewport.minScale, Math.min(pendingState.scale, viewport.maxScale));
            viewport.update();
            viewport.moveTo(pendingState.positionX, pendingState.positionY);
            pendingState = null;
            fitPending = false;
        } else if (fitPending) {
            // A fit shows the whole image at the smallest scale, at the corner of the bounds,
            // which centres any axis that cannot scroll.
            viewport.scale = viewport.minScale;
            viewport.update();
            viewport.moveTo(viewport.bounds.left, viewport.bounds.top);
            fitPending = false;
        } else {
            // Otherwise the current scale is kept and only clamped into the new range.
            viewport.scale = Math.max(viewport.minScale, Math.min(viewport.scale, viewport.maxScale));
            viewport.update();
        }

        // Outside the bounds after a size change: moved straight back in.
        viewport.moveTo(Math.max(viewport.bounds.left, Math.min(viewport.positionX, viewport.bounds.right)),
                        Math.max(viewport.bounds.top, Math.min(viewport.positionY, viewport.bounds.bottom)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (imageMain == null || !viewport.isValid()) {
            return;
        }

        int sc = canvas.save();
        canvas.clipRect(viewRect);
        // Example: positionY -555 draws the image 555 pixels below viewRect.top.
        canvas.translate(viewRect.left - viewport.positionX, viewRect.top - viewport.positionY);
        float s = viewport.scale / 10000f;
        canvas.scale(s, s);
        canvas.drawBitmap(imageMain, 0, 0, paint);
        canvas.restoreToCount(sc);

        // The canvas state has been restored, so edge effects draw in view coordinates, and a true
        // result asks for another frame.
        if (edgeEffects.draw(canvas, viewRect)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
