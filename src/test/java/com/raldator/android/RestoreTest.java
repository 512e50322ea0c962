package com.raldator.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raldator.android.fragments.FragmentSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Behaviour of the first commit restored (issue 16), through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest extends AppTestBase {

    @Test
    public void settingsReloadsTheProfileAfterAnAccountChange() throws Exception {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        assertTrue(main.goSettingsFragment(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(main.getNavigator().getCurrentFragment() instanceof FragmentSettings);
        int reads = servers.backend.profileReads();

        app.getConnector().refresh();
        await("profile read again", () -> servers.backend.profileReads() > reads);
    }
}
