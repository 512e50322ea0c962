/*
 * Remembers when a running startScroll will end, so that scroll can later be aimed at a new end
 * while keeping its end time. startScroll records the end time and fling and springBack clear it.
 * applyOverscroll restarts the scroll from the current position, using only the time that is left.
 */
package com.raldator.android.views;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.OverScroller;

/**
 * OverScroller whose running scroll can be moved on to a new target, for a view that keeps
 * scrolling while a finger drags content against its edge.
 */
public class RetargetableOverScroller extends OverScroller {

    // end time of the running startScroll; 0 while a fling or spring-back runs
    private long scrollEndTime;

    public RetargetableOverScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, duration);
        scrollEndTime = AnimationUtils.currentAnimationTimeMillis() + duration;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // Cleared before the fling starts, so applyOverscroll finds a negative time left and
        // refuses to retarget a fling.
        scrollEndTime = 0;
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
        scrollEndTime = 0;
        return super.springBack(startX, startY, minX, maxX, minY, maxY);
    }

    /**
     * Moves a running scroll on to end dx, dy from the current position, in the time it has left.
     *
     * @return false when no scroll runs, so nothing was moved
     */
    public boolean applyOverscroll(float dx, float dy) {
        // Example: a 250 ms scroll started at 1000 ends at 1250. At 1100 this gives 150, and the
        // new startScroll records 1100 + 150, so it ends at 1250 again.
        int remaining = (int) (scrollEndTime - AnimationUtils.currentAnimationTimeMillis());

        if (isFinished() || remaining <= 0) {
            return false;
        }

        // Brings getCurrX and getCurrY up to the present, so the new scroll starts where the
        // content is now.
        computeScrollOffset();
        startScroll(getCurrX(), getCurrY(), Math.round(dx), Math.round(dy), remaining);
        return true;
    }
}
