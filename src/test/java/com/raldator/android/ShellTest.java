/*
 * Tests the main screen's shell after sign-in: the drawer state, the first-run coach mark and the
 * side menu's rows. pastCoachMark signs in, waits for the hint overlay, taps it with a down/up
 * pair and waits for it to go. The tests that need an unlocked menu start from there. texts
 * collects the text of every TextView with a given id under a view. The tests use it to find menu
 * rows and loaded scene titles without knowing adapter positions.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shell around the screens, signed in as alice: the drawers, the hints, My uploads, the side menu's rows. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest extends AppTestBase {

    /** Signs in and taps the sample-scene coach mark that My uploads shows a new user. */
    MainActivity pastCoachMark() throws InterruptedException {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        // The hint appears asynchronously, so the test waits for it rather than looking it up
        // once.
        await("coach mark", () -> main.findViewById(R.id.hint_frame) != null);
        View hint = main.findViewById(R.id.hint_frame);
        long t = SystemClock.uptimeMillis();
        // Both events carry the same time, so there is no press duration. The point is (1, 1),
        // just inside the frame's top-left corner.
        hint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        await("coach mark gone", () -> main.findViewById(R.id.hint_frame) == null);
        return main;
    }

    /** The texts of the views with this id under the view. */
    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // Only TextViews with the id are collected. A view of another type with a matching id is
        // skipped, but its children are still searched.
        if (view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        // Results are in depth-first order, parents before children. An empty list means no view
        // had that id.
        return texts;
    }

    @Test
    public void logInLeavesBothDrawersClosed() throws InterruptedException {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        DrawerLayout drawers = main.getDrawerLayout();
        assertFalse(drawers.isDrawerVisible(main.getLeftDrawerView()));
        assertFalse(drawers.isDrawerVisible(main.getRightDrawerView()));
    }

    @Test
    public void dismissingTheCoachMarkUnlocksTheSideMenuAndMyUploadsListsMyScenes() throws InterruptedException {
        MainActivity main = pastCoachMark();
        // Once the coach mark is gone, the left drawer must be unlocked so that it can be opened.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.getDrawerLayout().getDrawerLockMode(main.getLeftDrawerView()));
        await("alice's scenes", () -> texts(main.getWindow().getDecorView(), R.id.scene_item_title).contains("Spring garden"));
    }

    @Test
    public void topVideosIsListedAndOpensItsChannel() throws InterruptedException {
        MainActivity main = pastCoachMark();
        ListView menu = main.getLeftDrawerView();
        String topVideos = main.getString(R.string.sidemenu_stream_topvideos_text);
        int row = 0;
        // Each row is built with getView and checked for the Top videos label. The assertion fails
        // once row reaches getCount without a match: with 12 rows, it fails after row 11 also
        // misses.
        while (!texts(menu.getAdapter().getView(row, null, menu), R.id.drawer_item_simple_text).contains(topVideos))
            assertTrue("no Top videos row", ++row < menu.getCount());
        // The drawer is opened before the click so that the last assertion shows the click closed
        // it.
        main.getDrawerLayout().openDrawer(menu);
        menu.performItemClick(null, row, row);
        await("the channel's objects", () -> texts(main.getWindow().getDecorView(), R.id.scene_item_title).contains("Harbour at dawn"));
        assertFalse(main.getDrawerLayout().isDrawerVisible(menu));
    }
}
