/*
 * Lays out a scrolling set of image items whose rectangles the caller sets, and creates views only
 * for items near the viewport. Items are added with fixed bounds. updateVisibleItems, usually
 * posted through LayoutHandler, moves views of items that left a band around the viewport into a
 * pool of detached views. It then binds views to items entering the band, found by binary search
 * over a lazily sorted copy of the item list. updateItemStates then asks each bound item to load a
 * thumbnail or a size-matched image through the abstract loadItem. Subclasses supply image binding
 * and recycling, and Callbacks supplies views and receives scroll, click and animation events.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

@SuppressWarnings("unused")
public abstract class ViewListObjects extends ViewListObjectsBase {

    /**
     * Diagnostic counters that are only read by deactivate's debug log: how many item views were
     * created and the largest size the pool reached.
     */
    @SuppressWarnings("unused")
    private static class ViewStats {
        public int createdCount;
        public int maxPoolSize;
        @Override
        public String toString() {
            return  "{cnt.crt:" + createdCount + ", max.pool:" + maxPoolSize + "}";
        }
        /**
         * Keeps a running maximum, so a pool that shrinks again does not lower the recorded peak.
         */
        public void updateMaxPool(int newValue) {
            if (newValue > this.maxPoolSize) {
                this.maxPoolSize = newValue;
            }
        }
    }

    /**
     * One positioned entry in the list; its view may be null while the entry lies outside the
     * visible band, so callers should not assume getView returns a view.
     */
    public static interface Item {
        public void setBitmap(Bitmap bitmap, String contentKey, TLThumbnailSize thumbnailSize, boolean animate);
        public Rect getBounds();
        public boolean setBounds(Rect r, boolean animated, long duration, long delay);
        public boolean remove(boolean animated, long duration);
        public View getView();
        public String getContentKey();
        public View getContentView();
        public void refresh();
        public void onDetached();
    }

    /**
     * Supplied by the owner of the list through setListener; isReady gates image loading, layout
     * requests after recycling and the periodic recycle pass.
     */
    public static interface Callbacks {
        public boolean isReady();
        public View createItemView(ViewGroup parent);
        public View createHeaderView(ViewGroup parent, int viewId);
        public ViewLoadMore createLoadMoreView(ViewGroup parent);
        public void onDataChanged();
        public void onScrolled(int scrollX, int scrollY);
        public void onItemClicked(Item item);
        public void onScrolledBottom();
        public void onLoadMoreClicked();
        public void onWillScrollToBottom();
        public void onAnimationsFinished();
    }

    /**
     * Coalesces layout and item-update work into at most one pending message of each kind. The
     * no-argument Handler constructor binds it to the Looper of the thread that constructs the
     * view.
     */
    protected static class LayoutHandler extends Handler {
        private static final int MSG_DO_LAYOUT = 1;
        private static final int MSG_UPDATE_ITEMS = 2;
        private static final int MSG_CHECK_OFFSCREEN = 3;

        private final ViewListObjects owner;

        public LayoutHandler(ViewListObjects o) {
            super();
            this.owner = o;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean handled = false;
            switch (msg.what) {
                case MSG_DO_LAYOUT:
                    owner.updateVisibleItems();
                    handled = true;
                    break;

                case MSG_UPDATE_ITEMS:
                    owner.updateItemStates();
                    handled = true;
                    break;

                // Re-posts itself every 60 seconds, so the recycle pass keeps repeating until
                // stopOffscreenCheck removes the pending message.
                case MSG_CHECK_OFFSCREEN:
                    owner.recycleHiddenViews();
                    sendEmptyMessageDelayed(MSG_CHECK_OFFSCREEN, 60 * 1000);
                    handled = true;
                    break;
            }
            if (!handled) {
                super.handleMessage(msg);
            }
        }

        public void requestVisibleUpdate() {
            // The hasMessages check lets many setBounds or addItem calls in one frame collapse
            // into a single updateVisibleItems pass.
            if (!hasMessages(MSG_DO_LAYOUT)) {
                sendEmptyMessage(MSG_DO_LAYOUT);
            }
        }

        public void cancelVisibleUpdate() {
            removeMessages(MSG_DO_LAYOUT);
        }

        public void requestItemUpdate() {
            if (!hasMessages(MSG_UPDATE_ITEMS)) {
                sendEmptyMessage(MSG_UPDATE_ITEMS);
            }
        }

        public void cancelItemUpdate() {
            removeMessages(MSG_UPDATE_ITEMS);
        }

        public void startOffscreenCheck() {
            // Removing first keeps a second activate from starting a parallel 60-second chain.
            removeMessages(MSG_CHECK_OFFSCREEN);
            sendEmptyMessage(MSG_CHECK_OFFSCREEN);
        }

        public void stopOffscreenCheck() {
            removeMessages(MSG_CHECK_OFFSCREEN);
        }
    }

    /**
     * Counts item animations that are running so that full-size loading can wait until they end.
     * Only created on Honeycomb and later, where property animators exist.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class AnimationCompletionListener extends AnimatorListenerAdapter {
        public int runningAnimations;
        private final ViewListObjects owner;

        public AnimationCompletionListener(ViewListObjects o) {
            super();
            this.owner = o;
        }

        /**
         * A cancelled animator also receives onAnimationEnd, so the counter is decremented there
         * and not here.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onAnimationDone(false);
        }

        /**
         * When the last running animation ends, an item update is queued so that loads held back
         * by getItemAnimationRunningCount can start. The counter never goes below zero: an end
         * without a matching start is only logged.
         */
        public void onAnimationDone(boolean cancel) {
            if (runningAnimations > 0) {
                --runningAnimations;
                if (runningAnimations <= 0) {
                    TLALogger.debug("ViewListObjects::AnimationCompletedListener::completed: all completed");
                    owner.layoutHandler.requestItemUpdate();
                    if (owner.listener != null) {
                        owner.listener.onAnimationsFinished();
                    }
                }
            }
            else {
                TLALogger.debug("ViewListObjects::AnimationCompletedListener::completed: thought no active animation");
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (runningAnimations == 0) {
                TLALogger.debug("ViewListObjects::AnimationCompletedListener::onAnimationStart:");
            }
            ++runningAnimations;
        }
    }

    /**
     * Holds views that have been detached from this group but not removed, so they can be attached
     * again without being inflated. take returns the most recently pooled view first.
     */
    private class ViewPool {
        private final ArrayList views = new ArrayList();

        public int size() {
            return views.size();
        }

        /**
         * removeDetachedView finishes the detach done in releaseView; without it, pooled views
         * would stay half-removed children of this group.
         */
        public void clearDetached() {
            View tmp;
            for (int i = views.size() - 1; i >= 0; --i) {
                tmp = (View)views.remove(i);
                if (tmp != null) {
                    ViewListObjects.this.removeDetachedView(tmp, false);
                }
            }
        }

        public View take() {
            return views.isEmpty() ? null : (View)views.remove(views.size() - 1);
        }

        /**
         * Returns true when the view is accounted for (null, already pooled, or newly pooled) and
         * false when the caller must remove it outright.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public boolean addToPool(View view) {
            if (view == null) {
                return true;
            }

            if (views.contains(view)) {
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A view with transient state, such as one still animating, cannot be reused, so
                // the caller removes it instead.
                if (view.hasTransientState()) {
                    return false;
                }
            }

            LayoutParams p = (LayoutParams)view.getLayoutParams();
            if (p != null) {
                // This flag marks the view as pooled and detached; createView reads it to choose
                // attachViewToParent over addView.
                p.attached = true;
                views.add(view);
                return true;
            }

            return false;
        }
    }

    /**
     * Default Item that owns its bounds and, while near the viewport, a pooled view. It tracks one
     * pending image request through action and the outcome of the last load through completion.
     */
    protected static class ListItem implements Item {
        /**
         * Shared by sortedItems' sort and by the binary searches in updateVisibleItems; both must
         * use the same ordering for binarySearch to be valid.
         */
        public static final Comparator POSITION_COMPARATOR = new ViewListObjectsTopComparator();

        protected View view;
        protected ViewListObjects owner;

        final Rect bounds = new Rect();

        /**
         * Size asked for by the request that is still pending; lastSize is the size of the image
         * actually bound.
         */
        TLThumbnailSize requestedSize;
        /**
         * Runs to cancel the pending request; non-null means a load is in flight, which blocks
         * loadImage from starting another.
         */
        Action action;
        /**
         * Outcome of the last load: null if nothing was tried, SUCCESS after a bound image, or an
         * error value that stops loadImage from retrying.
         */
        TLRequestCompletion completion;

        private final Sender imageCallback;
        private TLThumbnailSize lastSize;
        private String contentKey;

        public ListItem() {
            imageCallback = new ItemImageHandler(this);
        }

        /**
         * Takes a view from the pool or from Callbacks, sizes it to bounds and attaches it.
         * Returns without a view when the item is already bound, removed (owner null), or no view
         * can be obtained.
         */
        protected void createView() {
            if (view != null) {
                return;
            }
            if (owner == null) {
                return;
            }
            view = owner.obtainView();
            if (view == null) {
                TLALogger.debug("ViewListObjects::ItemImpl::createView: no view obtained");
                return;
            }

            LayoutParams p = (LayoutParams)view.getLayoutParams();
            p.item = this;
            p.width = this.bounds.width();
            p.height = this.bounds.height();
            // In absolute mode the layout position stays at 0,0 and the position is applied by
            // animateToBounds at the end of this method; otherwise layout params carry the
            // position.
            if (ViewListObjectsBase.useAbsolutePositions) {
                p.x = 0;
                p.y = 0;
            }
            else {
                p.x = this.bounds.left;
                p.y = this.bounds.top;
            }
            // bindItem runs before the view is attached, so the subclass can fill in content
            // before the first layout.
            owner.bindItem(this);
            ViewUtils.setClickListenerCompat(view, owner.itemClickListener);

            if (p.attached) {
                // the view comes from the pool and is still detached
                p.attached = false;
                owner.attachViewToParent(view, -1, p);
                view.requestLayout();
                view.invalidate();
            }
            else {
                owner.addView(view);
            }
            // Applies the bounds at once with no animation, which is what places the view when
            // absolute positions are used.
            ViewAnimationHelper.forView(view).animateToBounds(this.bounds, false, 0, 0, null, null);
        }

        /**
         * Hands the view back to the pool, or removes it if the pool refuses it. The item's view
         * field is cleared first, so re-entrant calls see the item as unbound.
         */
        public void releaseView() {
            if (view == null) {
                return;
            }
            if (owner == null) {
                return;
            }

            View tmpView = view;
            view = null;

            cancelPending();

            // First unbind with detached false clears the item link and click listener while the
            // view is still a child; the second call, after pooling or removal, passes detached
            // true.
            owner.unbindView(tmpView, false);
            if (!owner.viewPool.addToPool(tmpView)) {
                owner.removeView(tmpView);
            }
            else {
                owner.detachViewFromParent(tmpView);
                // Only the peak is recorded for the debug statistics.
                owner.stats.updateMaxPool(owner.viewPool.size());
            }

            owner.unbindView(tmpView, true);
        }

        @Override
        public void setBitmap(Bitmap bitmap, String contentKey, TLThumbnailSize thumbnailSize, boolean animate) {
            if (owner == null) {
                return;
            }

            // A bitmap arriving for an item outside the visible band is dropped, not stored;
            // loadImage will request it again once the item gets a view.
            if (view == null) {
                if (!owner.isVisible(bounds)) {
                    return;
                }

                createView();
                // Creating a view here can change which children exist, so a full visible pass is
                // queued.
                owner.layoutHandler.requestVisibleUpdate();

                if (view == null) {
                    return;
                }
            }

            this.contentKey = contentKey;
            owner.setImage(view, bitmap, animate);
            lastSize = thumbnailSize;
            // A null bitmap resets completion so a later loadImage treats the item as never
            // loaded.
            completion = bitmap == null ? null : TLRequestCompletion.SUCCESS;
            owner.layoutHandler.requestItemUpdate();
        }

        public boolean isPinned() {
            return false;
        }

        @Override
        public Rect getBounds() {
            return bounds;
        }

        /**
         * Returns true only if an animation was started. Equal rectangles and removed items return
         * false without doing anything.
         */
        @Override
        public boolean setBounds(Rect r, boolean animated, long duration, long delay) {
            boolean started = false;

            if (r == null) {
                return false;
            }
            if (bounds.equals(r)) {
                return false;
            }
            if (owner == null) {
                return false;
            }

            if (view == null) {
                // Recomputes the band here because setBounds can be called between layout passes
                // when scrollPoint is stale.
                owner.computeVisibleBounds(owner.scrollPoint);

                // A view is created if either the old or the new rectangle is near the viewport,
                // and created before bounds.set, so an item moving on or off screen starts at its
                // old place and animates to the new one.
                if (intersects(owner.scrollPoint, r) || intersects(owner.scrollPoint, bounds)) {
                    createView();
                }
            }

            bounds.set(r);
            // Any bounds change may break the order of sortedItems; the next updateVisibleItems
            // re-sorts before searching.
            owner.needsSort = true;
            if (view != null) {
                started = ViewAnimationHelper.forView(view).animateToBounds(
                                                    bounds,
                                                    animated,
                                                    duration,
                                                    delay,
                                                    null,
                                                    owner.animationListener);

                owner.layoutHandler.requestVisibleUpdate();
            }

            return started;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean remove(boolean animated, long duration) {
            boolean started = false;

            cancelPending();

            if (owner == null) {
                return false;
            }

            ViewListObjects o = owner;
            // owner is cleared first, so other ListItem methods called later on this item return
            // early.
            owner = null;
            o.items.remove(this);
            o.sortedItems.remove(this);

            if (view != null) {
                View removedView = view;
                view = null;

                boolean remove = true;
                o.unbindView(removedView, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    started = ViewAnimationHelper.forView(removedView).animateAlpha(
                                                        animated,
                                                        duration,
                                                        new ViewListObjectsAnimListener(this, o, removedView));
                    // When the fade starts, the view is not removed here; the listener given to
                    // the animation receives the item, the old owner and the view.
                    remove = !started;
                }
                if (remove) {
                    o.removeView(removedView);
                    o.unbindView(removedView, true);
                }
            }

            return started;
        }

        @Override
        public String getContentKey() {
            return contentKey;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public View getContentView() {
            return view;
        }

        @Override
        public void refresh() {
            // do nothing
        }

        @Override
        public void onDetached() {
            // do nothing
        }

        /**
         * action is cleared before it runs, so code it triggers that calls back into this item
         * sees no pending request.
         */
        public void cancelRequest() {
            if (action != null) {
                Action a = action;
                action = null;
                a.run();
            }
        }

        public void cancelPending() {
            this.cancelRequest();
        }

        /**
         * Only network errors are cleared, on activate, so those items retry; other errors keep
         * blocking loadImage.
         */
        public void clearError() {
            if (this.completion == TLRequestCompletion.ERROR_NETWORK) {
                this.completion = null;
            }
        }

        public void reload(boolean forceLoad) {
            this.loadImage(forceLoad);
        }

        /**
         * Chooses whether and at which size to request an image. With forceFullSize false and
         * useFullSize false, only a missing image is filled with the first TLThumbnailSize
         * constant. Otherwise a size near the item's width and height is requested when nothing
         * was loaded yet, or the last load succeeded but no image is shown or the needed size
         * changed. An error completion blocks both paths.
         */
        public void loadImage(boolean forceFullSize) {
            // One request per item at a time; a second call while loading does nothing.
            if (action != null) {
                return;
            }

            if (this.view == null) {
                return;
            }

            if (this.owner == null) {
                return;
            }

            Callbacks listener = this.owner.listener;
            if (listener == null || !listener.isReady()) {
                return;
            }

            TLThumbnailSize size = null;

            if (!forceFullSize && !owner.useFullSize) {
                if (!owner.hasImage(this.view)) {
                    if (completion == null || completion == TLRequestCompletion.SUCCESS) {
                        // A failed earlier load leaves completion set to an error value, so no
                        // thumbnail is retried here until clearError resets it.
                        size = TLThumbnailSize.values()[0];
                    }
                }
            }
            else {
                TLThumbnailSize closest = TLThumbnailSize.findClosest(bounds.width(), bounds.height());
                if (completion == null) {
                    // no load performed yet, go ahead
                    size = closest;
                }
                else if (completion == TLRequestCompletion.SUCCESS) {
                    if (!owner.hasImage(this.view)) {
                        // no bound bitmap, go ahead
                        size = closest;
                    }
                    else if (lastSize != closest) {
                        // the required image size has changed since bound
                        size = closest;
                    }
                }
            }

            if (size != null) {
                // loadItem may answer at once through result.response; bindImage shows it now. A
                // non-null result.request means an asynchronous load is still coming through
                // imageCallback.
                LoadResult result = this.owner.loadItem(this, size, imageCallback);
                boolean done = bindImage(result.response, size);

                this.action = result.request;
                if (this.action == null) {
                    // No pending request and nothing bound means the load can never complete, so
                    // the item is marked with an internal error and not retried.
                    if (!done) {
                        this.completion = TLRequestCompletion.ERROR_INTERNAL;
                    }
                }
                else {
                    this.requestedSize = size;
                }
            }
        }

        /**
         * Accepts a complete response carrying either a Bitmap or a ScaledBitmap, tried in that
         * order. Returns false when neither is complete or the item has no view, leaving
         * contentKey and completion unchanged.
         */
        boolean bindImage(Response response, TLThumbnailSize thumbnailSize) {
            if (view == null) {
                return false;
            }
            boolean result = true;

            Response bmpResponse = Response.castTo(Bitmap.class, response);
            if (!Response.isComplete(bmpResponse)) {
                Response scResponse = Response.castTo(ScaledBitmap.class, response);
                if (!Response.isComplete(scResponse)) {
                    return false;
                }

                contentKey = scResponse.meta.uri;
                if (owner != null) {
                    owner.setScaledImage(view, (ScaledBitmap)scResponse.payload, true);
                }
            }
            else {
                contentKey = bmpResponse.meta.uri;
                if (owner != null) {
                    owner.setImage(view, (Bitmap)bmpResponse.payload, true);
                }
            }

            // lastSize is recorded so loadImage can detect when the item's bounds later call for a
            // different size.
            lastSize = thumbnailSize;
            completion = TLRequestCompletion.SUCCESS;

            return result;
        }

        public String identityHash() {
            return Integer.toHexString(hashCode());
        }
    }

    /* ViewListObjects */

    ViewListObjects.Callbacks listener;
    /**
     * Null on platforms older than Honeycomb; getItemAnimationRunningCount guards for that.
     */
    ViewListObjects.AnimationCompletionListener animationListener;

    /**
     * When true, every load asks for a size matched to the item bounds even when the view is not
     * idle.
     */
    protected boolean useFullSize;

    /**
     * Kept in insertion order so getItem indices stay stable; sortedItems holds the same items
     * reordered for searching, and both lists gain and lose items together in addItem and remove.
     */
    private final ArrayList items = new ArrayList();
    private final ArrayList sortedItems = new ArrayList();
    private boolean needsSort = true;
    private final ViewPool viewPool = new ViewPool();
    private ViewLoadMore loadMoreView;

    /**
     * Reused for the vertical band around the viewport: x holds its top edge and y its bottom
     * edge, not a point.
     */
    private final Point scrollPoint = new Point();
    private final Rect tempRect = new Rect();

    /**
     * Never added to the lists; only its top is set, as the search key for binarySearch.
     */
    private final ListItem probeItem = new ListItem();

    protected final ViewListObjects.LayoutHandler layoutHandler = new ViewListObjects.LayoutHandler(this);

    private final View.OnClickListener itemClickListener = new ViewListObjectsItemClickListener(this);

    private final ViewStats stats = new ViewStats();

    public ViewListObjects(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ViewListObjects(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewListObjects(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected final void setListener(ViewListObjects.Callbacks l) {
        this.listener = l;
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Out-of-range indices, negative or too large, return null instead of throwing.
     */
    protected final Item getItem(int index) {
        Item result = null;
        if (index >= 0) {
            if (index < items.size()) {
                result = (Item)items.get(index);
            }
        }

        return result;
    }

    /**
     * Only records the item; its view is created by the posted visible pass if the bounds are near
     * the viewport.
     */
    protected final Item addItem(ListItem item, int left, int top, int right, int bottom) {
        item.owner = this;
        item.bounds.set(left, top, right, bottom);
        items.add(item);
        sortedItems.add(item);
        needsSort = true;
        layoutHandler.requestVisibleUpdate();
        return item;
    }

    /**
     * Clearing network errors before updateItemStates lets those items retry in the same pass; the
     * offscreen check then runs at once and every 60 seconds.
     */
    public void activate() {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ((ListItem)it.next()).clearError();
        }

        updateItemStates();
        layoutHandler.startOffscreenCheck();
    }

    /**
     * Cancels every pending image request and stops the periodic recycle pass; views stay
     * attached.
     */
    public void deactivate() {
        TLALogger.debug("ViewListObjects::onDeactivated: stat:" + stats + " child.cnt=" + getChildCount());

        Iterator it = items.iterator();
        while (it.hasNext()) {
            ((ListItem)it.next()).cancelPending();
        }

        layoutHandler.stopOffscreenCheck();
    }

    /**
     * Releases every bound view into the pool and then clears the pool, so all item views end up
     * removed from this group. A new visible pass is posted only if the listener is ready.
     */
    public final void recycleItems() {
        View tmp;
        LayoutParams p;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            tmp = getChildAt(i);
            if (tmp == null) {
                continue;
            }

            p = (LayoutParams)tmp.getLayoutParams();
            if (p == null) {
                continue;
            }
            if (p.item == null) {
                continue;
            }

            ((ListItem)p.item).releaseView();
        }

        viewPool.clearDetached();

        if (listener != null) {
            if (listener.isReady()) {
                layoutHandler.requestVisibleUpdate();
            }
        }
    }

    /**
     * animationListener only exists on Honeycomb and later, so older platforms always report no
     * animations.
     */
    public final int getItemAnimationRunningCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return animationListener.runningAnimations;
        }

        return 0;
    }

    /**
     * Creates the load-more view on first call and repositions it afterwards. With absolute
     * positions, placement uses setX and setY and layout x and y stay 0; otherwise layout params
     * carry the position. Height always comes from loadMoreHeight.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void setLoadMoreRect(int x, int y, int width) {
        if (loadMoreView == null) {
            if (listener != null) {
                final ViewLoadMore view = listener.createLoadMoreView(this);
                if (view == null) {
                    TLALogger.debug("ViewListObjects::setLoadMoreRect: no view created");
                }
                else {
                    LayoutParams lp = new LayoutParams(width, loadMoreHeight);
                    if (!ViewListObjectsBase.useAbsolutePositions) {
                        lp.x = x;
                        lp.y = y;
                    }
                    addView(view, lp);
                    loadMoreView = view;
                    if (useAbsolutePositions) {
                        loadMoreView.setX(x);
                        loadMoreView.setY(y);
                    }
                    ViewUtils.setClickListenerCompat(loadMoreView, new ViewListObjectsButtonClickListener(this));
                }
            }
        }
        else {
            LayoutParams lp = (LayoutParams)loadMoreView.getLayoutParams();
            boolean requestLayout = false;
            int dX = 0, dY = 0;

            // A width change needs a layout pass, which also applies new x and y from the params.
            if (lp.width != width) {
                lp.width = width;
                requestLayout = true;
            }

            if (!ViewListObjectsBase.useAbsolutePositions) {
                if (lp.x != x) {
                    dX = x - lp.x;
                    lp.x = x;
                }
                if (lp.y != y) {
                    dY = y - lp.y;
                    lp.y = y;
                }
            }

            if (requestLayout) {
                loadMoreView.requestLayout();
            }
            if (ViewListObjectsBase.useAbsolutePositions) {
                loadMoreView.setX(x);
                loadMoreView.setY(y);
            }
            else if (requestLayout == false) {
                if (dX != 0) {
                    loadMoreView.offsetLeftAndRight(dX);
                }
                if (dY != 0) {
                    loadMoreView.offsetTopAndBottom(dY);
                }
            }
        }
    }

    public final void setLoadMoreState(ViewLoadMore.State state) {
        if (state == null) {
            return;
        }

        if (loadMoreView == null) {
            return;
        }

        // Content layout is invalidated only when the view turns on or off, that is when its state
        // enters or leaves NONE, not on every state change.
        boolean wasGone = (loadMoreView.getState() == ViewLoadMore.State.NONE);
        loadMoreView.setState(state);
        boolean gone = (loadMoreView.getState() == ViewLoadMore.State.NONE);

        if (wasGone != gone) {
            invalidateContentLayout(true);
        }
    }

    /**
     * Removes children that are bound to no item and have a positive id, such as header views
     * created by setHeaderViewRect.
     */
    public final void removeOrphanViews() {
        View tmp;
        LayoutParams p;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            tmp = getChildAt(i);
            if (tmp == null) {
                continue;
            }

            p = (LayoutParams)tmp.getLayoutParams();
            if (p == null) {
                continue;
            }

            if (p.item != null) {
                continue;
            }

            // Children with an id of zero or below are left alone.
            if (tmp.getId() > 0) {
                removeView(tmp);
            }
        }
    }

    public final void removeViewById(int id) {
        View v;

        if (id > 0) {
            v = findViewById(id);
            if (v != null) {
                removeView(v);
            }
        }
    }

    public final View getViewById(int id) {
        View result = null;
        if (id > 0) {
            result = findViewById(id);
        }

        return result;
    }

    /**
     * Same create-or-move logic as setLoadMoreRect, for header views keyed by a positive id that
     * also sets their height; the id is assigned so later calls find the view again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void setHeaderViewRect(int viewId, int x, int y, int width, int height) {
        if (viewId <= 0) {
            return;
        }

        View view = findViewById(viewId);
        if (view == null) {
            if (listener != null) {
                view = listener.createHeaderView(this, viewId);
                if (view == null) {
                    TLALogger.debug("ViewListObjects::setHeaderViewRect: [" + Integer.toHexString(viewId) + "] no view created");
                }
                else {
                    view.setId(viewId);
                    LayoutParams lp = new LayoutParams(width, height);
                    if (ViewListObjectsBase.useAbsolutePositions == false) {
                        lp.x = x;
                        lp.y = y;
                    }
                    addView(view, lp);
                    if (useAbsolutePositions) {
                        view.setX(x);
                        view.setY(y);
                    }
                }
            }
        }
        else {
            LayoutParams lp = (LayoutParams)view.getLayoutParams();
            boolean requestLayout = false;
            int dX = 0, dY = 0;

            if (lp.width != width) {
                lp.width = width;
                requestLayout = true;
            }

            // Both width and height changes require a layout pass here, unlike the load-more view
            // whose height is fixed.
            if (lp.height != height) {
                lp.height = height;
                requestLayout = true;
            }

            if (useAbsolutePositions == false) {
                if (lp.x != x) {
                    dX = x - lp.x;
                    lp.x = x;
                }
                if (lp.y != y) {
                    dY = y - lp.y;
                    lp.y = y;
                }
            }

            if (requestLayout) {
                view.requestLayout();
            }
            if (ViewListObjectsBase.useAbsolutePositions) {
                view.setX(x);
                view.setY(y);
            }
            else if (requestLayout == false) {
                if (dX != 0) {
                    view.offsetLeftAndRight(dX);
                }
                if (dY != 0) {
                    view.offsetTopAndBottom(dY);
                }
            }
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Read once at construction; setLoadMoreRect uses it for every load-more view.
        this.loadMoreHeight = getResources().getDimensionPixelSize(R.dimen.loadmore_height);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            animationListener = new AnimationCompletionListener(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change alters the visible band and likely the item layout, so the listener is
        // asked to supply new bounds.
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pooled views are detached but still tracked by this group; they are removed here before
        // the group leaves the window.
        viewPool.clearDetached();

        super.onDetachedFromWindow();
    }

    /**
     * Clears the item link and click listener so a pooled or removed view cannot report clicks for
     * its old item, then tells the subclass whether it is now detached.
     */
    void unbindView(View v, boolean detached) {
        if (v != null) {
            LayoutParams p = (LayoutParams)v.getLayoutParams();
            if (p != null) {
                p.item = null;
            }

            v.setOnClickListener(null);

            setViewDetached(v, detached);
        }
    }

    /**
     * Pool first, then Callbacks. New views get this class's LayoutParams, which createView and
     * the pool rely on when casting.
     */
    private View obtainView() {
        View view = viewPool.take();

        if (view == null) {
            if (listener != null) {
                view = listener.createItemView(this);
                if (view != null) {
                    ++stats.createdCount;
                    view.setLayoutParams(new LayoutParams(0, 0));
                }
            }
        }

        return view;
    }

    /**
     * Extends the viewport by half of the larger screen dimension above and below. For example a
     * 1080x1920 screen, scrollY 3000 and height 1800 give a band from 2040 to 5760.
     */
    private void computeVisibleBounds(Point dst) {
        if (dst == null) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dim = Math.max(metrics.widthPixels, metrics.heightPixels);
        dst.x = this.getScrollY() - dim / 2;
        dst.y = this.getScrollY() + getHeight() + dim / 2;
    }

    /**
     * True when the rectangle overlaps the band vertically. Touching edges do not count: with the
     * band 2040..5760 above, a rectangle with top 5760 is outside.
     */
    private static boolean intersects(Point p, Rect r) {
        if (p != null && r != null) {
            return p.x < r.bottom && p.y > r.top;
        }
        return false;
    }

    private boolean isVisible(Rect r) {
        this.computeVisibleBounds(this.scrollPoint);
        return intersects(this.scrollPoint, r);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (t != oldt) {
            if (listener != null) {
                listener.onScrolled(t, oldt);
            }
        }
    }

    /**
     * Removes views that left the band, then binds views to items inside it, then refreshes item
     * states. Runs synchronously from updateLayout(true) or posted through LayoutHandler.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateVisibleItems() {
        int first, last;

        // A pass that is running now makes any queued pass redundant.
        layoutHandler.cancelVisibleUpdate();

        if (items.isEmpty()) {
            return;
        }

        if (needsSort) {
            needsSort = false;
            Collections.sort(sortedItems, ListItem.POSITION_COMPARATOR);
        }

        computeVisibleBounds(scrollPoint);

        View tmpView;
        LayoutParams p;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            tmpView = getChildAt(i);
            if (tmpView == null) {
                continue;
            }

            p = (LayoutParams)tmpView.getLayoutParams();
            if (p == null) {
                continue;
            }
            if (p.item == null) {
                continue;
            }

            ListItem listItem = (ListItem)p.item;

            boolean shouldRecycle = false;
            // An item's view is kept if either its target bounds or the rectangle its view
            // currently occupies is still in the band. This covers a view animating away from
            // bounds that are already outside; pinned items are never released here.
            if (!intersects(scrollPoint, listItem.bounds)) {
                if (ViewListObjectsBase.useAbsolutePositions) {
                    tempRect.left = Math.round(tmpView.getX());
                    tempRect.top = Math.round(tmpView.getY());
                }
                else {
                    tempRect.left = p.x;
                    tempRect.top = p.y;
                }
                tempRect.right = tempRect.left + p.width;
                tempRect.bottom = tempRect.top + p.height;

                shouldRecycle = !intersects(scrollPoint, tempRect) && !listItem.isPinned();
            }

            if (shouldRecycle) {
                listItem.releaseView();
            }
        }

        // find the range of items within the visible area using binary search
        last = items.size() - 1;
        first = 0;

        // With one item there is nothing to search, so the item is tested directly; first 0 and
        // last -1 leave the create loop empty.
        if (0 == last) {
            if (!intersects(scrollPoint, ((ListItem)items.get(0)).bounds)) {
                first = 0;
                last = -1;
            }
        }
        else {
            // Searches for the band's top. A negative result encodes the insertion point, so -3
            // becomes index 2.
            probeItem.bounds.top = scrollPoint.x;
            first = Collections.binarySearch(sortedItems, probeItem, ListItem.POSITION_COMPARATOR);
            if (first < 0) {
                first = -first - 1;
            }

            // Items sorted before the insertion point can still reach down into the band, so first
            // steps back while the previous item's bottom is below the band's top.
            while (first > 0) {
                if (((ListItem)sortedItems.get(first - 1)).bounds.bottom > scrollPoint.x) {
                    --first;
                }
                else {
                    break;
                }
            }

            // Same search for the band's bottom; after decoding, last is decremented to the item
            // before the insertion point, then steps back past items whose top is at or below the
            // band's bottom.
            probeItem.bounds.top = scrollPoint.y;
            last = Collections.binarySearch(sortedItems, probeItem, ListItem.POSITION_COMPARATOR);
            if (last < 0) {
                last = -last - 1;
            }

            --last;
            while (last >= first) {
                if (((ListItem)sortedItems.get(last)).bounds.top >= scrollPoint.y) {
                    --last;
                }
                else {
                    break;
                }
            }
        }

        // createView returns early for items that already have a view, so this loop only binds new
        // ones.
        for (; first <= last; ++first) {
            ((ListItem)sortedItems.get(first)).createView();
        }

        updateItemStates();
    }

    /**
     * Asks each item that has a view to load or upgrade its image. Full size is forced only when
     * the view data reports idle status and no item animation runs; otherwise only missing
     * thumbnails are loaded unless useFullSize is set.
     */
    private void updateItemStates() {
        boolean forceLoad;

        // Removes a queued update because this call already covers it.
        layoutHandler.cancelItemUpdate();

        if (items.isEmpty()) {
            return;
        }
        if (listener == null) {
            return;
        }
        if (!listener.isReady()) {
            return;
        }

        forceLoad = getViewData().status.isIdle();
        forceLoad = forceLoad && getItemAnimationRunningCount() <= 0;

        View tmp;
        LayoutParams p;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            tmp = getChildAt(i);
            if (tmp == null) {
                continue;
            }

            p = (LayoutParams)tmp.getLayoutParams();
            if (p == null) {
                continue;
            }
            if (p.item == null) {
                continue;
            }

            ((ListItem)p.item).reload(forceLoad);
        }
    }

    /**
     * Called every 60 seconds by the offscreen check; hands each child bound to an item to the
     * subclass's recycleView.
     */
    private void recycleHiddenViews() {
        if (!hasItems()) {
            return;
        }
        if (listener == null) {
            return;
        }
        if (!listener.isReady()) {
            return;
        }

        View tmpView;
        LayoutParams p;

        for (int i = getChildCount() - 1; i >= 0; --i) {
            tmpView = getChildAt(i);
            if (tmpView == null) {
                continue;
            }

            p = (LayoutParams)tmpView.getLayoutParams();
            if (p == null) {
                continue;
            }
            if (p.item == null) {
                continue;
            }

            recycleView(tmpView);
        }
    }

    @Override
    protected final boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * A changed layout is processed at once; otherwise a pass is posted and coalesced with other
     * requests.
     */
    @Override
    protected final void updateLayout(boolean changed) {
        if (changed == false) {
            layoutHandler.requestVisibleUpdate();
        }
        else {
            updateVisibleItems();
        }
    }

    @Override
    protected final void scheduleLayout() {
        layoutHandler.requestItemUpdate();
    }

    @Override
    protected final void onScrolledBottom() {
        if (listener != null) {
            listener.onScrolledBottom();
        }
    }

    @Override
    protected final void onWillScrollToBottom() {
        if (listener != null) {
            listener.onWillScrollToBottom();
        }
    }

    @Override
    public final ViewLoadMore.State getLoadMoreState() {
        return (loadMoreView != null) ? loadMoreView.getState() : ViewLoadMore.State.NONE;
    }

    /**
     * Walks up from any descendant until reaching the direct child of this group and returns that
     * child's item. Returns null if the view is not inside this group or the child is not bound to
     * an item.
     */
    protected final Item getItemForView(View view)
    {
        while (view != null) {
            ViewParent parent = view.getParent();
            if ((parent instanceof View) == false) {
                return null;
            }
            View parentView = (View)parent;
            if (parentView == this) {
                LayoutParams lp = (LayoutParams)view.getLayoutParams();
                return (Item)lp.item;
            }

            view = parentView;
        }

        return null;
    }

    protected abstract LoadResult loadItem(ListItem item, TLThumbnailSize thumbnailSize, Sender callback);
    protected abstract boolean hasImage(View view);
    protected abstract void bindItem(ListItem item);
    protected abstract void setImage(View view, Bitmap image, boolean animate);
    protected abstract void setScaledImage(View view, ScaledBitmap image, boolean animate);
    protected abstract void recycleView(View view);
    protected abstract void setViewDetached(View view, boolean detached);
}
