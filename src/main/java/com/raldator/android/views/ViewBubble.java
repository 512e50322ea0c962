/*
 * Shows content views inside a speech-bubble frame whose arrow points at an anchor point set by
 * setAnchor, placing each child above or below the anchor, or fullscreen. setChildView adds a
 * child with BubbleLayoutParams and runs doLayout at once, then either swaps directly or drives a
 * BubbleTransition through an AnimatorSet. onDraw paints the frame from the transition's current
 * rectangle or from the newest child's cached outline, and dispatchDraw paints that child's
 * buttons over the children. doLayout builds a LayoutMetrics from the view size, style and anchor,
 * and doMeasureChild turns it into each child's content rect, outer rect, arrow side and button
 * bounds. TouchTracker hit-tests the buttons and the outline region, calling the cancel listener
 * for touches outside and the button listeners on release.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.raldator.android.AnimatorMethod;
import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.math.RoundType;

/**
 * Registers itself in init as its own hierarchy-change listener, so that a removed child's
 * lifecycle is moved to DESTROYED. All sizing and placement happens in onLayout through doLayout
 * rather than in onMeasure.
 */
public class ViewBubble extends ViewGroup implements ViewGroup.OnHierarchyChangeListener
{
    /**
     * Property animators need API 11. Below that, isAnimating is always false, cancelTransition
     * never touches an animator and setChildView never animates.
     */
    private static final boolean ANIMATION_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * Bubble-wide click callback, registered with setListenerButton and called after the clicked
     * child's own listener.
     */
    public interface ButtonClickListener
    {
        void onButtonClicked(ViewBubble bubble, View view, ButtonType button);
    }

    /**
     * Per-child listener given to setChildView or measureChildView. doMeasureChild calls
     * onArrowChanged on every measure with the largest content sizes, and TouchTracker calls
     * onButtonClicked before the bubble-wide ButtonClickListener.
     */
    public interface BubbleListener extends ButtonClickListener
    {
        void onFrameUpdated();

        void onArrowChanged(int maxContentWidth, int maxTotalHeightWithArrowUp, int maxTotalHeightWithArrowDown);

        void onBubbleDeactivated();

        void onHidden();
    }

    /**
     * createButtonDrawable maps each value to a raw SVG image. BubbleLayoutParams creates LEFT and
     * RIGHT buttons only for fullscreen children.
     */
    public static enum ButtonType
    {
        PENCIL,
        CHECKMARK,
        CLOSE,
        LEFT,
        RIGHT
    }

    /**
     * TRANSFORM morphs the current bubble into the next. The two SHOW kinds grow a new bubble out
     * of its arrow base: SHOW widens past the final size before contracting, and SHOW_NO_OVERSCALE
     * goes straight to it.
     */
    public static enum TransitionType
    {
        TRANSFORM,
        SHOW,
        SHOW_NO_OVERSCALE
    }

    /**
     * Pixel dimensions and colors read once per view from resources. LayoutMetrics, both painters,
     * the buttons and path building all read from this one instance.
     */
    private static class BubbleStyle
    {
        public float cornerRadius;
        public float arrowHeight;
        public float arrowWidth2;
        public float frameWidth;
        public float anchorPadding;
        public float cornerPlusFrame;
        public float marginHorz;

        public float buttonWidth;
        public float buttonRadius;

        public int innerColor;
        public int frameColor;
        public float fullscreenPadHorz;
        public float fullscreenPadVert;
        public float fullscreenContentPadHorz;
        public float fullscreenContentPadVert;

        public float fullscreenButtonWidth;
        public int fullscreenFadeColor;

        public BubbleStyle(Resources res)
        {
            cornerRadius = res.getDimension(R.dimen.bubble_corner_radius);
            arrowHeight = res.getDimension(R.dimen.bubble_arrow_height);
            arrowWidth2 = res.getDimension(R.dimen.bubble_arrow_width2);
            frameWidth = res.getDimension(R.dimen.bubble_frame_width);
            anchorPadding = res.getDimension(R.dimen.bubble_anchor_padding);
            // This sum is used throughout LayoutMetrics as the minimum inset between the content
            // edge and the view edge.
            cornerPlusFrame = cornerRadius + frameWidth;
            marginHorz = res.getDimension(R.dimen.bubble_margin_horz);

            buttonWidth = res.getDimension(R.dimen.bubble_button_width);
            // sqrt(w*w/2) equals w/sqrt(2), so the radius is about 0.354 of the button width: a 40
            // px button gives 28.28 / 2 = 14.14. doMeasureChild uses this value as the amount by
            // which the button overlaps the content corner.
            buttonRadius = (float) (Math.sqrt(buttonWidth * buttonWidth / 2) / 2);

            innerColor = res.getColor(R.color.bubble_inner);
            frameColor = res.getColor(R.color.bubble_frame);

            fullscreenPadHorz = res.getDimension(R.dimen.bubble_fullscreen_outer_pad_horz);
            fullscreenPadVert = res.getDimension(R.dimen.bubble_fullscreen_outer_pad_vert);
            fullscreenContentPadHorz = res.getDimension(R.dimen.bubble_fullscreen_content_pad_horz);
            fullscreenContentPadVert = res.getDimension(R.dimen.bubble_fullscreen_content_pad_vert);
            fullscreenButtonWidth = res.getDimension(R.dimen.bubble_fullscreen_button_width);

            fullscreenFadeColor = res.getColor(R.color.bubble_fullscreen_fade);
        }
    }

    /**
     * Snapshot of the space available in one layout pass for a given view size and anchor. Only
     * childRect, changed and arrowUpPref are written afterwards, by doMeasureChild, so one
     * instance can be shared by every child of a pass.
     */
    private static class LayoutMetrics
    {
        /**
         * Output of doMeasureChild: the frame the child view itself is laid out in.
         */
        public final Rect childRect;

        /**
         * Set by doMeasureChild when the child's geometry changed and its cached path was cleared.
         * doLayout reads it right after each child.
         */
        public boolean changed;

        public final int width;
        public final int height;

        public final float anchorX;
        public final float anchorY;
        public final float arrowWidth;

        public final float clampedAnchorY;
        public final float spaceBelowAnchor;

        public final float edgePadLeft;
        public final float edgePadRight;
        public final float cornerPlusFrame;
        public final float topInset;
        public final float bottomInset;
        public final float bottomInsetNoArrow;
        public final float maxVertInset;
        public final float maxVertInsetAlt;

        public final int contentWidthMax;
        public final int minContentWidth;
        public final int contentHeightMax;
        public final int arrowUpMaxHeight;
        public final int arrowDownMaxHeight;

        public final int fullscreenContentWidth;
        public final int fullscreenContentHeight;

        /**
         * preferArrowUp is the caller's side preference (null means none), consulted only when the
         * content fits on neither side. arrowUpPref carries the side chosen for the previous
         * child, or the last child's side in measureChildView, so later choices follow it.
         */
        public final Boolean preferArrowUp;
        public Boolean arrowUpPref;

        public LayoutMetrics(int width, int height, BubbleStyle style, float anchorX, float anchorY, float arrowWidth, Boolean preferArrowUp, boolean canIgnoreAnchorVisibility, boolean showNavigationInFullscreen)
        {
            childRect = new Rect();

            changed = false;

            arrowUpPref = null;

            this.width = width;
            this.height = height;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.arrowWidth = arrowWidth;
            this.preferArrowUp = preferArrowUp;

            // Both values are clamped into [0, height]. With height 800 and anchorY -50, the
            // clamped anchor is 0 and the space below is min(850, 800) = 800, so nothing fits
            // above.
            clampedAnchorY = Math.min(Math.max(0, anchorY), height);
            spaceBelowAnchor = Math.min(Math.max(0, height - anchorY), height);

            // Extra room the inner button needs beyond the content corner: button width, less the
            // part overlapping the content, less the corner inset. For example 40 - 14.14 - 12 =
            // 13.86. The right pad and the top inset include it because the button sits over a top
            // corner.
            float arrowSpan = style.buttonWidth - style.buttonRadius - style.cornerPlusFrame;
            edgePadLeft = style.marginHorz + style.cornerPlusFrame;
            edgePadRight = edgePadLeft + arrowSpan;
            this.cornerPlusFrame = style.cornerPlusFrame;
            topInset = style.cornerPlusFrame + arrowSpan;
            // Space kept under the content when the bubble sits above the anchor: corner, arrow
            // height and the gap to the anchor. The NoArrow variant leaves out the gap and is used
            // to test whether a clamped bubble still clears the anchor.
            bottomInset = style.cornerPlusFrame + style.arrowHeight + style.anchorPadding;
            bottomInsetNoArrow = style.cornerPlusFrame + style.arrowHeight;
            // maxVertInset is the distance from the anchor to the content top when the bubble sits
            // below the anchor. Taking the larger inset leaves room for both the arrow and the
            // button above the content.
            maxVertInset = Math.max(topInset, bottomInset);
            maxVertInsetAlt = Math.max(topInset, bottomInsetNoArrow);

            // Width left for content after both edge pads, each CEIL-rounded. With width 400 and
            // pads 20 and 33.86 this is 400 - 20 - 34 = 346. It is clamped at zero for very narrow
            // views.
            contentWidthMax = Math.max(0, width - RoundType.CEIL.apply(edgePadLeft) - RoundType.CEIL.apply(edgePadRight));
            // Content is kept at least as wide as the arrow base, so the arrow fits between the
            // corners.
            minContentWidth = RoundType.CEIL.apply(style.arrowWidth2 * 2);
            // Tallest content that fits anywhere vertically. When anchor visibility can be
            // ignored, only the corner inset is kept at the bottom; otherwise the bottom keeps the
            // arrow inset less half the anchor's arrow width.
            contentHeightMax = Math.max(0, height - RoundType.CEIL.apply(topInset) - RoundType.CEIL.apply(canIgnoreAnchorVisibility ? cornerPlusFrame : (bottomInset - arrowWidth / 2)));
            // Content height that fits between the view top and the anchor. It is tested when the
            // bubble would go above the anchor (params.arrowUp false).
            arrowUpMaxHeight = Math.max(0, RoundType.FLOOR.apply(clampedAnchorY) - RoundType.CEIL.apply(topInset) - RoundType.CEIL.apply(bottomInset));
            // Content height that fits between the anchor and the view bottom. It is tested when
            // the bubble would go below the anchor (params.arrowUp true).
            arrowDownMaxHeight = Math.max(0, RoundType.FLOOR.apply(spaceBelowAnchor) - RoundType.CEIL.apply(maxVertInset) - RoundType.CEIL.apply(cornerPlusFrame));

            int baseButtonWidth = RoundType.CEIL.apply(style.fullscreenButtonWidth);
            // Fullscreen content spans the width less the outer and inner pads on both sides and,
            // with navigation, a button column on each side: 400 - 2*16 - 2*8 - 2*40 = 272. The
            // height loses the pads and one button row.
            fullscreenContentWidth = width - RoundType.CEIL.apply(style.fullscreenPadHorz) * 2 - RoundType.CEIL.apply(style.fullscreenContentPadHorz) * 2 - (showNavigationInFullscreen ? baseButtonWidth * 2 : 0);
            fullscreenContentHeight = height - RoundType.CEIL.apply(style.fullscreenPadVert) * 2 - RoundType.CEIL.apply(style.fullscreenContentPadVert) * 2 - baseButtonWidth;
        }

