/*
 * Drives the Settings screen under Robolectric. openSettings clicks the side-menu row whose item
 * id is SETTINGS, and tap clicks the Settings row whose text matches a title.
 * contactUsSendsTheEmail taps Contact us and checks the send intent the activity starts. The
 * single test runs that check twice and leaves Settings by Back in between, just after a further
 * Contact us tap, so the second pass covers a screen that was left part-way. Clicks and fragment
 * changes are posted, so the main looper is idled before each result is read.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.raldator.android.fragments.FragmentSettings;
import com.raldator.android.hints.Hint;
import com.raldator.android.views.HelperSideMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, from the start: Contact us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /** Opens Settings from the side menu. */
    static void openSettings(MainActivity main) {
        // The left drawer is opened first, as a user would open it, before its row is clicked.
        main.getDrawerLayout().openDrawer(main.getLeftDrawerView());
        ListAdapter menu = main.getLeftDrawerView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows are matched by item id rather than by label text. The cast requires every
            // adapter item to be a HelperSideMenuItem.
            if (((HelperSideMenu.HelperSideMenuItem) menu.getItem(i)).itemId == SideMenu.ItemIdSimple.SETTINGS) {
                // With a null view, the position is passed as both the position and the id.
                main.getLeftDrawerView().performItemClick(null, i, i);
            }
        }
        // Runs the posted navigation so that the current fragment has changed before the assertion
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getNavigator().getCurrentFragment() instanceof FragmentSettings);
    }

    /** Taps the row of Settings titled so. */
    static void tap(MainActivity main, String title) {
        // getView with a null convertView inflates a fresh row for each position, which is enough
        // to read its text without the row being on screen.
        AbsListView list = ((FragmentSettings) main.getNavigator().getCurrentFragment()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, title)) {
                // performItemClick returns true only when an item-click listener was called, so
                // this also checks that the row reacts.
                assertTrue(list.performItemClick(row, i, i));
                return;
            }
        }
        // A missing title fails the test with the title in the message instead of doing nothing.
        throw new AssertionError("no row " + title);
    }

    /**
     * Depth-first search of the view tree. A TextView matches when its text equals the string
     * character for character. Any other leaf never matches.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps Contact us and waits for the e-mail to support: its subject as the code builds it, the saved log attached. */
    void contactUsSendsTheEmail(MainActivity main) throws InterruptedException {
        tap(main, main.getString(R.string.settings_item_contact_us));
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // keep the intent it polls for.
        Intent[] email = new Intent[1];
        await("e-mail started", () -> (email[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, email[0].getAction());
        assertEquals("support@app.example", email[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The expected subject is formatted from the same string resource: version name, version
        // code, "manufacturer model" and OS release. A change to the resource's wording therefore
        // keeps the check valid.
        assertEquals(main.getString(R.string.support_subject, app.getVersionName(), app.getVersionCode(),
                Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE), email[0].getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = email[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(log);
        // The attached URI's path must name a non-empty file, so an attachment that points nowhere
        // or at an empty log fails.
        assertTrue(new File(log.getPath()).length() > 0);
    }

    @Test
    public void contactUsSendsTheEmailAgainAfterSettingsWasLeftWhileItsLogsWereSaved() throws InterruptedException {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        app.getHintsManager().ignoreHint(Hint.SCENE_SAMPLE); // seen before: the side menu answers
        openSettings(main);
        contactUsSendsTheEmail(main);

        tap(main, main.getString(R.string.settings_item_contact_us)); // and Settings left while its logs are saved
        // Back leaves Settings, and the idle runs that back-stack pop before Settings is opened
        // again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openSettings(main);
        contactUsSendsTheEmail(main);
    }
}
