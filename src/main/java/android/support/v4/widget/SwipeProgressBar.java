/*
 * Draws an indeterminate bar inside bounds. start() and stop() stamp the animation clock and ask
 * the parent to redraw. Each draw call paints the current frame and, while running or finishing,
 * posts another invalidate, so frames continue until the finish wipe ends. Only draw resets
 * finishTime to zero, and that zero is what isRunning and draw use to tell that the wipe is over.
 */
package android.support.v4.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * The thin horizontal progress bar of the older support SwipeRefreshLayout (its SwipeProgressBar):
 * coloured circles grow from the centre of the bar in turn while it runs, and a clear circle wipes
 * it away when it stops. The parent view calls draw from its own draw pass.
 */
public class SwipeProgressBar {

    private static final int COLOR1 = 0xB3000000;
    private static final int COLOR2 = 0x80000000;
    private static final int COLOR3 = 0x4d000000;
    private static final int COLOR4 = 0x1a000000;

    /**
     * One full cycle of the four circles lasts this long.
     */
    private static final int ANIMATION_DURATION_MS = 2000;
    /**
     * The clear wipe that follows stop() lasts this long.
     */
    private static final int FINISH_ANIMATION_DURATION_MS = 1000;

    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    private final Paint paint = new Paint();
    private final RectF clipRect = new RectF();
    /**
     * Both times come from AnimationUtils.currentAnimationTimeMillis(), the same clock draw reads.
     * finishTime stays positive only while the wipe runs.
     */
    private long startTime;
    private long finishTime;
    private boolean running;

    private int color1 = COLOR1;
    private int color2 = COLOR2;
    private int color3 = COLOR3;
    private int color4 = COLOR4;

    private final View parent;
    private final Rect bounds = new Rect();

    public SwipeProgressBar(View parent) {
        this.parent = parent;
    }

    /** Sets the four colours of the bar, given as colour resource ids. */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        color1 = ContextCompat.getColor(parent.getContext(), colorRes1);
        color2 = ContextCompat.getColor(parent.getContext(), colorRes2);
        color3 = ContextCompat.getColor(parent.getContext(), colorRes3);
        color4 = ContextCompat.getColor(parent.getContext(), colorRes4);
    }

    public void start() {
        // Repeated start calls keep the original start time, so the cycle does not jump.
        if (!running) {
            startTime = AnimationUtils.currentAnimationTimeMillis();
            running = true;
            parent.postInvalidate();
        }
    }

    public void stop() {
        // Stopping an idle bar does nothing, so finishTime is never stamped without a run.
        if (running) {
            finishTime = AnimationUtils.currentAnimationTimeMillis();
            running = false;
            parent.postInvalidate();
        }
    }

    /** @return whether the bar runs or is still wiping itself away */
    public boolean isRunning() {
        return running || finishTime > 0;
    }

    /** Redraws the bar in its parent. */
    public void refresh() {
        parent.postInvalidate();
    }

    public void draw(Canvas canvas) {
        // The bar is idle; nothing is drawn and no further frame is requested.
        if (!running && finishTime <= 0) {
            return;
        }

        final int width = bounds.width();
        final float cx = bounds.exactCenterX();
        final float cy = bounds.exactCenterY();
        // The save count is kept so a single restoreToCount can later undo both the clip and any
        // layer pushed below.
        final int restoreCount = canvas.save();
        canvas.clipRect(bounds);

        long now = AnimationUtils.currentAnimationTimeMillis();
        long elapsed = (now - startTime) % ANIMATION_DURATION_MS;
        long iterations = (now - startTime) / ANIMATION_DURATION_MS;
        // Progress through the cycle runs from 0 to 100, at one unit per 20 ms. For example, 1000
        // ms gives 50.
        float rawProgress = (elapsed / (ANIMATION_DURATION_MS / 100f));

        // Once stopped, the finish animation runs: a clear layer grows from the centre.
        if (!running) {
            // After the full second the wipe is done: finishTime returns to 0, the canvas is
            // restored, and no further frame is posted.
            if ((now - finishTime) >= FINISH_ANIMATION_DURATION_MS) {
                finishTime = 0;
                canvas.restoreToCount(restoreCount);
                return;
            }

            float pct = (now - finishTime) / (float) FINISH_ANIMATION_DURATION_MS;
            // width/2 is integer division. For example, a width of 300 at half of the interpolated
            // wipe gives a clear radius of 75 on each side of the centre.
            float clearRadius = width / 2 * INTERPOLATOR.getInterpolation(pct);
            clipRect.set(cx - clearRadius, bounds.top, cx + clearRadius, bounds.bottom);
            // From here on the drawing goes through a layer with alpha 0 over the span being
            // cleared; restoreToCount below also pops it.
            canvas.saveLayerAlpha(clipRect, 0);
        }

        // First fill with the colour that the last circle left.
        if (iterations == 0) {
            // During the first cycle the background stays color1; later cycles fill with the
            // colour the previous circle left behind.
            canvas.drawColor(color1);
        } else if (rawProgress < 25) {
            canvas.drawColor(color4);
        } else if (rawProgress < 50) {
            canvas.drawColor(color1);
        } else if (rawProgress < 75) {
            canvas.drawColor(color2);
        } else {
            canvas.drawColor(color3);
        }

        // Then up to four overlapping circles, each growing over half of the cycle.
        if (rawProgress <= 25) {
            // Each circle grows over 50 units of progress, which is half a cycle, so up to three
            // overlap. At rawProgress 50, color2 is full (1.0), color3 is half grown (0.5) and
            // color4 is just starting (0).
            drawCircle(canvas, cx, cy, color1, ((rawProgress + 25) * 2) / 100f);
        }
        if (rawProgress <= 50) {
            drawCircle(canvas, cx, cy, color2, (rawProgress * 2) / 100f);
        }
        if (rawProgress >= 25 && rawProgress <= 75) {
            drawCircle(canvas, cx, cy, color3, ((rawProgress - 25) * 2) / 100f);
        }
        if (rawProgress >= 50) {
            drawCircle(canvas, cx, cy, color4, ((rawProgress - 50) * 2) / 100f);
        }
        if (rawProgress >= 75) {
            drawCircle(canvas, cx, cy, color1, ((rawProgress - 75) * 2) / 100f);
        }

        canvas.restoreToCount(restoreCount);

        // Keeps running until the last cycle is out.
        ViewCompat.postInvalidateOnAnimation(parent);
    }

    private void drawCircle(Canvas canvas, float cx, float cy, int color, float pct) {
        paint.setColor(color);
        canvas.save();
        canvas.translate(cx, cy);
        // With the canvas scaled about the centre by the interpolated fraction, a fraction of 1
        // draws a circle whose diameter is the bar's width.
        float radiusScale = INTERPOLATOR.getInterpolation(pct);
        canvas.scale(radiusScale, radiusScale);
        canvas.drawCircle(0, 0, bounds.width() / 2f, paint);
        canvas.restore();
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // Until this is called, bounds are empty and draw paints nothing visible.
        bounds.set(left, top, right, bottom);
    }
}
