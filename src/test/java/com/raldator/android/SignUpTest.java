/*
 * Robolectric tests that drive MainActivity through the first-use sign-up screens by clicking
 * views and typing into fields. They then check both the screen reached and the account record the
 * test backend stored. Each test starts the app with StartTest.start and goes from get-started
 * into either the e-mail form or the Google form. Each ends through send, which waits for login,
 * checks the user-scenes fragment and a signup count of one, and returns the backend's map for
 * that e-mail.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.fragments.FragmentSignUpWithGoogle;
import com.raldator.android.fragments.FragmentUserScenes;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user signs up from the start, with e-mail or with Google, and ends signed in on My uploads. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestBase {

    /**
     * Sets the text directly, with no focus or key events, and casts the found view, so the id
     * must name an EditText in the current layout.
     */
    static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** Presses the form's button and waits until the app is signed in on My uploads; returns what the backend holds. */
    Map<String, Object> send(MainActivity main, String email) throws InterruptedException {
        StartTest.click(main, R.id.btn_login);
        await("signed up", () -> app.getConnector().isLoggedIn(true));
        // Runs work queued on the main thread, so the fragment check below sees what happened
        // after login.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getNavigator().getCurrentFragment() instanceof FragmentUserScenes);
        // Exactly one signup is required, so in the first test the refused attempt must not have
        // been counted.
        assertEquals(1, app.getCounters().getSignupTotal());
        return servers.backend.account(email);
    }

    @Test
    public void emailSignUpWithPasswordRefusesAWrongInviteCodeAndTakesTheGroupsCode() throws Exception {
        MainActivity main = StartTest.start();
        StartTest.click(main, R.id.btn_get_started);
        StartTest.click(main, R.id.ftu_btn_email);
        type(main, R.id.email, "erin@example.com");
        // These clicks open the invite-code and password parts of the form, which are filled in
        // below.
        StartTest.click(main, R.id.setinvitecode_frame);
        StartTest.click(main, R.id.setpassword_frame);
        // Next in the e-mail field moves on to the shown password field; it sends nothing.
        main.findViewById(R.id.email).requestFocus();
        ((EditText) main.findViewById(R.id.email)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(main.findViewById(R.id.password).isFocused());
        assertEquals("", ((TextView) main.findViewById(R.id.error)).getText().toString());
        type(main, R.id.password, "erin-pass1");
        type(main, R.id.password_confirmation, "erin-pass1");

        type(main, R.id.invitecode, "WRONG2024");
        // The first attempt uses a code the backend refuses: the test waits for the backend
        // invite-code error text, and the null account shows nothing was stored.
        StartTest.click(main, R.id.btn_login);
        TextView error = main.findViewById(R.id.error);
        await("refused", () -> error.getText().toString().equals(main.getString(R.string.error_signup_invitecode_invalid_backend)));
        assertNull(servers.backend.account("erin@example.com"));

        // Only the code changes on the same form; send then asserts that this attempt succeeds.
        type(main, R.id.invitecode, "SCIENCE2024");
        Map<String, Object> account = send(main, "erin@example.com");
        assertEquals("erin-pass1", account.get("password"));
        // The accepted code is stored as the group id, and statsEmails stays false.
        assertEquals(List.of("g-science"), account.get("groups"));
        assertEquals(false, account.get("statsEmails"));
    }

    @Test
    public void googleSignUpWithARole() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("frank@gmail.example", "com.google"));
        MainActivity main = StartTest.start();
        StartTest.click(main, R.id.btn_get_started);
        StartTest.click(main, R.id.ftu_btn_google);
        await("Google sign-up form", () -> main.getNavigator().getCurrentFragment() instanceof FragmentSignUpWithGoogle);
        assertEquals("frank@gmail.example", ((EditText) main.findViewById(R.id.email)).getText().toString());

        // The invite code is skipped and the teacher role chosen, which the backend stores as a
        // permission.
        StartTest.click(main, R.id.skipinvitecode_frame);
        StartTest.click(main, R.id.role_teacher);
        Map<String, Object> account = send(main, "frank@gmail.example");
        assertEquals(List.of("teacher"), account.get("permissions"));
        // A Google sign-up stores no password.
        assertNull(account.get("password"));
        assertEquals(false, account.get("statsEmails"));
    }
}
