/*
 * Keeps a content height, which is the items plus an optional load-more area, and holds the scroll
 * position inside 0 to content height minus view height. Touch drags move the content directly,
 * while flings and programmatic scrolls run through a RetargetableOverScroller advanced in
 * computeScroll. One ScrollStatus in ViewData records whether the list is idle, dragged or
 * settling. Every scroll change calls updateLayout on the subclass, reaching the end calls
 * onScrolledBottom once, and returning to idle calls scheduleLayout.
 */
package com.raldator.android.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Vertically scrolling container for absolutely placed item views. Subclasses place the items;
 * this class measures and lays out the children, scrolls the content with touch, fling and
 * smoothScrollTo, and tells the subclass when the visible part changes, when scrolling settles,
 * and when the end of the content comes into view.
 */
public abstract class ViewListObjectsBase extends ViewGroup {

    /**
     * With animation support, item views are laid out at 0,0 and moved into place with setX and
     * setY; without it, LayoutParams x and y hold their position.
     */
    protected static final boolean useAbsolutePositions = ViewAnimationHelper.animationSupported;

    /**
     * onLayout places each child at x, y with its measured size. checkLayoutParams accepts only
     * this type, so the cast in onLayout holds for every child.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        // the list item bound to the view, null for header and load-more views
        public Object item;
        // true while the view sits detached in the view pool
        public boolean attached;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Carries only the vertical scroll position across a save and restore.
     */
    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

