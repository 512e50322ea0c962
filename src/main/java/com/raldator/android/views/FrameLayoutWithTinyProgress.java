/*
 * A FrameLayout that paints a thin SwipeProgressBar over its children, along the bottom edge by
 * default or along the top after setProgressAtTop(true). The bar's bounds are recomputed after
 * every layout and whenever the edge changes. draw() paints the bar after the children so it sits
 * over them. Callers reach the bar through getProgress().
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeProgressBar;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raldator.android.R;

public class FrameLayoutWithTinyProgress extends FrameLayout {

    private SwipeProgressBar progress;
    private int indicatorHeight;
    private boolean progressAtTop;

    public FrameLayoutWithTinyProgress(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FrameLayoutWithTinyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FrameLayoutWithTinyProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public SwipeProgressBar getProgress() {
        return progress;
    }

    public void setProgressAtTop(boolean value) {

        // Setting the same value again does nothing, so no bounds update or redraw is requested.
        if (progressAtTop != value) {

            progressAtTop = value;
            updateProgressBounds(true);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        progress = new SwipeProgressBar(this);

        progress.setColorScheme(
                R.color.fragment_progress_thin_color1,
                R.color.fragment_progress_thin_color2,
                R.color.fragment_progress_thin_color3,
                R.color.fragment_progress_thin_color4);

        // 4dp tall bar
        indicatorHeight = Math.round(getResources().getDisplayMetrics().density * 4.0f);

        // ViewGroups skip their own draw() by default and only dispatch to children; without this
        // the bar would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateProgressBounds(false);
    }

    @Override
    public void draw(Canvas canvas) {

        // Children are drawn first, so the bar appears on top of them.
        super.draw(canvas);
        progress.draw(canvas);
    }

    private void updateProgressBounds(boolean invalidate) {

        // Example: a 100px-tall layout at density 2.0 has an 8px bar, so the bottom position gives
        // y=92 and bounds 92..100 across the full width.
        int y = progressAtTop ? 0 : (getHeight() - indicatorHeight);
        progress.setBounds(0, y, getWidth(), y + indicatorHeight);

        // Only the setProgressAtTop path asks for a redraw; onLayout passes false and requests
        // none itself.
        if (invalidate)
            postInvalidate();
    }
}
