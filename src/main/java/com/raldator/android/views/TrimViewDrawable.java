/*
 * Drawable for a trim range bar. The back drawable fills the bounds, and the fore drawable covers
 * only the horizontal slice of the selected range, mapped from time units to pixels through
 * duration. setRange stores the range and requests a redraw.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.raldator.android.R;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.math.RoundType;

public class TrimViewDrawable extends Drawable {
    private Drawable foreDrawable;
    private Drawable backDrawable;

    /**
     * start and end are positions in the same units as duration.
     */
    private long duration;
    private long start;
    private long end;

    private final Rect clipRect = new Rect();

    public TrimViewDrawable(Context context) {
        this.backDrawable = ViewUtils.getDrawableCompat(R.drawable.trim_view_back, context);
        this.foreDrawable = ViewUtils.getDrawableCompat(R.drawable.trim_view_fore, context);
    }

    public void setRange(long duration, long start, long end) {
        this.duration = duration;
        this.start = start;
        this.end = end;

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // An empty bounds rectangle draws nothing, not even the back.
        if (bounds.isEmpty()) {
            return;
        }

        // Draw back to the full bounds.
        backDrawable.setBounds(bounds);
        backDrawable.draw(canvas);

        // Skips the fore layer when duration is not positive, which also avoids dividing by zero,
        // or when the range is empty or lies wholly outside 0 to duration.
        if (duration > 0 && start < duration && end > 0 && start < end) {
            // Clamps the range to 0 through duration; for example, start -100 and end 1500 with
            // duration 1000 cover the full width.
            long s = Math.max(0, start);
            long e = Math.min(end, duration);

            clipRect.top = bounds.top;
            clipRect.bottom = bounds.bottom;

            float w = bounds.width();
            // For example, bounds left 0 and width 200 with duration 1000, start 250 and end 600
            // give left floor(50) = 50 and right ceil(120) = 120. w is a float, so the product
            // does not overflow a long.
            clipRect.left = bounds.left + RoundType.FLOOR.apply((s * w) / duration);
            clipRect.right = bounds.left + RoundType.CEIL.apply((e * w) / duration);

            foreDrawable.setBounds(clipRect);
            foreDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is applied to both layers alike.
        backDrawable.setAlpha(alpha);
        foreDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return backDrawable.getOpacity() | foreDrawable.getOpacity();
    }
}
