/*
 * Checks that the nubbin grid gives views only to items near its visible window. setUp inflates
 * the user-nubbins layout in a bare activity and connects a Host listener. Host inflates the
 * project's item and load-more layouts and returns one shared bitmap for every thumbnail. setUp
 * then places 30 items as 10 rows of three 100-pixel squares, with the load-more row below them.
 * The test checks positions, sizes and thumbnails at the top, then scrolls to the end and checks
 * that the views moved to the last items. idle runs frames as well as the looper, because the list
 * moves on in its draws.
 */
package com.raldator.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The object list, as the user's nubbins screen holds it: a grid of items. */
@RunWith(RobolectricTestRunner.class)
public class ViewListNubbinsTest {

    /**
     * Side of each square item, in pixels. The grid is three cells wide.
     */
    private static final int CELL = 100;
    /**
     * Ten rows make the content 1000 pixels tall. setUp asserts the list is under half that
     * height, so the lower items have no view until scrolled to.
     */
    private static final int ROWS = 10;

    private ViewListNubbins list;
    private final Host host = new Host();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        activity.setContentView(R.layout.fragment_user_nubbins);
        list = (ViewListNubbins) activity.findViewById(R.id.list);
        list.setListener(host);
        // activate and the idle after it give the list its laid-out size, which the height check
        // and the load-more width both need.
        list.activate();
        idle();
        assertTrue(list.getHeight() > 0 && list.getHeight() < ROWS * CELL / 2);

        // Three columns of square items, placed as the screen places them, then the load-more row.
        for (int i = 0; i < ROWS * 3; i++) {
            // Item i sits at column i % 3 and row i / 3. For example, item 4 gets left 100 and top
            // 100.
            int left = (i % 3) * CELL;
            int top = (i / 3) * CELL;
            list.addNubbin(new TLNubbin(), left, top, left + CELL, top + CELL);
        }
        // The content height, 1000 pixels here, is given separately from the items' rectangles.
        list.setAllItemsHeight(ROWS * CELL, false);
        // The load-more row starts right below the last row, at y 1000, and is as wide as the
        // list.
        list.setLoadMoreRect(0, ROWS * CELL, list.getWidth());
        idle();
    }

    @Test
    public void itShowsTheItemsNearItsWindowAtTheirPlacesWithTheirThumbnails() {
        View first = list.getNubbinItem(0).getView();
        assertNotNull(first);
        Rect bounds = list.getNubbinItem(4).getBounds();
        View fifth = list.getNubbinItem(4).getView();
        // The view's position is a float, so it is rounded before comparing it with the integer
        // bounds.
        assertEquals(bounds.left, Math.round(fifth.getX()));
        assertEquals(bounds.top, Math.round(fifth.getY()));
        assertEquals(CELL, fifth.getWidth());
        assertEquals(CELL, fifth.getHeight());
        // The same bitmap instance the host returned, so the item shows the thumbnail from
        // loadNubbinThumbnail's immediate result.
        assertSame(host.thumbnail, ((ViewNubbinItem) fifth).getImage());
        // Item 29 is in the last row at y 900, far below the window, and has no view yet.
        assertNull(list.getNubbinItem(ROWS * 3 - 1).getView());

        // At the end, the last items have views and the first ones gave theirs back.
        list.scrollTo(0, list.getScrollRange());
        idle();
        View last = list.getNubbinItem(ROWS * 3 - 1).getView();
        assertNotNull(last);
        assertSame(host.thumbnail, ((ViewNubbinItem) last).getImage());
        assertNull(list.getNubbinItem(0).getView());
    }

    /** Lets three seconds pass, drawing the screen each frame as the device does (scrolls run in draws). */
    private void idle() {
        View root = list.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 200 frames of 16 ms is about three seconds of looper time, and the whole root is drawn
        // after each frame.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** The screen's side of the list: item views from the project's layouts, thumbnails at once. */
    private static class Host implements ViewListNubbins.NubbinListener {
        /**
         * One bitmap shared by every item, so assertSame can tell that the list used the host's
         * thumbnail.
         */
        final Bitmap thumbnail = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);

        @Override public boolean isReady() { return true; }
        @Override public View createItemView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.nubbin_item, parent, false);
        }
        /**
         * No header views: null for every id.
         */
        @Override public View createHeaderView(ViewGroup parent, int viewId) { return null; }
        @Override public ViewLoadMore createLoadMoreView(ViewGroup parent) {
            return (ViewLoadMore) LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more, parent, false);
        }
        @Override public LoadResult loadNubbinThumbnail(TLNubbin nubbin, Sender callback) {
            // An immediate result carrying the shared bitmap. The Sender is not used.
            return new LoadResult(new Response(new ResourceMeta(), thumbnail), null);
        }
        @Override public void onDataChanged() { }
        @Override public void onScrolled(int scrollX, int scrollY) { }
        @Override public void onItemClicked(ViewListObjects.Item item) { }
        @Override public void onScrolledBottom() { }
        @Override public void onLoadMoreClicked() { }
        @Override public void onWillScrollToBottom() { }
        @Override public void onAnimationsFinished() { }
    }
}
