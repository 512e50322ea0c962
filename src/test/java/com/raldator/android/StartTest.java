/*
 * Starts the app the way its launcher does and checks the first-time-user flow. start grants the
 * storage and audio permissions and builds the PermissionsActivity, then clicks its next button.
 * It builds MainActivity from the very intent that click started, so both activities are real
 * instances linked by the app's own intent. The test then walks the four-page pager and its log-in
 * and sign-up buttons. It idles the main looper after each click so fragment changes have landed
 * before they are checked.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.fragments.FirstTimeUserFragment;
import com.raldator.android.fragments.FragmentSignUpPassword;
import com.raldator.android.fragments.LoginPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, as the host launches the app: launcher, main screen, the login gate's pager. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the app as its host does, taps the permissions screen's button and returns the main screen it opens. */
    static MainActivity start() {
        // Grants both permissions to the application before any activity is created, so the app
        // sees them as already held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertTrue(launcher.findViewById(R.id.next_button).performClick());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Checks that the started intent targets MainActivity before that intent is used to build
        // the activity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // visible() attaches and shows the window so views are laid out before they are found and
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Clicks the view with this id and then runs everything the click posted. A missing id fails
     * with a NullPointerException. A view without a click listener fails the assertion.
     */
    static void click(MainActivity main, int id) {
        View view = main.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserSeesTheFirstTimePagerWhoseButtonsLeadToLogInAndSignUp() {
        MainActivity main = start();
        FragmentNavigator navigator = main.getNavigator();
        assertTrue(navigator.getCurrentFragment() instanceof FirstTimeUserFragment);

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Get started jumps to the last page, which is index 3 with 4 pages.
        click(main, R.id.btn_get_started);
        assertEquals(3, pager.getCurrentItem());

        click(main, R.id.ftu_btn_login);
        assertTrue(navigator.getCurrentFragment() instanceof LoginPasswordFragment);

        // Back from log-in must return to the first-time screen. The idle lets the pop run first.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(navigator.getCurrentFragment() instanceof FirstTimeUserFragment);
        click(main, R.id.ftu_btn_email);
        assertTrue(navigator.getCurrentFragment() instanceof FragmentSignUpPassword);
    }
}
