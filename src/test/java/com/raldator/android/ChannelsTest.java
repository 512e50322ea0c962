/*
 * Tests here run MainActivity under Robolectric against the stub servers that the base class
 * starts, and each test begins by signing in. Steps reach screens through the side menu and list
 * rows. Each step drains the main looper before the next, so that work posted by a click has run.
 * Results are checked on screen and by asking the backend over HTTP, either through holds() or by
 * changing data there with backend() before a pull to refresh. The helpers are package-visible and
 * static where they need no servers, so other tests can use them.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.raldator.android.app.BaseFragment2;
import com.raldator.android.hints.Hint;
import com.raldator.android.views.Gestures;
import com.raldator.android.views.HelperSideMenu;
import com.raldator.android.views.ViewListScenes;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLStreamCommon;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Channels and groups, from the start: a group's channel listed and filled; Remove in Arrange; pull to refresh (here and in My uploads). */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends AppTestBase {

    /**
     * Runs the tasks already queued on the main looper; it does not wait for background work,
     * which is what await is for.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the side menu afresh (without animation, so that it reports being opened and refetches) and returns the
     * position of the item with this id or channel title, -1 if none.
     */
    static int sideMenuItem(MainActivity main, Object idOrTitle) {
        // Closing first turns the open below into a fresh open even when the drawer was already
        // showing.
        main.getDrawerLayout().closeDrawer(main.getLeftDrawerView(), false);
        main.getDrawerLayout().openDrawer(main.getLeftDrawerView(), false);
        // Lets the work posted by the open run, so the adapter read below holds the refetched
        // items.
        idle();
        ListAdapter menu = main.getLeftDrawerView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            // An itemId is either a plain id, matched by identity, or a TLChannel, matched by its
            // brief's title; for example SideMenu.ItemIdSimple.JOIN_GROUP matches by ==, while
            // "Favourites" matches only a channel titled so.
            Object id = ((HelperSideMenu.HelperSideMenuItem) menu.getItem(i)).itemId;
            // && binds tighter than ||, so a title string never matches a non-channel item even
            // when its text is the same.
            if (id == idOrTitle || id instanceof TLChannel && idOrTitle.equals(((TLChannel) id).mBrief.mTitle)) return i;
        }
        return -1;
    }

    static void openFromSideMenu(MainActivity main, Object idOrTitle) throws InterruptedException {
        // The drawer may list an item only after a fetch, so this reopens and searches until
        // found; the search runs once more because the lambda hands back only a boolean.
        await("side menu item " + idOrTitle, () -> sideMenuItem(main, idOrTitle) >= 0);
        int i = sideMenuItem(main, idOrTitle);
        // No row view is passed; the position serves as both position and id.
        main.getLeftDrawerView().performItemClick(null, i, i);
        idle();
    }

    /** Taps the row of the activity's list screen showing these texts, once there is one. */
    static void tapRow(Activity activity, BaseFragment2 screen, String... texts) throws InterruptedException {
        AbsListView list = screen.getListView();
        // A one-element array, since the lambda cannot assign a local; it keeps the matching
        // position for the click after await.
        int[] row = {-1};
        await("row " + String.join(" ", texts), () -> {
            // Walks from the last row to the first and stops at the first match, so when several
            // rows match, the one lowest in the list is taken; each row view is built fresh, with
            // no view to reuse.
            for (row[0] = list.getAdapter().getCount() - 1; row[0] >= 0; row[0]--) {
                View view = list.getAdapter().getView(row[0], null, list);
                if (Arrays.stream(texts).allMatch(text -> SettingsTest.hasText(view, text))) return true;
            }
            return false;
        });
        // The matched view was built inside the lambda and is gone, so the row is built again for
        // the click.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        idle();
    }

    static ViewListScenes objects(MainActivity main) throws InterruptedException {
        // Waits for at least one item only, so an empty channel makes the test time out.
        ViewListScenes list = (ViewListScenes) main.getNavigator().getCurrentFragment().getView().findViewById(R.id.list);
        await("objects listed", () -> list.getItemCount() > 0);
        return list;
    }

    /** Whether the backend's channel holds the object. */
    boolean holds(String channel, String object) throws Exception {
        // The stream is closed by try-with-resources; a failed request throws rather than
        // answering false.
        try (InputStream in = new URL(servers.backend.wwwBase() + "api/channel/" + channel + "/contains?itemIds=" + object).openStream()) {
            // Any body without the literal "[true]", an error text included, counts as not held.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("[true]");
        }
    }

    /** Sends a request to the backend with the signed-in account's token, as another device would. */
    void backend(String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(servers.backend.wwwBase() + path).openConnection();
        // The body is written even when empty, as for the channel-content call, which carries its
        // item ids in the query.
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + app.getConnector().getAccountCopy().accessToken);
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the answer; anything other than 200
        // fails the test.
        assertEquals(200, http.getResponseCode());
    }

    /** Pulls the current screen's list down by dy pixels and lets go. */
    static void pull(MainActivity main, int dy) {
        // The drag starts 50 px down at the horizontal middle and ends dy lower: 60 ends at 110,
        // 400 at 450.
        View swipe = main.getNavigator().getCurrentFragment().getView().findViewById(R.id.swiperefresh);
        Gestures.drag(swipe, swipe.getWidth() / 2f, 50, swipe.getWidth() / 2f, 50 + dy);
    }

    @Test
    public void aPullPastTheTriggerReloadsMyUploadsAndAChannelFromTheBackendAShortPullDoesNot() throws Exception {
        for (Hint hint : Hint.values()) app.getHintsManager().ignoreHint(hint); // a user who has seen the hints
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        View screen = main.getWindow().getDecorView();
        // Waiting for the old title first means the check after the short pull compares against
        // the loaded list.
        await("Spring garden listed", () -> PublishTest.withText(screen, "Spring garden") != null);
        // Only the backend learns the new title; the app sees it only after a reload.
        backend("api/scene/s-garden", "{\"title\":\"Summer garden\"}");
        pull(main, 60);
        // Checked at once, with no await, since a 60 px pull must not start any reload.
        assertNotNull(PublishTest.withText(screen, "Spring garden"));
        pull(main, 400);
        await("new title listed", () -> PublishTest.withText(screen, "Summer garden") != null);

        openFromSideMenu(main, "Favourites");
        ViewListScenes list = objects(main);
        // The stub seed puts three items in this channel.
        assertEquals(3, list.getItemCount());
        // Adds a scene to ch-1 on the backend behind the app's back.
        backend("api/channel/ch-1/content?itemIds=s-volcano", "");
        pull(main, 60);
        // The short pull again leaves the count as loaded.
        assertEquals(3, list.getItemCount());
        pull(main, 400);
        await("added scene listed", () -> list.getItemCount() == 4);
    }

    @Test
    public void aGroupsChannelIsListedInTheSideMenuOnTheGroupsScreenAndInAddToChannelAndTakesAScene() throws Exception {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        app.getHintsManager().ignoreHint(Hint.SCENE_SAMPLE);
        // The join dialog is reached through the screen's menu, once that screen is open.
        openFromSideMenu(main, SideMenu.ItemIdSimple.JOIN_GROUP);
        shadowOf(main).clickMenuItem(R.id.menu_join_group);
        idle();
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.invitecode)).setText("SCIENCE2024");
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Joining goes through the backend, so the group's channel shows up in the menu only
        // later.
        await("group channel in the side menu", () -> sideMenuItem(main, "Science notes") >= 0);
        tapRow(main, (BaseFragment2) main.getNavigator().getCurrentFragment(), "Science notes");
        assertEquals(2, objects(main).getItemCount());

        openFromSideMenu(main, TLStreamCommon.INTERESTING);
        ViewListScenes stream = objects(main);
        // The first item of this stream in the stub seed is the scene that later goes into the
        // group's channel.
        assertEquals("s-harbour", stream.getSceneItem(0).getObj().getBrief().mUuid);
        stream.getSceneItem(0).getContentView().performClick();
        idle();
        // Robolectric records started activities without running them, so the viewer is built from
        // the recorded intent.
        Activity viewer = Robolectric.buildActivity(ViewerSceneWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        // The menu click is retried until it starts an activity; peek leaves the intent in place
        // for the get below.
        await("Add to channel opened", () -> {
            shadowOf(viewer).clickMenuItem(R.id.menu_addtochannel);
            return shadowOf(viewer).peekNextStartedActivity() != null;
        });
        AddToChannelActivity adding = Robolectric.buildActivity(AddToChannelActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().visible().get();
        // A tap counts once the row shows the channel's state (unchecked).
        tapRow(adding, (BaseFragment2) adding.getNavigator().getCurrentFragment(), "Science notes", adding.getString(R.string.addtochannel_item_icon_unchecked));
        shadowOf(adding).clickMenuItem(R.id.menu_apply);
        // holds throws checked exceptions, which a BooleanSupplier cannot, so they turn into an
        // AssertionError that fails the test.
        await("scene added to the group's channel", () -> {
            try {
                return holds("ch-science", "s-harbour");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anItemDraggedOntoRemoveInArrangeLeavesTheChannel() throws Exception {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        app.getHintsManager().ignoreHint(Hint.SCENE_SAMPLE);
        app.getHintsManager().ignoreHint(Hint.CHANNEL_ARRANGE);
        openFromSideMenu(main, "Favourites");
        // Waits for the listing before switching to Arrange; the list is then looked up again in
        // the fragment shown after the switch.
        objects(main);
        shadowOf(main).clickMenuItem(R.id.menu_arrange);
        idle();
        ViewListScenes list = objects(main);
        View item = list.getSceneItem(0).getContentView();
        // The id is taken before the drag, so it can be checked on the backend after the item is
        // gone.
        String uuid = list.getSceneItem(0).getObj().getBrief().mUuid;
        assertTrue(item.performLongClick());

        View remove = ((ViewGroup) main.getNavigator().getCurrentFragment().getView().findViewById(R.id.titledrawer)).getChildAt(0);
        assertNotNull("Remove drop target", remove);
        // The fragment's dragged item is read by reflection and travels as each event's local
        // state.
        Object dragged = ReflectionHelpers.getField(main.getNavigator().getCurrentFragment(), "draggedItem");
        // The list gets DRAG_STARTED too, as all views do when a drag begins.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP}) {
            // The target must accept every event, the drop included, or the test fails here.
            assertTrue(remove.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build()));
        }
        // The drag ends on the list with a successful result, which then asks for confirmation.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(dragged).setResult(true).build());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The removal reaches the backend only once applied.
        shadowOf(main).clickMenuItem(R.id.menu_apply);
        await("item removed from the channel", () -> {
            try {
                return !holds("ch-1", uuid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