        int scrollY;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            // Read after the superclass data, in the same order that writeToParcel writes it.
            scrollY = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(scrollY);
        }
    }

    /**
     * DRAGGING while a finger moves the content, SETTLING while the scroller animates it, IDLE
     * otherwise.
     */
    public enum ScrollStatus {
        IDLE, DRAGGING, SETTLING;

        public boolean isIdle() {
            return this == IDLE;
        }
    }

    /**
     * The single instance returned by getViewData; its status changes only through setStatus.
     */
    public static class ViewData {
        public ScrollStatus status = ScrollStatus.IDLE;
    }

    /**
     * Counted into the content height only while getLoadMoreState is not NONE.
     */
    protected int loadMoreHeight;

    private final ViewData viewData = new ViewData();
    private int itemsHeight;
    private int contentHeight;
    // scroll position from a restored state, applied once the content height is known
    private int pendingScrollY = -1;
    /**
     * True once the end has been reported, so onScrolledBottom is not repeated while the view
     * stays at the end.
     */
    private boolean scrolledBottom;

    private RetargetableOverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private boolean beingDragged;
    /**
     * Y of the last handled touch, in view coordinates; each drag move scrolls by the difference
     * from it.
     */
    private int lastMotionY;
    /**
     * The pointer whose moves drive the drag; only this pointer is read during a move, and endDrag
     * resets it.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ViewListObjectsBase(Context context) {
        super(context);
        init(context);
    }

    public ViewListObjectsBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewListObjectsBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new RetargetableOverScroller(context);
        // The slop and fling velocities come from ViewConfiguration, already scaled for the screen
        // density.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public final ViewData getViewData() {
        return viewData;
    }

    /**
     * Sets the height of the laid out items; the load-more view, while shown, adds loadMoreHeight
     * below them.
     */
    public final void setAllItemsHeight(int height, boolean animate) {
        itemsHeight = height;
        invalidateContentLayout(animate);
    }

    /** Takes the content height again and brings the scroll position back inside it. */
    protected final void invalidateContentLayout(boolean animate) {
        // Example: items 2000, loadMoreHeight 120 with load-more shown gives 2120. In an 800 px
        // high view the largest scroll is then 1320.
        contentHeight = itemsHeight + (getLoadMoreState() != ViewLoadMore.State.NONE ? loadMoreHeight : 0);

        // A restored position is used once, and scrollTo clamps it, so a saved 3000 in content
        // that now allows 1320 ends at 1320.
        if (pendingScrollY >= 0) {
            int y = pendingScrollY;
            pendingScrollY = -1;
            scrollTo(getScrollX(), y);
        } else if (getScrollY() > getMaxScrollY()) {
            if (animate) {
                smoothScrollTo(getScrollX(), getMaxScrollY());
            } else {
                scrollTo(getScrollX(), getMaxScrollY());
            }
        }

        // New content height can bring the end into view or move it away without any scroll.
        checkScrolledBottom();
    }

    private int getMaxScrollY() {
        // Content shorter than the view gives 0, so it cannot scroll at all.
        return Math.max(0, contentHeight - getHeight());
    }

    /** @return the largest scroll position */
    public final int getScrollRange() {
        return getMaxScrollY();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll path, including View.scrollBy from drags and each computeScroll step,
        // passes through this clamp to 0 to getMaxScrollY.
        super.scrollTo(x, Math.max(0, Math.min(y, getMaxScrollY())));
    }

    public final void smoothScrollTo(int x, int y) {
        // Stops a running fling or scroll first, so the new one starts from where the content is
        // now.
        scroller.forceFinished(true);
        int dx = x - getScrollX();
        // Only the vertical target is clamped; dx is used as given.
        int dy = Math.max(0, Math.min(y, getMaxScrollY())) - getScrollY();

        // Already at the target: no animation runs and the status goes straight to IDLE.
        if (dx == 0 && dy == 0) {
            setStatus(ScrollStatus.IDLE);
            return;
        }

        // Uses the scroller's default duration.
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
        setStatus(ScrollStatus.SETTLING);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /** Scrolls by dx, dy in duration ms. */
    public final void startScroll(int dx, int dy, int duration) {
        // The target is not clamped here; computeScroll clamps each step through scrollTo, so the
        // view stops at the edge.
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
        setStatus(ScrollStatus.SETTLING);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Moves a running startScroll on to end dx, dy from the current position.
     *
     * @return false when no such scroll runs
     */
    public final boolean updateScroll(float dx, float dy) {
        // Works only while a scroll started through the scroller's startScroll runs; after a
        // fling, or once the time is up, it returns false.
        return scroller.applyOverscroll(dx, dy);
    }

    public final void stopScrolling() {
        scroller.forceFinished(true);
        setStatus(ScrollStatus.IDLE);
    }

    private void fling(int velocityY) {
        // The horizontal bounds are both the current x, so the fling moves only vertically,
        // between 0 and getMaxScrollY.
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, getScrollX(), getScrollX(), 0, getMaxScrollY());

        // The fling's end is known as it starts, so the subclass hears about the bottom before the
        // content gets there.
        if (hasItems() && scroller.getFinalY() >= getMaxScrollY()) {
            onWillScrollToBottom();
        }

        setStatus(ScrollStatus.SETTLING);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true on the last step too. There isFinished is true, so the
        // status turns IDLE instead of asking for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());

            if (scroller.isFinished()) {
                setStatus(ScrollStatus.IDLE);
            } else {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    private void setStatus(ScrollStatus status) {
        // Acts only on a change, so scheduleLayout runs once per settle and not on every frame.
        if (viewData.status != status) {
            viewData.status = status;

            // Settled: the items may now load their full images.
            if (status.isIdle()) {
                scheduleLayout();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs for every real change of scroll position, whether it came from a drag, an animation
        // or a clamp.
        updateLayout(false);
        checkScrolledBottom();
    }

    /** Tells the subclass once each time the end of the content comes into view. */
    private void checkScrolledBottom() {
        // Without items, or before the view has a height, the view never counts as at its end.
        boolean bottom = hasItems() && getHeight() > 0 && getScrollY() >= getMaxScrollY();

        // Example: a scroll reaching the end reports once; further moves at the end report
        // nothing; scrolling up resets the flag, so the next arrival reports again.
        if (bottom && !scrolledBottom) {
            scrolledBottom = true;
            onScrolledBottom();
        } else if (!bottom) {
            scrolledBottom = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Movement is recorded here as well, so the fling velocity also counts the events seen
        // before this view took the gesture.
        trackMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = (int) ev.getY();
                activePointerId = ev.getPointerId(0);
                // A touch on a moving list stops it and takes over.
                beingDragged = !scroller.isFinished();
                if (beingDragged) {
                    scroller.forceFinished(true);
                    setStatus(ScrollStatus.DRAGGING);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }

        // Returning true takes the rest of the gesture from the children, and onTouchEvent then
        // receives it.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = (int) ev.getY();
                activePointerId = ev.getPointerId(0);
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    beingDragged = true;
                    setStatus(ScrollStatus.DRAGGING);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Runs first so the move that crosses the slop starts the drag. That move scrolls
                // by 0, because startDragIfMoved already set lastMotionY to y.
                startDragIfMoved(ev);
                int index = ev.findPointerIndex(activePointerId);
                if (beingDragged && index >= 0) {
                    int y = (int) ev.getY(index);
                    // Example: lastMotionY 500 and y 470 scroll by 30, so a finger moving up moves
                    // the content up.
                    scrollBy(0, lastMotionY - y);
                    lastMotionY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    // Velocity in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity(activePointerId);
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        beingDragged = false;
                        // Negated because a finger moving up gives a negative velocity but must
                        // scroll toward larger scrollY. beingDragged is cleared first, so endDrag
                        // leaves the fling's SETTLING in place.
                        fling(-velocityY);
                    }
                }
                // A slow release leaves beingDragged set, so endDrag turns the status IDLE.
                endDrag();
                break;

            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }

        // Always true, so this view keeps getting the gesture's later events even before a drag
        // starts.
        return true;
    }

    private void trackMovement(MotionEvent ev) {
        // Created on the first event of a gesture and recycled in endDrag, so each gesture gets a
        // fresh tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void startDragIfMoved(MotionEvent ev) {
        int index = ev.findPointerIndex(activePointerId);

        if (!beingDragged && index >= 0) {
            int y = (int) ev.getY(index);

            // Example: with a slop of 16, a touch down at 300 starts dragging once a move reaches
            // 317 or 283.
            if (Math.abs(y - lastMotionY) > touchSlop) {
                beingDragged = true;
                lastMotionY = y;
                setStatus(ScrollStatus.DRAGGING);

                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps an enclosing parent from taking the gesture once this view scrolls it.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    private void endDrag() {
        if (beingDragged) {
            beingDragged = false;
            setStatus(ScrollStatus.IDLE);
        }

        activePointerId = MotionEvent.INVALID_POINTER_ID;

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with this view's own specs; the content height is set separately
        // through setAllItemsHeight.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The view's own size comes from the specs alone, independent of its children or content.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                             getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Children are placed in content coordinates; the scroll offset moves them on
                // screen.
                child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
            }
        }

        if (changed) {
            // The largest scroll depends on the view height, so a new size clamps the position
            // again.
            scrollTo(getScrollX(), getScrollY());
        }

        updateLayout(changed);
        checkScrolledBottom();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps only width and height; x, y and item start at their defaults.
        return new LayoutParams(p.width, p.height);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Only the vertical position is saved.
        state.scrollY = getScrollY();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        super.onRestoreInstanceState(((SavedState) state).getSuperState());
        // Applied later by invalidateContentLayout, because scrollTo before the content height is
        // known would clamp it to 0.
        pendingScrollY = ((SavedState) state).scrollY;
    }

    /**
     * No end-of-content callback fires while this is false.
     */
    protected abstract boolean hasItems();

    /** The content was scrolled to its end. */
    protected abstract void onScrolledBottom();

    /** A fling was started that ends at the end of the content. */
    protected abstract void onWillScrollToBottom();

    /** Scrolling has settled. */
    protected abstract void scheduleLayout();

    /**
     * The visible part of the content changed: at once when changed (a new layout), or later
     * (a scroll).
     */
    protected abstract void updateLayout(boolean changed);

    /**
     * NONE leaves the load-more area out of the content height.
     */
    public abstract ViewLoadMore.State getLoadMoreState();
}
