/*
 * Turns a drag on the preshare viewer into a zoom. Each gesture starts from the scale captured on
 * touch down, and the scale grows with the straight-line distance dragged. Double taps and flings
 * are consumed without any action.
 */
package com.raldator.android.views;

import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.raldator.android.math.RoundType;

class PreshareGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ViewScenePreshareViewer viewer;
    /**
     * Viewport scale at touch down; every scroll event computes from this value instead of
     * compounding.
     */
    private int baseScale;

    // The drag distance in pixels.
    private float accumulatedX;
    private float accumulatedY;

    PreshareGestureListener(ViewScenePreshareViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        viewer.touchData.onTouchDown(e);

        accumulatedX = 0;
        accumulatedY = 0;
        // Reset per gesture, together with the accumulated offsets.
        baseScale = viewer.viewport.scale;
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean invalid = false;

        if (viewer.viewport.isReady() && viewer.viewport.hasSize()) {
            // distanceX and distanceY are deltas since the previous scroll event. Their running
            // sum gives the offset from the start, and only its length matters, so direction is
            // ignored.
            accumulatedX += distanceX;
            accumulatedY += distanceY;

            // 1.0 for dragging half the viewport diagonal
            float diagonal = (float) Math.sqrt(accumulatedX * accumulatedX + accumulatedY * accumulatedY);
            // Factor is 1 at half the viewport diagonal. For example, a 600x800 viewport has a
            // diagonal of 1000, so a 250px drag gives 0.5, and a base scale of 100 becomes 150.
            // The factor is never negative, so a drag never lowers the scale below the base.
            float factor = 1.0f * diagonal / ((float) Math.sqrt(viewer.viewport.width * viewer.viewport.width + viewer.viewport.height * viewer.viewport.height) / 2f);

            int scale = RoundType.ROUND.apply(baseScale * (1.0f + factor));
            invalid = viewer.setScale(scale);
        }

        if (invalid) {
            // Posted for the next animation frame, and only when setScale reported a change.
            ViewCompat.postInvalidateOnAnimation(viewer);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }
}