        /**
         * Layout is attempted only when the arrow base fits horizontally and some height remains.
         * Otherwise doLayout resets every child and measureChildView returns null; this test is
         * made for fullscreen children too.
         */
        public boolean hasRoom()
        {
            return contentWidthMax >= minContentWidth && contentHeightMax > 0;
        }
    }

    /**
     * Drawable button attached to a child's params. Its left, top, width and height are inherited
     * fields set in doMeasureChild through setBounds, while bounds holds the larger touch area
     * that TouchTracker tests.
     */
    private static class BubbleButton extends ViewElement
    {
        private final ScalableImage button;

        /**
         * Reused on every draw so no rect is allocated per frame.
         */
        private final RectF clipRect;

        /**
         * Named scale, but ObjectAnimator reaches it as the Alpha property through getAlpha and
         * setAlpha.
         */
        private float scale;

        public final RectF bounds;
        public final ButtonType kind;

        public BubbleButton(ViewBubble owner, ButtonType kind, boolean fullscreen)
        {
            super(owner.viewCallback);

            clipRect = new RectF();
            scale = 1;

            bounds = new RectF();

            this.kind = kind;

            // Null when the kind has no drawable; drawElement then draws nothing and setAlpha
            // never notifies.
            button = createButtonDrawable(getHostResources(), this.kind, fullscreen);

            // Buttons are square, and fullscreen buttons use their own width.
            float baseButtonWidth = fullscreen ? owner.style.fullscreenButtonWidth : owner.style.buttonWidth;
            height = baseButtonWidth;
            width = baseButtonWidth;
        }

        @AnimatorMethod
        public float getAlpha()
        {
            return scale;
        }

        /**
         * The value is clamped to [0, 1]. notifyChanged runs only when the image reports a change,
         * so repeated values cause no redraw.
         */
        @AnimatorMethod
        public void setAlpha(float scale)
        {
            scale = Math.min(Math.max(0, scale), 1);
            if (this.scale != scale)
            {
                this.scale = scale;

                boolean invalidate;
                invalidate = button != null && button.setAlpha(this.scale);
                if (invalidate)
                {
                    notifyChanged();
                }
            }
        }

        /**
         * Draws the image into a rect at the given origin with the element's own size, passing the
         * alpha through.
         */
        @Override
        protected void drawElement(Canvas canvas, float x, float y, float alpha)
        {
            if (button != null)
            {
                clipRect.set(x, y, x + width, y + height);
                button.draw(canvas, clipRect, alpha);
            }
        }
    }

    /**
     * Per-child state: placement results from doMeasureChild, the cached outline and hit region,
     * the child's buttons and its lifecycle. width and height keep the requested sizes; both
     * creators replace a MATCH_PARENT height with WRAP_CONTENT before building these params.
     */
    static class BubbleLayoutParams extends ViewGroup.LayoutParams
    {
        public final boolean fullscreen;

        public final BubbleButton innerButton;
        public final BubbleButton leftButton;
        public final BubbleButton rightButton;

        /**
         * contentRect is where the child content sits. bubbleRect is the outer area including
         * frame, button room and arrow, or the whole view for fullscreen children.
         */
        public final Rect contentRect;
        public final RectF bubbleRect;

        /**
         * The outline is built lazily in onDraw and dropped by clearPath whenever the geometry
         * changes. clipRegion is derived from it and is used for touch hit tests.
         */
        public Path outlinePath;
        public Region clipRegion;

        /**
         * arrowUp true means the bubble sits below the anchor with the arrow on its top edge.
         * drawArrow becomes false when the bubble was clamped away from the anchor, and it is
         * always false in fullscreen.
         */
        public boolean arrowUp;
        public boolean drawArrow;

        public final HelperViewController lifecycle;
        public BubbleListener anchorListener;

        public BubbleLayoutParams(ViewBubble owner, int width, int height, ButtonType button, boolean fullscreen, boolean showNavigationInFullscreen, BubbleListener anchorListener)
        {
            super(width, height);

            this.fullscreen = fullscreen;

            contentRect = new Rect();
            bubbleRect = new RectF();

            drawArrow = true;

            // Each params object has its own lifecycle controller, named with its hash.
            // setChildView moves it to CREATED and, for unanimated swaps, to ACTIVATED; removal
            // moves it to DESTROYED.
            lifecycle = new BubbleChildStateController(this, "ViewBubble#LayoutParams#" + Integer.toHexString(hashCode()));

            // There is no inner button when button is null, and the left and right buttons exist
            // only for fullscreen children.
            innerButton = (button != null ? new BubbleButton(owner, button, fullscreen) : null);
            if (fullscreen)
            {
                leftButton = new BubbleButton(owner, ButtonType.LEFT, fullscreen);
                rightButton = new BubbleButton(owner, ButtonType.RIGHT, fullscreen);
            }
            else
            {
                leftButton = rightButton = null;
            }

            this.anchorListener = anchorListener;
        }

        @Override
        public String toString()
        {
            return "{fs:" + fullscreen + ", aup:" + arrowUp + ", dr.arr:" + drawArrow + ", r.c:" + contentRect + "}";
        }

        /**
         * Empty before the first successful measure and after reset. onDraw, the morph setup and
         * the last-side lookup in measureChildView skip children without content.
         */
        public boolean hasContent()
        {
            return !contentRect.isEmpty();
        }

        /**
         * Used when layout fails, so the child is not drawn and cannot serve as a morph source.
         */
        public void reset()
        {
            clearPath();
            contentRect.setEmpty();
        }

        public void clearPath()
        {
            outlinePath = null;
            clipRegion = null;
        }

        /**
         * Region.setPath needs a clip region, so the path bounds are widened outward with FLOOR
         * and CEIL to keep every pixel of the path. Bounds 10.4..90.6 by 20.2..60.8 give the clip
         * (10, 20, 91, 61).
         */
        public void setOutline(Path path)
        {
            if (path == null)
            {
                clearPath();
            }
            else
            {
                outlinePath = path;

                RectF pathRect = new RectF();
                outlinePath.computeBounds(pathRect, false);

                Region clip = new Region(RoundType.FLOOR.apply(pathRect.left), RoundType.FLOOR.apply(pathRect.top), RoundType.CEIL.apply(pathRect.right), RoundType.CEIL.apply(pathRect.bottom));
                clipRegion = new Region();
                clipRegion.setPath(outlinePath, clip);
            }
        }
    }

    /**
     * Records what the touch-down hit. Only the three button values keep the tracker active until
     * release.
     */
    private enum TouchAction
    {
        CLICKED_OUTSIDE,
        CLICKED_BUTTON,
        CLICKED_BUTTON_LEFT,
        CLICKED_BUTTON_RIGHT
    }

    /**
     * State for one gesture. beginTouch runs for non-release events while no button press is
     * active; finishTouch runs on release or cancel of an active press.
     */
    private class TouchTracker
    {
        public boolean active;

        public TouchAction action;

        @Override
        public String toString()
        {
            return "{a:" + active + ", act:" + action + "}";
        }

        public void reset()
        {
            active = false;

            action = null;
        }

        /**
         * A button fires only if no animation runs, the anchor child still has params, and the
         * release point lies inside the same button's touch bounds. A cancel passes a null event,
         * so nothing fires. The tracker is reset in every case.
         */
        public void finishTouch(MotionEvent e)
        {
            TLALogger.debug("ViewBubble::TouchData::end: ");

            if (action == TouchAction.CLICKED_OUTSIDE)
            {
                ViewUtils.hideKeyboard(ViewBubble.this);

                if (cancelListener != null)
                {
                    cancelListener.onClick(ViewBubble.this);
                }
            }
            else
            {
                if (action == TouchAction.CLICKED_BUTTON || action == TouchAction.CLICKED_BUTTON_LEFT || action == TouchAction.CLICKED_BUTTON_RIGHT)
                {
                    if (e != null)
                    {
                        float x, y;
                        x = e.getX();
                        y = e.getY();
                        if (!isAnimating())
                        {
                            View anchorView = findAnchorView(false);
                            if (anchorView != null)
                            {
                                BubbleLayoutParams params = paramsOf(anchorView);
                                if (params != null)
                                {
                                    BubbleButton button;
                                    if (action == TouchAction.CLICKED_BUTTON)
                                    {
                                        button = params.innerButton;
                                    }
                                    else if (action == TouchAction.CLICKED_BUTTON_LEFT)
                                    {
                                        button = params.leftButton;
                                    }
                                    else
                                    {
                                        button = params.rightButton;
                                    }

                                    // The release point is tested against the button again, so
                                    // sliding off the button before lifting drops the click.
                                    if (button != null && button.bounds.contains(x, y))
                                    {
                                        ViewUtils.hideKeyboard(ViewBubble.this);

                                        playSoundEffect(SoundEffectConstants.CLICK);
                                        // The child's own listener hears the click first, then the
                                        // bubble-wide listener, both with the button kind.
                                        if (params.anchorListener != null)
                                        {
                                            params.anchorListener.onButtonClicked(ViewBubble.this, anchorView, button.kind);
                                        }
                                        if (buttonListener != null)
                                        {
                                            buttonListener.onButtonClicked(ViewBubble.this, anchorView, button.kind);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            reset();
        }

        /**
         * Returns whether the bubble consumes the event. A button hit makes the tracker active. A
         * touch inside a non-fullscreen bubble's region, or anywhere on a fullscreen one, is
         * consumed without becoming active. A miss counts as outside and is not consumed.
         */
        public boolean beginTouch(MotionEvent e)
        {
            boolean handled;

            if (active)
            {
                TLALogger.debug("ViewBubble::TouchData::begin: already in progress");
            }
            else
            {
                TLALogger.debug("ViewBubble::TouchData::begin: ");
            }

            // Any running transition is ended first, which applies its final values, so the hit
            // tests use the settled layout.
            cancelTransition();

            float x, y;
            x = e.getX();
            y = e.getY();

            if (isAnimating())
            {
                handled = (transition != null && transition.currentRect.contains(x, y));
            }
            else
            {
                View anchorView = findAnchorView(false);
                if (anchorView == null)
                {
                    action = TouchAction.CLICKED_OUTSIDE;

                    handled = false;
                }
                else
                {
                    BubbleLayoutParams params = paramsOf(anchorView);
                    if (params == null)
                    {
                        action = TouchAction.CLICKED_OUTSIDE;

                        handled = false;
                    }
                    else
                    {
                        // Stays true for fullscreen children, so a fullscreen bubble consumes
                        // touches that miss its buttons.
                        boolean touchInBubble = true;
                        if (params.innerButton != null && params.innerButton.bounds.contains(x, y))
                        {
                            action = TouchAction.CLICKED_BUTTON;

                            active = true;
                        }
                        else if (params.leftButton != null && params.leftButton.bounds.contains(x, y))
                        {
                            action = TouchAction.CLICKED_BUTTON_LEFT;

                            active = true;
                        }
                        else if (params.rightButton != null && params.rightButton.bounds.contains(x, y))
                        {
                            action = TouchAction.CLICKED_BUTTON_RIGHT;

                            active = true;
                        }
                        else if (!params.fullscreen)
                        {
                            // Without a built outline there is nothing to hit, for example between
                            // a layout change and the next draw, so the touch counts as outside.
                            if (params.clipRegion == null || params.clipRegion.isEmpty())
                            {
                                action = TouchAction.CLICKED_OUTSIDE;
                                touchInBubble = false;
                            }
                            else if (!params.clipRegion.contains(RoundType.ROUND.apply(x), RoundType.ROUND.apply(y)))
                            {
                                action = TouchAction.CLICKED_OUTSIDE;
                                touchInBubble = false;
                            }
                        }

                        handled = touchInBubble;
                    }
                }
            }

            // A touch that hit no button is settled at once. An outside touch hides the keyboard
            // and calls the cancel listener on the down event itself, and then the tracker is
            // cleared.
            if (!active)
            {
                if (action == TouchAction.CLICKED_OUTSIDE)
                {
                    ViewUtils.hideKeyboard(ViewBubble.this);

                    if (cancelListener != null)
                    {
                        cancelListener.onClick(ViewBubble.this);
                    }
                }

                reset();
            }

            return handled;
        }
    }

    /**
     * Fills and then strokes the same path, so the frame stroke is painted over the edge of the
     * fill.
     */
    private static class FramePainter
    {
        private final Paint fillPaint;
        private final Paint strokePaint;

        public FramePainter(BubbleStyle style)
        {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            fillPaint.setColor(style.innerColor);

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(style.frameColor);
            strokePaint.setStrokeWidth(style.frameWidth);
        }

        public void drawFrame(Canvas canvas, Path path, float alpha)
        {
            // An alpha in [0, 1] becomes a 0..255 paint alpha: 0.4 gives 102. Both paints get the
            // same value, so fill and frame fade together.
            int a = Math.min(Math.max(0, RoundType.ROUND.apply(alpha * 255)), 255);
            fillPaint.setAlpha(a);
            strokePaint.setAlpha(a);

            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Paints the fullscreen backdrop over the given rect in the fade color.
     */
    private static class FillPainter
    {
        private final Paint paint;

        public FillPainter(BubbleStyle style)
        {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            paint.setColor(style.fullscreenFadeColor);
        }

        public void drawFill(Canvas canvas, RectF bounds, float alpha)
        {
            canvas.drawRect(bounds, paint);
        }
    }

    /**
     * Maps a button kind to a raw SVG resource, parses it with svgandroid into a Picture and wraps
     * the result in a ScalableImage. CLOSE picks a separate image for fullscreen. A null kind
     * leaves the id at 0 and returns null.
     */
    private static ScalableImage createButtonDrawable(Resources res, ButtonType button, boolean fullscreen)
    {
        int buttonRawId = 0;
        if (button != null)
        {
            switch (button)
            {
                case PENCIL:
                    buttonRawId = R.raw.btn_pen;
                    break;
                case CHECKMARK:
                    buttonRawId = R.raw.btn_check;
                    break;
                case CLOSE:
                    buttonRawId = (fullscreen ? R.raw.btn_close_fullscreen : R.raw.btn_close);
                    break;

                case LEFT:
                    buttonRawId = R.raw.btn_left;
                    break;
                case RIGHT:
                    buttonRawId = R.raw.btn_right;
                    break;
            }
        }

        return (buttonRawId > 0 ? new ScalableImage(new com.larvalabs.svgandroid.SVGBuilder().readFromResource(res, buttonRawId).build().getPicture()) : null);
    }

    private final BubbleStyle style;

    public final HelperViewController lifecycle;

    private final FramePainter framePainter;
    private final FillPainter fillPainter;

    private final TouchTracker touchTracker;

    /**
     * Host callback handed to every BubbleButton through its ViewElement constructor.
     */
    private final ViewElement.ViewElementHost viewCallback;

    /**
     * cancelListener runs for touches outside the bubble. buttonListener runs for any button
     * click, after the child's own listener.
     */
    private ButtonClickListener buttonListener;
    private View.OnClickListener cancelListener;

    /**
     * Reserves a button column on each side of the fullscreen content width. The value is passed
     * to new params and to every LayoutMetrics.
     */
    private boolean showNavigationInFullscreen;
    /**
     * Read only when a TRANSFORM is prepared, so changing it needs no relayout.
     */
    private boolean showButtonInTransition;

    /**
     * canIgnoreAnchorVisibility lets content use the full height down to the corner inset.
     * canIgnoreAnchorPosition lets doMeasureChild clamp the bubble inside the view, dropping the
     * arrow when the bubble no longer clears the anchor.
     */
    private boolean canIgnoreAnchorVisibility;
    private boolean canIgnoreAnchorPosition;
    /**
     * When set and no side has been chosen yet in the pass, the side with more room wins outright.
     */
    private boolean arrowUpPrefMax;

    /**
     * Anchor state from setAnchor: anchorFlag is the side preference (null for none) and
     * anchorOffset is the anchor's arrow width.
     */
    private Boolean anchorFlag;
    private final PointF anchorPoint;
    private float anchorOffset;

    /**
     * Set while a transition animation exists; cancelTransition clears both fields.
     */
    BubbleTransition transition;
    Animator transitionAnimator;

    /**
     * onDraw picks these buttons and dispatchDraw paints them after the children, then clears
     * them, so each frame collects them again.
     */
    private BubbleButton pendingButton;
    private BubbleButton pendingLeftButton, pendingRightButton;

    /**
     * All three constructors build the same state. style must exist before the painters, which
     * copy its colors and widths.
     */
    public ViewBubble(Context context)
    {
        super(context);

        style = new BubbleStyle(getResources());

        touchTracker = new TouchTracker();

        viewCallback = new ViewBubbleBoundsListener(this);

        framePainter = new FramePainter(style);
        fillPainter = new FillPainter(style);

        anchorPoint = new PointF();

        lifecycle = new BubbleStateController(this, "ViewBubble#" + Integer.toHexString(hashCode()));

        init(context, null, 0);
    }

    public ViewBubble(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        style = new BubbleStyle(getResources());

        touchTracker = new TouchTracker();

        viewCallback = new ViewBubbleBoundsListener(this);

        framePainter = new FramePainter(style);
        fillPainter = new FillPainter(style);

        anchorPoint = new PointF();

        lifecycle = new BubbleStateController(this, "ViewBubble#" + Integer.toHexString(hashCode()));

        init(context, attrs, 0);
    }

    public ViewBubble(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        style = new BubbleStyle(getResources());

        touchTracker = new TouchTracker();

        viewCallback = new ViewBubbleBoundsListener(this);

        framePainter = new FramePainter(style);
        fillPainter = new FillPainter(style);

        anchorPoint = new PointF();

        lifecycle = new BubbleStateController(this, "ViewBubble#" + Integer.toHexString(hashCode()));

        init(context, attrs, defStyle);
    }

    /**
     * setWillNotDraw(false) is required for a ViewGroup's onDraw to run, and onDraw is where the
     * frame is painted.
     */
    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        setWillNotDraw(false);

        setOnHierarchyChangeListener(this);
    }

    @Override
    public void onChildViewAdded(View parent, View child)
    {
    }

    /**
     * Destroys the lifecycle of any child removed from this view, including removals by
     * removeAllViews and removeViews in setChildView.
     */
    @Override
    public void onChildViewRemoved(View parent, View child)
    {
        if (parent == this && child != null)
        {
            BubbleLayoutParams params;
            params = paramsOf(child);
            if (params != null)
            {
                params.lifecycle.moveToState(HelperViewController.State.DESTROYED);
            }
        }
    }

    /**
     * Each layout-affecting setter acts only on a real change. It then drops cached paths and
     * requests layout so doLayout recomputes positions.
     */
    public void setShowNavigationInFullscreen(boolean showNavigationInFullscreen)
    {
        if (this.showNavigationInFullscreen != showNavigationInFullscreen)
        {
            this.showNavigationInFullscreen = showNavigationInFullscreen;

            invalidateLayout();
            requestLayout();
        }
    }

    public void setShowButtonInTransition(boolean showButtonInTransition)
    {
        if (this.showButtonInTransition != showButtonInTransition)
        {
            this.showButtonInTransition = showButtonInTransition;
        }
    }

    public void setCanIgnoreAnchorVisibility(boolean canIgnoreAnchorVisibility)
    {
        if (this.canIgnoreAnchorVisibility != canIgnoreAnchorVisibility)
        {
            this.canIgnoreAnchorVisibility = canIgnoreAnchorVisibility;

            invalidateLayout();
            requestLayout();
        }
    }

    public void setCanIgnoreAnchorPosition(boolean canIgnoreAnchorPosition)
    {
        if (this.canIgnoreAnchorPosition != canIgnoreAnchorPosition)
        {
            this.canIgnoreAnchorPosition = canIgnoreAnchorPosition;

            invalidateLayout();
            requestLayout();
        }
    }

    public void setAnchorArrowUpPrefMax(boolean arrowUpPrefMax)
    {
        if (this.arrowUpPrefMax != arrowUpPrefMax)
        {
            this.arrowUpPrefMax = arrowUpPrefMax;

            invalidateLayout();
            requestLayout();
        }
    }

    /**
     * The anchor is in this view's coordinates; arrowWidth is stored as anchorOffset and arrowUp
     * as the side preference. Any difference from the stored values triggers a relayout.
     */
    public void setAnchor(float x, float y, float arrowWidth, Boolean arrowUp)
    {
        if (!anchorPoint.equals(x, y) || anchorOffset != arrowWidth || anchorFlag != arrowUp)
        {
            anchorPoint.set(x, y);
            anchorOffset = arrowWidth;
            anchorFlag = arrowUp;

            invalidateLayout();
            requestLayout();
        }
    }

    /**
     * Animated bubble geometry. ObjectAnimators drive Value from 0 to 1, and setValue interpolates
     * currentRect, arrowAlpha and the side being drawn. onDraw builds its path from currentRect
     * while progress lies strictly between 0 and 1.
     */
    private static class BubbleTransition
    {
        public TransitionType type;
        public ViewBubble bubble;

        /**
         * progress starts at 0 and changes only in setValue. onDraw uses arrowAlpha as the alpha
         * of the whole frame.
         */
        public float progress;
        public float arrowAlpha;

        /**
         * startButton and startLeftSide describe the button drawn now. The from and to fields hold
         * the old and new bubbles' buttons, with offsets measured from a side edge and the top of
         * the rect.
         */
        public BubbleButton startButton;
        public boolean startLeftSide;
        public boolean animateButtons;
        public BubbleButton fromButton;
        public boolean fromLeftSide;
        public BubbleButton toButton;
        public boolean toLeftSide;

        public final RectF startRect;
        public final RectF endRect;
        public final RectF overshootRect;

        public final RectF currentRect;

        /**
         * anchorBelow and toAnchorBelow are the old and new arrowUp sides, and anchorBelowStart is
         * the side drawn now, switching halfway through a flip. endAnchorBelow is passed to
         * buildBubblePath as drawArrow.
         */
        public boolean anchorBelow;
        public boolean anchorBelowStart;
        public boolean toAnchorBelow;
        public boolean endAnchorBelow;

        /**
         * Rebuilt in onDraw after setValue or invalidateLayout clears it.
         */
        public Path cachedPath;

        public BubbleTransition(ViewBubble bubble)
        {
            startRect = new RectF();
            endRect = new RectF();
            overshootRect = new RectF();

            currentRect = new RectF();
            endAnchorBelow = true;

            this.bubble = bubble;
        }

        /**
         * Sets up a morph from the old content rect to the new one. Buttons move with the rect
         * only if enabled and both bubbles are non-fullscreen with inner buttons. Their positions
         * are kept as offsets from a side edge and the top: a button left of 285.86 with rect
         * right 300 gets offset -14.14 from the right edge.
         */
        public void prepareTransform(BubbleLayoutParams oldParams, BubbleLayoutParams params, ViewBubble bubble, boolean showButtonInTransition)
        {
            type = TransitionType.TRANSFORM;

            animateButtons = showButtonInTransition && oldParams.innerButton != null && params.innerButton != null && !oldParams.fullscreen && !params.fullscreen;

            startRect.set(oldParams.contentRect);
            anchorBelow = oldParams.arrowUp;
            if (animateButtons)
            {
                BubbleButton button;
                button = oldParams.innerButton;
                fromButton = new BubbleButton(bubble, button.kind, oldParams.fullscreen);
                // A button starting left of the rect's left edge (the rMax placement) is measured
                // from the left side; otherwise it is measured from the right side.
                fromLeftSide = button.left < startRect.left;
                fromButton.left = button.left - (fromLeftSide ? startRect.left : startRect.right);
                fromButton.top = button.top - startRect.top;
            }

            endRect.set(params.contentRect);
            toAnchorBelow = params.arrowUp;
            if (animateButtons)
            {
                BubbleButton button;
                button = params.innerButton;
                toButton = new BubbleButton(bubble, button.kind, params.fullscreen);
                toLeftSide = button.left < endRect.left;
                toButton.left = button.left - (toLeftSide ? endRect.left : endRect.right);
                toButton.top = button.top - endRect.top;
            }

            overshootRect.set(startRect);

            anchorBelowStart = anchorBelow;
            endAnchorBelow = params.arrowUp;

            // The old button is drawn until the flip point; setValue switches to toButton when the
            // sides differ.
            startButton = fromButton;
            startLeftSide = fromLeftSide;

            arrowAlpha = 1;
        }

        /**
         * Sets up growth toward endRect from a line across the arrow base. overshootRect keeps
         * endRect's height but moves each side 1.2 times as far from the arrow: for an end rect
         * 100..300 and an arrow at 150 it spans 90..330.
         */
        public void prepareShow(Rect endRect, boolean arrowUp, boolean drawArrow, BubbleStyle style, float anchorX, TransitionType type)
        {
            this.type = (type == TransitionType.SHOW_NO_OVERSCALE ? TransitionType.SHOW_NO_OVERSCALE : TransitionType.SHOW);

            anchorBelowStart = arrowUp;
            toAnchorBelow = arrowUp;
            anchorBelow = arrowUp;
            endAnchorBelow = drawArrow;
            this.endRect.set(endRect);

            // Arrow centre and half width inside endRect, clamped the same way buildBubblePath
            // clamps them.
            Pair<Float, Float> arrowSpan = computeArrowOffset(style, this.endRect.left, this.endRect.top, this.endRect.width(), this.endRect.height(), anchorX);

            // start as a flat line at the arrow's base, as wide as the arrow
            startRect.bottom = startRect.top = (!anchorBelowStart ? this.endRect.bottom : this.endRect.top);
            startRect.left = arrowSpan.first - arrowSpan.second;
            startRect.right = arrowSpan.first + arrowSpan.second;

            overshootRect.top = this.endRect.top;
            overshootRect.bottom = this.endRect.bottom;
            overshootRect.left = arrowSpan.first - (arrowSpan.first - this.endRect.left) * 1.2f;
            overshootRect.right = arrowSpan.first + (this.endRect.right - arrowSpan.first) * 1.2f;

            currentRect.set(startRect);
            // The frame starts invisible and fades in during the first third.
            arrowAlpha = 0;
        }

        /**
         * Clamps progress to [0, 1] and does nothing when the value is unchanged. Otherwise it
         * recomputes currentRect for the transition type, drops the cached path and posts an
         * animation-frame invalidate, unless the transition has been detached from its bubble.
         */
        @AnimatorMethod
        public void setValue(float progress)
        {
            boolean changed;

            progress = Math.min(Math.max(0, progress), 1);
            if (this.progress != progress)
            {
                this.progress = progress;

                if (type == TransitionType.TRANSFORM)
                {
                    // Linear blend of both rects: at progress 0.25 a left edge moving from 100 to
                    // 200 sits at 125.
                    float progressCurrent = 1 - this.progress;

                    currentRect.left = startRect.left * progressCurrent + endRect.left * this.progress;
                    currentRect.right = startRect.right * progressCurrent + endRect.right * this.progress;
                    if (anchorBelow == toAnchorBelow)
                    {
                        currentRect.top = startRect.top * progressCurrent + endRect.top * this.progress;
                        currentRect.bottom = startRect.bottom * progressCurrent + endRect.bottom * this.progress;
                    }
                    else
                    {
                        // arrow flips sides: collapse the old bubble first, then grow the new one
                        if (this.progress < 0.5f)
                        {
                            // First half: the old rect's far edge slides onto its anchor-side
                            // edge, so at progress 0.25 the height is halved.
                            float a2, a1;
                            a2 = this.progress / 0.5f;
                            a1 = 1 - a2;

                            if (!anchorBelow)
                            {
                                currentRect.top = startRect.top * a1 + startRect.bottom * a2;
                                currentRect.bottom = startRect.bottom;
                            }
                            else
                            {
                                currentRect.top = startRect.top;
                                currentRect.bottom = startRect.bottom * a1 + startRect.top * a2;
                            }
                        }
                        else
                        {
                            // From the midpoint on, the drawn side and the button switch to the
                            // new bubble, and the new rect grows away from its anchor-side edge.
                            anchorBelowStart = toAnchorBelow;

                            startButton = toButton;
                            startLeftSide = toLeftSide;

                            float a2, a1;
                            a2 = (this.progress - 0.5f) / 0.5f;
                            a1 = 1 - a2;

                            if (!anchorBelow)
                            {
                                currentRect.top = endRect.top;
                                currentRect.bottom = endRect.top * a1 + endRect.bottom * a2;
                            }
                            else
                            {
                                currentRect.top = endRect.bottom * a1 + endRect.top * a2;
                                currentRect.bottom = endRect.bottom;
                            }
                        }
                    }
                }
                else if (type == TransitionType.SHOW)
                {
                    // Three equal phases: the height grows at arrow width while the frame fades
                    // in, then the width widens to the overshoot, then it contracts to the end
                    // rect. At progress 0.5 the widening is halfway, so each side lies midway
                    // between start and overshoot.
                    float a2, a1;
                    if (this.progress < 1 / 3f)
                    {
                        a2 = this.progress / (1 / 3f);
                        a1 = 1 - a2;

                        arrowAlpha = a2;

                        currentRect.left = startRect.left;
                        currentRect.right = startRect.right;
                        currentRect.top = startRect.top * a1 + overshootRect.top * a2;
                        currentRect.bottom = startRect.bottom * a1 + overshootRect.bottom * a2;
                    }
                    else if (this.progress < 2 / 3f)
                    {
                        a2 = (this.progress - 1 / 3f) / (1 / 3f);
                        a1 = 1 - a2;

                        arrowAlpha = 1;

                        currentRect.left = startRect.left * a1 + overshootRect.left * a2;
                        currentRect.right = startRect.right * a1 + overshootRect.right * a2;
                        currentRect.top = endRect.top;
                        currentRect.bottom = endRect.bottom;
                    }
                    else
                    {
                        a2 = (this.progress - 2 / 3f) / (1 / 3f);
                        a1 = 1 - a2;

                        arrowAlpha = 1;

                        currentRect.left = overshootRect.left * a1 + endRect.left * a2;
                        currentRect.right = overshootRect.right * a1 + endRect.right * a2;
                        currentRect.top = endRect.top;
                        currentRect.bottom = endRect.bottom;
                    }
                }
                else if (type == TransitionType.SHOW_NO_OVERSCALE)
                {
                    // Like SHOW but without the overshoot: the height grows over the first third,
                    // then the width grows straight to endRect.
                    float a2, a1;
                    if (this.progress < 1 / 3f)
                    {
                        a2 = this.progress / (1 / 3f);
                        a1 = 1 - a2;

                        arrowAlpha = a2;

                        currentRect.left = startRect.left;
                        currentRect.right = startRect.right;
                        currentRect.top = startRect.top * a1 + endRect.top * a2;
                        currentRect.bottom = startRect.bottom * a1 + endRect.bottom * a2;
                    }
                    else
                    {
                        // Dividing by 2/3 makes the width reach the end only at progress 1; this
                        // range runs from 1/3 to 1, matching the move animator.
                        a2 = (this.progress - 1 / 3f) / 0.6666666f;
                        a1 = 1 - a2;

                        arrowAlpha = 1;

                        currentRect.left = startRect.left * a1 + endRect.left * a2;
                        currentRect.right = startRect.right * a1 + endRect.right * a2;
                        currentRect.top = endRect.top;
                        currentRect.bottom = endRect.bottom;
                    }
                }

                // Any geometry change invalidates the cached path, so onDraw rebuilds it.
                cachedPath = null;

                changed = true;
            }
            else
            {
                changed = false;
            }

            if (changed)
            {
                // cancelTransition clears bubble, so a detached transition no longer invalidates
                // the view.
                if (bubble != null)
                {
                    ViewCompat.postInvalidateOnAnimation(bubble);
                }
            }
        }
    }

    /**
     * Takes whatever size the parent offers, whatever its mode; the children are measured later in
     * doLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * All placement happens in doLayout. When any child's geometry changed or a child was reset, a
     * redraw is posted so the frame repaints with new paths.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        boolean mustPurge = doLayout();
        if (mustPurge)
        {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    BubbleLayoutParams getLayoutParamsAt(int index)
    {
        return paramsOf(getChildAt(index));
    }

    /**
     * Casts without a type check; checkLayoutParams lets only BubbleLayoutParams through.
     */
    private static BubbleLayoutParams paramsOf(View child)
    {
        return (BubbleLayoutParams) (child != null ? child.getLayoutParams() : null);
    }

    /**
     * The newest child, at the highest index, is the active bubble. Unless
     * allowTransitionEndAnchor is set, none is returned while animating, so touch handling and
     * listener lookup ignore half-finished bubbles.
     */
    private View findAnchorView(boolean allowTransitionEndAnchor)
    {
        View view;
        if (!allowTransitionEndAnchor && isAnimating())
        {
            view = null;
        }
        else
        {
            int n = getChildCount();
            if (n > 0)
            {
                view = getChildAt(n - 1);
            }
            else
            {
                view = null;
            }
        }
        return view;
    }

    /**
     * Drops every cached outline and hit region and the transition's path, so the next draw
     * rebuilds them from the new geometry. Callers follow it with requestLayout.
     */
    private void invalidateLayout()
    {
        if (transition != null)
        {
            transition.cachedPath = null;
        }

        int n = getChildCount();
        for (int i = 0; i != n; i++)
        {
            BubbleLayoutParams params = getLayoutParamsAt(i);
            if (params != null)
            {
                params.clearPath();
            }
        }
    }

    /**
     * Returns whether a redraw is needed. With no room every child is reset. Otherwise each child
     * is sized by doMeasureChild into the shared metrics, then measured exactly and laid out at
     * metrics.childRect; a child that fails is reset.
     */
    private boolean doLayout()
    {
        boolean mustPurge = false;

        LayoutMetrics metrics = new LayoutMetrics(getWidth(), getHeight(), style, anchorPoint.x, anchorPoint.y, anchorOffset, anchorFlag, canIgnoreAnchorVisibility, showNavigationInFullscreen);
        if (!metrics.hasRoom())
        {
            TLALogger.debug("ViewBubble::doLayout: no chance for proper layout" +
                         " - content.w.max=" + metrics.contentWidthMax +
                         " content.w.min=" + metrics.minContentWidth +
                         " content.h.max=" + metrics.contentHeightMax);

            int n = getChildCount();
            for (int i = 0; i != n; i++)
            {
                View child = getChildAt(i);
                if (child != null)
                {
                    BubbleLayoutParams layout = paramsOf(child);
                    if (layout != null)
                    {
                        resetChild(child, layout);
                    }
                }
            }

            mustPurge = true;
        }
        else
        {
            Rect keyboardRect = null;

            Rect rootRect;
            rootRect = new Rect();
            // The global visible rect gives the bubble's screen top for the edit-text padding; an
            // empty rect skips that padding.
            getGlobalVisibleRect(rootRect);
            boolean wantKeyboardAdjust = !rootRect.isEmpty();

            int n = getChildCount();
            for (int i = 0; i != n; i++)
            {
                View child = getChildAt(i);
                if (child != null)
                {
                    BubbleLayoutParams layout = paramsOf(child);
                    if (layout != null)
                    {
                        boolean success = doMeasureChild(metrics, child, layout);
                        if (success)
                        {
                            // The child gets exactly its computed size, whatever it measured for
                            // wrap content.
                            child.measure(MeasureSpec.makeMeasureSpec(metrics.childRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(metrics.childRect.height(), MeasureSpec.EXACTLY));
                            child.layout(metrics.childRect.left, metrics.childRect.top, metrics.childRect.right, metrics.childRect.bottom);

                            // The metrics are shared, so changed is read right after each child,
                            // before the next child clears it.
                            mustPurge |= metrics.changed;

                            if (wantKeyboardAdjust)
                            {
                                // One scratch rect is created lazily and reused for every edit
                                // text in the pass.
                                if (keyboardRect == null)
                                {
                                    keyboardRect = new Rect();
                                }

                                RoundType roundType;
                                roundType = RoundType.CEIL;

                                int keyboardBottom;
                                // Screen y of the bubble's outer bottom; when the bubble sits
                                // above the anchor (arrowUp false), half the anchor's arrow width
                                // is added. A root top of 100, a bubble bottom of 500 and an arrow
                                // width of 30 give 615.
                                keyboardBottom = roundType.apply(rootRect.top + layout.bubbleRect.bottom + (!layout.arrowUp ? metrics.arrowWidth / 2 : 0));

                                setKeyboardPadding(child, keyboardBottom, keyboardRect);
                            }
                        }
                        else
                        {
                            resetChild(child, layout);

                            mustPurge = true;
                        }
                    }
                }
            }
        }

        return mustPurge;
    }

    // Pads every edit text in the tree so that its focus area reaches down to the given screen position.
    private static void setKeyboardPadding(View root, int keyboardBottom, Rect keyboardRect)
    {
        if (root != null)
        {
            // An edit text ends the search on its branch; its children are not visited.
            if (root instanceof ViewEditText)
            {
                ViewEditText rootAsEditText = (ViewEditText) root;
                if (rootAsEditText.superGlobalVisibleRect(keyboardRect, null))
                {
                    // The extra bottom focus padding extends the field down to keyboardBottom, and
                    // a field already below it gets 0. With keyboardBottom 615 and a field bottom
                    // of 560 the padding is 55.
                    rootAsEditText.setFocusExtraPadBottom(Math.max(0, keyboardBottom - keyboardRect.bottom));
                }
            }
            else if (root instanceof ViewGroup)
            {
                ViewGroup rootAsViewGroup = (ViewGroup)root;
                int n = rootAsViewGroup.getChildCount();
                for (int i = 0; i != n; i++)
                {
                    setKeyboardPadding(rootAsViewGroup.getChildAt(i), keyboardBottom, keyboardRect);
                }
            }
        }
    }

    /**
     * Computes one child's placement into params and metrics.childRect, and returns false for an
     * unusable size. It reports the limits, resolves the size, picks the arrow side, places the
     * content vertically then horizontally, positions the buttons, derives bubbleRect and centres
     * the child. Any change clears the cached path and sets metrics.changed.
     */
    @SuppressLint("WrongCall")
    private boolean doMeasureChild(LayoutMetrics metrics, View child, BubbleLayoutParams params)
    {
        int w, h;
        boolean dirty;
        Boolean selectedArrow;
        boolean r, rMax, fs;
        int l, t, rRight, rBottom;

        fs = (params != null) && params.fullscreen;

        metrics.changed = dirty = false;
        metrics.childRect.setEmpty();

        // The listener hears the limits on every pass, before sizing, so it can fit its content to
        // the space.
        if (params.anchorListener != null)
        {
            if (fs)
            {
                params.anchorListener.onArrowChanged(metrics.fullscreenContentWidth, metrics.fullscreenContentHeight, metrics.fullscreenContentHeight);
            }
            else
            {
                params.anchorListener.onArrowChanged(metrics.contentWidthMax, metrics.contentHeightMax, Math.max(metrics.arrowUpMaxHeight, metrics.arrowDownMaxHeight));
            }
        }

        w = params.width;
        h = params.height;

        // Fullscreen children always get the whole fullscreen content area, whatever size they
        // requested.
        if (fs)
        {
            w = metrics.fullscreenContentWidth;
            h = metrics.fullscreenContentHeight;
        }
        else
        {
            // A MATCH_PARENT width becomes the full content width. Zero, and any negative value
            // other than WRAP_CONTENT, is rejected.
            if (w == LayoutParams.MATCH_PARENT)
            {
                w = metrics.contentWidthMax;
            }
            else if (w <= 0 && w != LayoutParams.WRAP_CONTENT)
            {
                TLALogger.debug("ViewBubble::doMeasureChild: child - " + child + " - invalid layout.w=" + w);

                return false;
            }

            // A MATCH_PARENT height is rejected here; setChildView and measureChildView turn it
            // into WRAP_CONTENT beforehand.
            if (h <= 0 && h != LayoutParams.WRAP_CONTENT)
            {
                TLALogger.debug("ViewBubble::doMeasureChild: child - " + child + " - invalid layout.h=" + h);

                return false;
            }

            // Wrap-content sizes are measured against the content maxima with AT_MOST, and a fixed
            // dimension is passed as EXACTLY.
            if (w < 0 || h < 0)
            {
                int wSpec, hSpec;
                if (w == LayoutParams.WRAP_CONTENT)
                {
                    wSpec = MeasureSpec.makeMeasureSpec(metrics.contentWidthMax, MeasureSpec.AT_MOST);
                }
                else if (w == LayoutParams.MATCH_PARENT)
                {
                    wSpec = MeasureSpec.makeMeasureSpec(metrics.contentWidthMax, MeasureSpec.EXACTLY);
                }
                else
                {
                    wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                }
                if (h == LayoutParams.WRAP_CONTENT)
                {
                    hSpec = MeasureSpec.makeMeasureSpec(metrics.contentHeightMax, MeasureSpec.AT_MOST);
                }
                else
                {
                    hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                }

                child.measure(wSpec, hSpec);

                w = child.getMeasuredWidth();
                h = child.getMeasuredHeight();

                // A child that measures to zero on either axis cannot be placed.
                if (w <= 0)
                {
                    TLALogger.debug("ViewBubble::doMeasureChild: child - " + child + " - invalid measured.w=" + w);

                    return false;
                }

                if (h <= 0)
                {
                    TLALogger.debug("ViewBubble::doMeasureChild: child - " + child + " - invalid measured.h=" + h);

                    return false;
                }
            }

            // Sizes larger than the available room are clipped to the maxima.
            if (w > metrics.contentWidthMax)
            {
                w = metrics.contentWidthMax;
            }
            if (h > metrics.contentHeightMax)
            {
                h = metrics.contentHeightMax;
            }
        }

        if (!fs)
        {
            // decide whether the bubble goes below the anchor (arrow up) or above it
            if (metrics.arrowUpPref == null && arrowUpPrefMax)
            {
                // More room below the anchor puts the bubble below it (arrowUp true).
                r = (metrics.arrowDownMaxHeight > metrics.arrowUpMaxHeight);
            }
            else if ((metrics.arrowUpPref == null && !params.arrowUp) || (metrics.arrowUpPref != null && !metrics.arrowUpPref))
            {
                if (h <= metrics.arrowUpMaxHeight)
                {
                    r = false;
                }
                else if (h <= metrics.arrowDownMaxHeight)
                {
                    r = true;
                }
                else
                {
                    if (metrics.preferArrowUp != null)
                    {
                        r = metrics.preferArrowUp;
                    }
                    else if (metrics.arrowUpMaxHeight < metrics.arrowDownMaxHeight)
                    {
                        r = true;
                    }
                    else
                    {
                        r = false;
                    }
                }
            }
            else
            {
                // Mirror case for a bubble already below: below is tried first, so a bubble that
                // fits on both sides stays where it was.
                if (h <= metrics.arrowDownMaxHeight)
                {
                    r = true;
                }
                else if (h <= metrics.arrowUpMaxHeight)
                {
                    r = false;
                }
                else
                {
                    if (metrics.preferArrowUp != null)
                    {
                        r = metrics.preferArrowUp;
                    }
                    else if (metrics.arrowUpMaxHeight < metrics.arrowDownMaxHeight)
                    {
                        r = true;
                    }
                    else
                    {
                        r = false;
                    }
                }
            }
            if (r != params.arrowUp)
            {
                params.arrowUp = r;

                dirty = true;
            }

            // Later children in the same pass follow this side.
            metrics.arrowUpPref = params.arrowUp;

            selectedArrow = params.arrowUp;
        }
        else
        {
            selectedArrow = null;
        }

        rMax = false;

        // Fullscreen content is bottom-aligned inside the pads and starts after the left button
        // column. r false here means no arrow is drawn.
        if (selectedArrow == null)
        {
            r = false;

            l = RoundType.ROUND.apply(style.fullscreenPadHorz + style.fullscreenContentPadHorz);
            if (params.leftButton != null)
            {
                l = (int) (l + params.leftButton.width);
            }
            rRight = l + w;

            rBottom = metrics.height - RoundType.ROUND.apply(style.fullscreenPadVert + style.fullscreenContentPadVert);
            t = rBottom - h;
        }
        else
        {
            // Above the anchor, the content bottom sits bottomInset above it; below, the content
            // top sits maxVertInset under it. With anchorY 400 and bottomInset 30, the bottom is
            // at 370.
            if (!selectedArrow)
            {
                rBottom = RoundType.ROUND.apply(metrics.anchorY - metrics.bottomInset);
                t = rBottom - h;
            }
            else
            {
                t = RoundType.ROUND.apply(metrics.anchorY + metrics.maxVertInset);
                rBottom = t + h;
            }

            r = true;

            // Clamping the bubble into the view drops the arrow. The arrow comes back when the
            // clamped bubble still ends at least the no-arrow inset short of the anchor.
            if (canIgnoreAnchorPosition)
            {
                if (t < RoundType.CEIL.apply(metrics.topInset))
                {
                    r = false;

                    t = RoundType.CEIL.apply(metrics.topInset);
                    rBottom = t + h;
                }
                else if (rBottom > RoundType.FLOOR.apply(metrics.height - metrics.cornerPlusFrame))
                {
                    r = false;

                    rBottom = RoundType.FLOOR.apply(metrics.height - metrics.cornerPlusFrame);
                    t = rBottom - h;
                }

                if (!r)
                {
                    if (!selectedArrow)
                    {
                        if (rBottom <= RoundType.ROUND.apply(metrics.anchorY - metrics.bottomInsetNoArrow))
                        {
                            r = true;
                        }
                    }
                    else
                    {
                        if (t >= RoundType.ROUND.apply(metrics.anchorY + metrics.maxVertInsetAlt))
                        {
                            r = true;
                        }
                    }
                }
            }

            // Content is never narrower than the arrow base. It is centred on the anchor x and
            // then pushed away from the view edges.
            int actualContentWidth = Math.max(w, metrics.minContentWidth);

            l = RoundType.ROUND.apply(metrics.anchorX - actualContentWidth / 2f);
            rRight = l + actualContentWidth;

            int edgePadLeft, edgePadRight;
            edgePadLeft = RoundType.CEIL.apply(metrics.edgePadLeft);
            edgePadRight = RoundType.CEIL.apply(metrics.edgePadRight);
            // Both edges are first tested against edgePadLeft. A bubble pushed against the right
            // edge gets rMax, which moves the button to its left corner.
            if (l < edgePadLeft)
            {
                l = edgePadLeft;
                rRight = l + actualContentWidth;
            }
            else if (rRight > metrics.width - edgePadLeft)
            {
                rRight = metrics.width - edgePadLeft;
                l = rRight - actualContentWidth;

                rMax = true;
            }

            // The button side needs the wider edgePadRight. If the right edge crosses that limit,
            // the button moves left, and if the bubble is then too far left it is aligned to the
            // right edge again. With width 400, pads 20 and 34, content 300 and anchor x 320, the
            // content ends at 80..380 with rMax.
            if (rRight > metrics.width - edgePadRight)
            {
                rMax = true;

                if (l < edgePadRight)
                {
                    rRight = metrics.width - edgePadLeft;
                    l = rRight - actualContentWidth;
                }
            }
        }

        // Only real changes mark the child dirty, so a stable layout keeps its cached path.
        if (params.contentRect.left != l || params.contentRect.top != t || params.contentRect.right != rRight || params.contentRect.bottom != rBottom)
        {
            params.contentRect.set(l, t, rRight, rBottom);
            dirty = true;
        }

        if (params.drawArrow != r)
        {
            params.drawArrow = r;
            dirty = true;
        }

        float x, y;
        if (selectedArrow == null)
        {
            // The fullscreen inner button sits in the top-right corner inside the outer pads, and
            // the side buttons are centred vertically on the content.
            x = metrics.width - style.fullscreenPadHorz - style.fullscreenButtonWidth;
            y = style.fullscreenPadVert;

            if (params.leftButton != null)
            {
                if (params.leftButton.setBounds(style.fullscreenPadHorz, params.contentRect.centerY() - params.leftButton.height / 2, params.leftButton.width, params.leftButton.height, false))
                {
                    // The touch area reaches half a button beyond the left and top edges and a
                    // full button beyond the right and bottom: a 40 px button at (100, 50) gets
                    // (80, 30, 180, 130). It is recomputed only when setBounds returns true.
                    params.leftButton.bounds.set(params.leftButton.left - params.leftButton.width / 2, params.leftButton.top - params.leftButton.height / 2, params.leftButton.left + 2 * params.leftButton.width, params.leftButton.top + 2 * params.leftButton.height);
                    dirty = true;
                }
            }
            if (params.rightButton != null)
            {
                if (params.rightButton.setBounds(metrics.width - style.fullscreenPadHorz - style.fullscreenButtonWidth, params.contentRect.centerY() - params.rightButton.height / 2, params.rightButton.width, params.rightButton.height, false))
                {
                    params.rightButton.bounds.set(params.rightButton.left - params.rightButton.width / 2, params.rightButton.top - params.rightButton.height / 2, params.rightButton.left + 2 * params.rightButton.width, params.rightButton.top + 2 * params.rightButton.height);
                    dirty = true;
                }
            }
        }
        else
        {
            // The button overlaps the content's top corner by buttonRadius, on the right or, with
            // rMax, on the left. For content right 300 and top 100 with a 40 px button, it is
            // placed at (285.86, 74.14).
            x = (!rMax ? params.contentRect.right - style.buttonRadius : params.contentRect.left - style.buttonWidth + style.buttonRadius);
            y = params.contentRect.top - style.buttonWidth + style.buttonRadius;
        }
        if (params.innerButton != null)
        {
            if (params.innerButton.setBounds(x, y, params.innerButton.width, params.innerButton.height, false))
            {
                params.innerButton.bounds.set(params.innerButton.left - params.innerButton.width / 2, params.innerButton.top - params.innerButton.height / 2, params.innerButton.left + 2 * params.innerButton.width, params.innerButton.top + 2 * params.innerButton.height);
                dirty = true;
            }
        }

        // A fullscreen bubble covers the whole view.
        if (selectedArrow == null)
        {
            params.bubbleRect.set(0, 0, metrics.width, metrics.height);
        }
        else
        {
            params.bubbleRect.set(params.contentRect);
            // The pads are swapped with rMax because the wider pad belongs on the button's side.
            if (rMax)
            {
                params.bubbleRect.left -= metrics.edgePadRight;
                params.bubbleRect.right += metrics.edgePadLeft;
            }
            else
            {
                params.bubbleRect.left -= metrics.edgePadLeft;
                params.bubbleRect.right += metrics.edgePadRight;
            }

            // The vertical margins add the arrow side's inset: maxVertInset above a bubble below
            // the anchor, and bottomInset under a bubble above it. Where no arrow is drawn, only
            // the corner inset is added at the bottom.
            if (params.drawArrow)
            {
                if (params.arrowUp)
                {
                    params.bubbleRect.top -= metrics.maxVertInset;
                    params.bubbleRect.bottom += metrics.cornerPlusFrame;
                }
                else
                {
                    params.bubbleRect.top -= metrics.topInset;
                    params.bubbleRect.bottom += metrics.bottomInset;
                }
            }
            else
            {
                params.bubbleRect.top -= metrics.topInset;
                params.bubbleRect.bottom += metrics.cornerPlusFrame;
            }
        }

        // The child is centred horizontally in contentRect, which is wider than the child when
        // minContentWidth applies: a width of 10 in a 24-wide rect starts 7 px in.
        metrics.childRect.left = params.contentRect.left + (params.contentRect.width() - w) / 2;
        metrics.childRect.top = params.contentRect.top;

        metrics.childRect.right = metrics.childRect.left + w;
        metrics.childRect.bottom = metrics.childRect.top + h;

        if (dirty)
        {
            params.clearPath();

            metrics.changed = true;
        }

        return true;
    }

    /**
     * Clears the content so the child is neither drawn nor used as a morph source, and lays the
     * view out at (-1, -1, -1, -1), an empty frame.
     */
    private void resetChild(View child, BubbleLayoutParams layout)
    {
        if (layout != null)
        {
            layout.reset();
        }

        if (child != null)
        {
            child.layout(-1, -1, -1, -1);
        }
    }

    /**
     * True only while transitionAnimator is set, on API levels that support it.
     */
    protected boolean isAnimating()
    {
        return ANIMATION_SUPPORTED && transitionAnimator != null;
    }

    /**
     * Ends the running animator, which applies its final values, and detaches the transition so it
     * stops invalidating this view. It invalidates once if anything was dropped.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void cancelTransition()
    {
        boolean dirty;
        if (ANIMATION_SUPPORTED && transitionAnimator != null)
        {
            transitionAnimator.end();
            transitionAnimator = null;
            dirty = true;
        }
        else
        {
            dirty = false;
        }

        if (transition != null)
        {
            transition.bubble = null;
            transition = null;

            dirty = true;
        }

        if (dirty)
        {
            invalidate();
        }
    }

    /**
     * Moves the lifecycle to the given state; subclasses hear of it before and after.
     */
    public final boolean setState(HelperViewController.State state)
    {
        // Both hooks run even when moveToState returns false.
        onStateChanging();
        boolean result = lifecycle.moveToState(state);
        onStateChanged();
        return result;
    }

    protected void onStateChanging()
    {
    }

    protected void onStateChanged()
    {
    }

    /**
     * Detaches the hierarchy listener first, so later removals do not destroy lifecycles a second
     * time. It then stops any transition and moves each child's lifecycle to DESTROYED, leaving
     * the views attached.
     */
    protected void destroyChildren()
    {
        setOnHierarchyChangeListener(null);

        cancelTransition();

        int n = getChildCount();
        for (int i = 0; i != n; i++)
        {
            BubbleLayoutParams params = getLayoutParamsAt(i);
            if (params != null)
            {
                params.lifecycle.moveToState(HelperViewController.State.DESTROYED);
            }
        }
    }

    /**
     * Dry run: computes where the child would go for an explicit anchor without adding it, using
     * temporary params without an inner button, and returns their outer bubbleRect. It returns
     * null when there is no child, no room or an invalid size. Side effects: the child is measured
     * and the listener's onArrowChanged is called.
     */
    public RectF measureChildView(View child, BubbleListener listener, boolean fullscreen, float anchorX, float anchorY, float arrowWidth, Boolean arrowUp)
    {
        RectF childBounds;

        if (child == null)
        {
            TLALogger.debug("ViewBubble::measureChildView: no view");

            childBounds = null;
        }
        else
        {
            LayoutMetrics metrics = new LayoutMetrics(getWidth(), getHeight(), style, anchorX, anchorY, arrowWidth, arrowUp, canIgnoreAnchorVisibility, showNavigationInFullscreen);
            if (!metrics.hasRoom())
            {
                TLALogger.debug("ViewBubble::measureChildView: layout data is invalid");

                childBounds = null;
            }
            else
            {
                int n = getChildCount();
                if (n > 0)
                {
                    BubbleLayoutParams params;
                    params = getLayoutParamsAt(n - 1);
                    // Starts from the current bubble's side, so the result matches what a real
                    // swap would choose.
                    if (params != null && params.hasContent())
                    {
                        metrics.arrowUpPref = params.arrowUp;
                    }
                }

                ViewGroup.LayoutParams layoutParams;
                layoutParams = child.getLayoutParams();

                int finalChildWidth;
                finalChildWidth = (layoutParams != null ? layoutParams.width : LayoutParams.WRAP_CONTENT);

                int finalChildHeight;
                // A MATCH_PARENT height becomes WRAP_CONTENT because doMeasureChild rejects it.
                finalChildHeight = (layoutParams != null && layoutParams.height != LayoutParams.MATCH_PARENT ? layoutParams.height : LayoutParams.WRAP_CONTENT);

                BubbleLayoutParams params;
                params = new BubbleLayoutParams(this, finalChildWidth, finalChildHeight, null, fullscreen, showNavigationInFullscreen, null);
                params.anchorListener = listener;

                boolean success;
                success = doMeasureChild(metrics, child, params);
                if (!success)
                {
                    TLALogger.debug("ViewBubble::measureChildView: doMeasureChild failed");

                    childBounds = null;
                }
                else
                {
                    childBounds = params.bubbleRect;
                }
            }
        }

        return childBounds;
    }

    /**
     * Replaces the shown content with child and returns true only if an animated transition
     * started. Otherwise the older children are removed and the new one is ACTIVATED at once. It
     * requires an activated lifecycle and a non-null child that is not already added, and it ends
     * any running transition first.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean setChildView(View child, ButtonType button, BubbleListener listener, boolean fullscreen, boolean animated, TransitionType contentAnimation, long delayMs)
    {
        boolean transitioning;

        if (!lifecycle.isActivated())
        {
            TLALogger.debug("ViewBubble::setChildView: not activated");

            transitioning = false;
        }
        else if (child == null)
        {
            TLALogger.debug("ViewBubble::setChildView: no view");

            transitioning = false;
        }
        else if (indexOfChild(child) >= 0)
        {
            TLALogger.debug("ViewBubble::setChildView: already set");

            transitioning = false;
        }
        else
        {
            cancelTransition();

            ViewUtils.hideKeyboard(this);

            boolean animate;
            // Fullscreen children are never animated.
            animate = (ANIMATION_SUPPORTED && animated);

            // transform from the single current bubble into the new one when possible
            BubbleLayoutParams oldParams;
            View oldView;
            boolean transform;
            if (!animate)
            {
                transform = false;

                oldParams = null;
                oldView = null;
            }
            else if (fullscreen)
            {
                animate = false;
                transform = false;

                oldParams = null;
                oldView = null;
            }
            else
            {
                int n;
                n = getChildCount();
                // A morph needs exactly one current child that has content and is not fullscreen;
                // anything else falls back to a fresh show.
                if (n != 1)
                {
                    transform = false;

                    oldParams = null;
                    oldView = null;
                }
                else
                {
                    oldView = getChildAt(n - 1);
                    if (oldView == null)
                    {
                        transform = false;

                        oldParams = null;
                    }
                    else
                    {
                        oldParams = paramsOf(oldView);
                        if (oldParams == null)
                        {
                            transform = false;
                        }
                        else if (!oldParams.hasContent())
                        {
                            transform = false;
                        }
                        else if (oldParams.fullscreen)
                        {
                            transform = false;
                        }
                        else
                        {
                            transform = true;
                        }
                    }
                }
            }

            // Without a morph the old views are removed now, and onChildViewRemoved destroys their
            // lifecycles. With a morph the old view stays at index 0 during the animation.
            if (!transform)
            {
                removeAllViews();
            }

            ViewGroup.LayoutParams layoutParams;
            layoutParams = child.getLayoutParams();

            int finalChildWidth;
            finalChildWidth = (layoutParams != null ? layoutParams.width : LayoutParams.WRAP_CONTENT);

            int finalChildHeight;
            finalChildHeight = (layoutParams != null && layoutParams.height != LayoutParams.MATCH_PARENT ? layoutParams.height : LayoutParams.WRAP_CONTENT);

            BubbleLayoutParams params;
            params = new BubbleLayoutParams(this, finalChildWidth, finalChildHeight, button, fullscreen, showNavigationInFullscreen, listener);

            // doLayout runs at once, so contentRect is known before the transition is set up.
            addView(child, -1, params);

            doLayout();
            invalidate();

            params.lifecycle.moveToState(HelperViewController.State.CREATED);

            // A child whose layout failed has no content and is shown without animation.
            transitioning = animate && params.hasContent();
            if (!transitioning)
            {
                // Only the newest child is kept.
                int n = getChildCount();
                if (n > 1)
                {
                    removeViews(0, n - 1);
                }

                params.lifecycle.moveToState(HelperViewController.State.ACTIVATED);

                onLayoutSettled();
            }
            else
            {
                if (transform)
                {
                    // The old child's lifecycle ends now, while its view keeps fading out.
                    oldParams.lifecycle.moveToState(HelperViewController.State.DESTROYED);
                }

                transition = new BubbleTransition(this);

                AnimatorSet animator;
                animator = new AnimatorSet();
                if (transform)
                {
                    ObjectAnimator hideBubble, move, showBubble;
                    int rawDuration, moveDuration;

                    ObjectAnimator buttonAlphaA = null;

                    transition.prepareTransform(oldParams, params, this, showButtonInTransition);

                    rawDuration = getResources().getInteger(R.integer.animation_bubble_hide);

                    // Sequence: the old view fades out, and its button too if the button does not
                    // move with the frame; then the frame morphs; then the new child and its
                    // button fade in together.
                    oldView.setVisibility(View.VISIBLE);

                    hideBubble = ObjectAnimator.ofFloat(oldView, "Alpha", oldView.getAlpha(), 0);
                    hideBubble.setDuration(rawDuration);
                    hideBubble.setInterpolator(new AccelerateInterpolator());
                    if (oldParams.innerButton != null && !transition.animateButtons)
                    {
                        buttonAlphaA = ObjectAnimator.ofFloat(oldParams.innerButton, "Alpha", oldParams.innerButton.getAlpha(), 0);
                        buttonAlphaA.setDuration(rawDuration);
                        buttonAlphaA.setInterpolator(new AccelerateInterpolator());

                        animator.playTogether(hideBubble, buttonAlphaA);
                    }
                    else
                    {
                        animator.play(hideBubble);
                    }

                    int moveDurationFactor = 1;
                    moveDuration = getResources().getInteger(R.integer.animation_bubble_move) * moveDurationFactor;

                    move = ObjectAnimator.ofFloat(transition, "Value", 0, 1);
                    move.setDuration(moveDuration);
                    move.setInterpolator(new AccelerateDecelerateInterpolator());

                    // Each playSequentially call links the listed animators, so move starts after
                    // the old view's fade and, when present, after the old button's fade.
                    animator.playSequentially(hideBubble, move);
                    if (buttonAlphaA != null)
                    {
                        animator.playSequentially(buttonAlphaA, move);
                    }

                    rawDuration = getResources().getInteger(R.integer.animation_bubble_show);

                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(0);

                    showBubble = ObjectAnimator.ofFloat(child, "Alpha", 0, 1);
                    showBubble.setDuration(rawDuration);
                    showBubble.setInterpolator(new DecelerateInterpolator());

                    animator.playSequentially(move, showBubble);

                    if (params.innerButton != null && !transition.animateButtons)
                    {
                        // The new button starts hidden and fades in after the morph, alongside the
                        // child.
                        params.innerButton.setAlpha(0);

                        buttonAlphaA = ObjectAnimator.ofFloat(params.innerButton, "Alpha", 0, 1);
                        buttonAlphaA.setDuration(moveDuration);
                        buttonAlphaA.setInterpolator(new DecelerateInterpolator());

                        animator.playTogether(showBubble, buttonAlphaA);
                        animator.playSequentially(move, buttonAlphaA);
                    }
                }
                else
                {
                    // A fresh show grows the frame from the arrow and then fades the child in.
                    // SHOW_NO_OVERSCALE replaces the extrude and contract steps with one move from
                    // 1/3 to 1 over their combined duration.
                    transition.prepareShow(params.contentRect, params.arrowUp, params.drawArrow, style, anchorPoint.x, contentAnimation);

                    child.setVisibility(View.VISIBLE);
                    child.setAlpha(0);

                    int rawDurationGrow, rawDurationExtrude, rawDurationContract, rawDurationShowChild;
                    rawDurationGrow = getResources().getInteger(R.integer.animation_bubble_grow);
                    rawDurationExtrude = getResources().getInteger(R.integer.animation_bubble_extend);
                    rawDurationContract = getResources().getInteger(R.integer.animation_bubble_contract);
                    rawDurationShowChild = getResources().getInteger(R.integer.animation_bubble_show);

                    ObjectAnimator showBubble;
                    if (transition.type == TransitionType.SHOW_NO_OVERSCALE)
                    {
                        ObjectAnimator grow = ObjectAnimator.ofFloat(transition, "Value", 0, 1 / 3f);
                        grow.setDuration(rawDurationGrow);

                        ObjectAnimator move = ObjectAnimator.ofFloat(transition, "Value", 1 / 3f, 1);
                        move.setDuration(rawDurationExtrude + rawDurationContract);
                        move.setInterpolator(new AccelerateDecelerateInterpolator());

                        showBubble = ObjectAnimator.ofFloat(child, "Alpha", 0, 1);
                        showBubble.setDuration(rawDurationShowChild);
                        showBubble.setInterpolator(new DecelerateInterpolator());

                        animator.playSequentially(grow, move, showBubble);
                    }
                    else
                    {
                        ObjectAnimator grow = ObjectAnimator.ofFloat(transition, "Value", 0, 1 / 3f);
                        grow.setDuration(rawDurationGrow);

                        ObjectAnimator extrude = ObjectAnimator.ofFloat(transition, "Value", 1 / 3f, 2 / 3f);
                        extrude.setDuration(rawDurationExtrude);
                        extrude.setInterpolator(new AccelerateInterpolator());

                        ObjectAnimator contract = ObjectAnimator.ofFloat(transition, "Value", 2 / 3f, 1);
                        contract.setDuration(rawDurationContract);
                        contract.setInterpolator(new DecelerateInterpolator());

                        showBubble = ObjectAnimator.ofFloat(child, "Alpha", 0, 1);
                        showBubble.setDuration(rawDurationShowChild);
                        showBubble.setInterpolator(new DecelerateInterpolator());

                        animator.playSequentially(grow, extrude, contract, showBubble);
                    }

                    // The start delay applies only to fresh shows.
                    if (delayMs > 0)
                    {
                        animator.setStartDelay(delayMs);
                    }
                }

                // The end listener receives the animator set. transitionAnimator is stored so
                // isAnimating and cancelTransition can see it.
                animator.addListener(new BubbleAnimationEndListener(this, animator));
                animator.start();

                transitionAnimator = animator;

                // Called in both branches, so subclasses hear of the new layout whether or not it
                // animates.
                onLayoutSettled();
            }
        }

        return transitioning;
    }

    protected void onLayoutSettled()
    {
    }

    public void setListenerCancel(View.OnClickListener listener)
    {
        cancelListener = listener;
    }

    public void setListenerButton(ButtonClickListener listener)
    {
        buttonListener = listener;
    }

    /**
     * Returns the newest child's listener, or null while animating or when there are no children.
     */
    public BubbleListener getChildListenerActive()
    {
        BubbleListener listener;

        View view = findAnchorView(false);
        if (view != null)
        {
            BubbleLayoutParams params;
            params = paramsOf(view);
            if (params != null)
            {
                listener = params.anchorListener;
            }
            else
            {
                listener = null;
            }
        }
        else
        {
            listener = null;
        }

        return listener;
    }

    /**
     * Only BubbleLayoutParams are accepted, which paramsOf relies on when casting.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        boolean valid;

        if (!super.checkLayoutParams(p))
        {
            TLALogger.debug("ViewBubble::checkLayoutParams: super failed");

            valid = false;
        }
        else if (!(p instanceof ViewBubble.BubbleLayoutParams))
        {
            TLALogger.debug("ViewBubble::checkLayoutParams: not mine");

            valid = false;
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // buttons collected in onDraw are drawn on top of the children
        if (pendingButton != null)
        {
            pendingButton.draw(canvas);
            pendingButton = null;
        }
        if (pendingLeftButton != null)
        {
            pendingLeftButton.draw(canvas);
            pendingLeftButton = null;
        }
        if (pendingRightButton != null)
        {
            pendingRightButton.draw(canvas);
            pendingRightButton = null;
        }
    }

    /**
     * Draws the newest child's frame or, during a transition, the morphing frame. A TRANSFORM at
     * progress 0 still draws the old child at index 0, and progress 1 draws the new one. In
     * between, the path from currentRect is drawn with arrowAlpha plus the moving button, and the
     * method returns before queuing any buttons.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        BubbleLayoutParams params;

        int n;
        n = getChildCount();
        if (n > 0)
        {
            if (transition != null)
            {
                if (transition.type == TransitionType.TRANSFORM && transition.progress <= 0)
                {
                    params = getLayoutParamsAt(0);
                }
                else if (transition.progress >= 1)
                {
                    params = getLayoutParamsAt(n - 1);
                }
                else
                {
                    if (transition.cachedPath == null)
                    {
                        transition.cachedPath = buildBubblePath(null, style, transition.currentRect.left, transition.currentRect.top, transition.currentRect.width(), transition.currentRect.height(), anchorPoint.x, transition.anchorBelowStart, transition.endAnchorBelow);
                    }

                    framePainter.drawFrame(canvas, transition.cachedPath, transition.arrowAlpha);

                    if (transition.startButton != null)
                    {
                        BubbleButton button;
                        button = transition.startButton;
                        // The button position is its stored offset added to the moving rect's
                        // chosen side edge and top, so the button follows the bubble.
                        button.drawAt(canvas, (transition.startLeftSide ? transition.currentRect.left : transition.currentRect.right) + button.left, transition.startButton.top + transition.currentRect.top, 1);
                    }

                    return;
                }
            }
            else
            {
                params = getLayoutParamsAt(n - 1);
            }

            if (params != null && params.hasContent())
            {
                // Fullscreen children draw the backdrop over bubbleRect, which covers the whole
                // view.
                if (params.fullscreen)
                {
                    fillPainter.drawFill(canvas, params.bubbleRect, 1);
                }
                else
                {
                    // The outline and hit region are built here, after layout cleared them;
                    // touches before this draw count as outside.
                    if (params.outlinePath == null)
                    {
                        params.setOutline(buildBubblePath(null, style, params.contentRect.left, params.contentRect.top, params.contentRect.width(), params.contentRect.height(), anchorPoint.x, params.arrowUp, params.drawArrow));
                    }

                    framePainter.drawFrame(canvas, params.outlinePath, 1);
                }

                // Buttons are queued for dispatchDraw so they appear over the child views.
                if (params.innerButton != null)
                {
                    pendingButton = params.innerButton;
                }
                if (params.leftButton != null)
                {
                    pendingLeftButton = params.leftButton;
                }
                if (params.rightButton != null)
                {
                    pendingRightButton = params.rightButton;
                }
            }
        }
    }

    /**
     * A release or cancel ends an active button press; a cancel passes null, so no click fires.
     * Other events start a gesture only while no press is active. Unhandled events go on to
     * View.onTouchEvent.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean handled;

        int action = MotionEventCompat.getActionMasked(e);

        boolean cancelled = (action == MotionEvent.ACTION_CANCEL);
        if (cancelled || action == MotionEvent.ACTION_UP)
        {
            if (!touchTracker.active)
            {
                touchTracker.reset();

                handled = false;
            }
            else
            {
                touchTracker.finishTouch((cancelled ? null : e));

                handled = true;
            }
        }
        else
        {
            handled = !touchTracker.active && touchTracker.beginTouch(e);
        }

        if (!handled)
        {
            handled = super.onTouchEvent(e);
        }

        return handled;
    }

    /**
     * Forgets any half-finished press, so a reattached view starts with no press.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        touchTracker.reset();

        super.onDetachedFromWindow();
    }

    /**
     * Returns the arrow's centre x and half width. The half width is capped at half the rect
     * width, and the centre is clamped so the arrow stays inside the rect: a rect of 100..300 with
     * half width 12 and anchor x 50 gives 112.
     */
    private static Pair<Float, Float> computeArrowOffset(BubbleStyle style, float rLeft, float rTop, float rWidth, float rHeight, float anchorX)
    {
        float arrowWidth2 = Math.min(style.arrowWidth2, rWidth / 2);
        float arrowLeft = Math.min(Math.max(rLeft + arrowWidth2, anchorX), rLeft + rWidth - arrowWidth2);

        return new Pair<Float, Float>(arrowLeft, arrowWidth2);
    }

    /**
     * Traces the rounded frame around the content rect extended by cornerRadius on every side,
     * running down the left edge, across the bottom, up the right and back along the top. When
     * drawArrow is set, a triangle is inserted in the top edge if arrowUp or in the bottom edge
     * otherwise, its tip arrowHeight outside the edge at the clamped anchor x. The out path is
     * reused when given.
     */
    private static Path buildBubblePath(Path out, BubbleStyle style, float rLeft, float rTop, float rWidth, float rHeight, float anchorX, boolean arrowUp, boolean drawArrow)
    {
        float cornerDiameter2 = style.cornerRadius * 2;

        float arrowWidth2 = Math.min(style.arrowWidth2, rWidth / 2);
        float arrowLeft = Math.min(Math.max(rLeft + arrowWidth2, anchorX), rLeft + rWidth - arrowWidth2);

        float left, top, right, bottom;
        left = rLeft - style.cornerRadius;
        top = rTop - style.cornerRadius;
        right = rLeft + rWidth + style.cornerRadius;
        bottom = rTop + rHeight + style.cornerRadius;

        Path path;
        if (out != null)
        {
            path = out;
            path.reset();
        }
        else
        {
            path = new Path();
        }
        // Reserves room in the path for the points added below.
        path.incReserve(12);

        if (arrowUp)
        {
            path.moveTo(left, top + style.cornerRadius);
            path.lineTo(left, bottom - style.cornerRadius);
            // Each corner is a quarter arc with a sweep of -90 degrees, inside the square bounding
            // that corner's circle.
            path.arcTo(new RectF(left, bottom - cornerDiameter2, left + cornerDiameter2, bottom), 180, -90);
            path.lineTo(right - style.cornerRadius, bottom);
            path.arcTo(new RectF(right - cornerDiameter2, bottom - cornerDiameter2, right, bottom), 90, -90);
            path.lineTo(right, top + style.cornerRadius);
            path.arcTo(new RectF(right - cornerDiameter2, top, right, top + cornerDiameter2), 0, -90);
            if (drawArrow)
            {
                path.lineTo(arrowLeft + arrowWidth2, top);
                path.lineTo(arrowLeft, top - style.arrowHeight);
                path.lineTo(arrowLeft - arrowWidth2, top);
            }
            path.lineTo(left + style.cornerRadius, top);
            path.arcTo(new RectF(left, top, left + cornerDiameter2, top + cornerDiameter2), -90, -90);
        }
        else
        {
            path.moveTo(left, top + style.cornerRadius);
            path.lineTo(left, bottom - style.cornerRadius);
            path.arcTo(new RectF(left, bottom - cornerDiameter2, left + cornerDiameter2, bottom), 180, -90);
            if (drawArrow)
            {
                path.lineTo(arrowLeft - arrowWidth2, bottom);
                path.lineTo(arrowLeft, bottom + style.arrowHeight);
                path.lineTo(arrowLeft + arrowWidth2, bottom);
            }
            path.lineTo(right - style.cornerRadius, bottom);
            path.arcTo(new RectF(right - cornerDiameter2, bottom - cornerDiameter2, right, bottom), 90, -90);
            path.lineTo(right, top + style.cornerRadius);
            path.arcTo(new RectF(right - cornerDiameter2, top, right, top + cornerDiameter2), 0, -90);
            path.lineTo(left + style.cornerRadius, top);
            path.arcTo(new RectF(left, top, left + cornerDiameter2, top + cornerDiameter2), -90, -90);
        }

        return path;
    }
}
