/*
 * Drives the app through its real screens while signed in. One test checks that the settings
 * screen loads the profile again when the account is refreshed. The other types a tag text in the
 * editor and checks that the text is masked in the log that Contact us attaches, and that it is
 * absent from the kept log after the scene is uploaded. Each step waits on visible state, such as
 * a current fragment, a started activity or a backend count, before the next.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalScene;
import com.raldator.android.fragments.FragmentEditScene;
import com.raldator.android.fragments.FragmentSettings;
import com.raldator.android.fragments.FragmentShareScene;
import com.raldator.android.views.Gestures;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.protocol.TLApiTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen's profile reload and the log that Contact us attaches, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestoreTest extends AppTestBase {

    @Test
    public void settingsReloadsTheProfileAfterAnAccountChange() throws Exception {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        assertTrue(main.goSettingsFragment(null));
        // The screen loads the profile once per account: its first load ends before the change.
        await("profile loaded", () -> main.getNavigator().getCurrentFragment() instanceof FragmentSettings
                && ((FragmentSettings) main.getNavigator().getCurrentFragment()).isActivated()
                && ReflectionHelpers.getField(main.getNavigator().getCurrentFragment(), "profileRequest") == null);
        // The count after the first load, so only a read caused by the refresh can raise it.
        int reads = servers.backend.profileReads();

        // Refreshing the account must make the open settings screen ask for the profile again.
        app.getConnector().refresh();
        await("profile read again", () -> servers.backend.profileReads() > reads);
    }

    @Test
    public void aTagTextTypedInTheEditorIsAbsentFromTheLogThatContactUsAttaches() throws Exception {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        File picture = picture(800, 600);
        CoreTest.Result created = new CoreTest.Result();
        // An empty scene with nothing but the picture; the tag and its text come from the editor
        // below.
        assertNotNull(app.getDataProvider().getDrafts().createContentFromSource(new LocalScene(), Uri.fromFile(picture).toString(), ContentSourceType.GALLERY, created));
        LocalScene draft = ((DraftManager.DataCreateScene) created.await("draft created").response.payload).scene;

        // The editor: a tap on the picture places a tag, whose text is typed and kept by a tap away.
        assertNotNull(EditSceneActivity.showEditScene(main, FragmentEditScene.Params.ofEdit(draft.uuid), null));
        // showEditScene only starts an activity. Its intent is taken from the shadow and built
        // into a running, visible EditSceneActivity.
        Intent edit = shadowOf(main).getNextStartedActivity();
        EditSceneActivity editor = Robolectric.buildActivity(EditSceneActivity.class, edit).setup().visible().get();
        ViewSceneComposer composer = (ViewSceneComposer) editor.findViewById(R.id.imageview);
        // The picture's output rectangle exists only after the composer has laid out the picture,
        // so taps wait for it.
        await("picture shown", () -> composer.getImageMainOutputRect() != null && !composer.getImageMainOutputRect().isEmpty());
        Rect image = composer.getImageMainOutputRect();
        // A tap in the middle of the picture places a tag and shows its menu.
        Gestures.tap(composer, image.centerX(), image.centerY());
        assertTrue(composer.getRootView().findViewById(R.id.tag_menu_add_text).performClick());
        // Runs the posted work, so the text field exists before text is typed into it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) composer.getRootView().findViewById(R.id.tag_text_editor_field)).setText("Secret lamp");
        // A tap 5 px above the composer's bottom edge, away from the tag, closes the bubble and
        // keeps the typed text.
        Gestures.tap(composer, image.centerX(), composer.getHeight() - 5);
        assertFalse(composer.isBubbleActive(true));

        // Settings, Contact us: the e-mail it starts carries the app's log.
        assertTrue(main.goSettingsFragment(null));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Builds each settings row and clicks the one whose title reads Contact us.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.settings_item_title);
            if (title != null && "Contact us".contentEquals(title.getText()))
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
        }
        Intent[] mail = new Intent[1];
        await("e-mail started", () -> (mail[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, mail[0].getAction());
        File attached = new File(((Uri) mail[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String log;
        // The attachment is MIME Base64 text of gzip data; it is unpacked here to UTF-8 text.
        try (InputStream in = new GZIPInputStream(Base64.getMimeDecoder().wrap(new FileInputStream(attached)))) {
            log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The log mentions the tag but shows its text as a mask.
        assertTrue(log.contains("tag with text[***]"));
        assertFalse(log.contains("Secret lamp"));

        // Published, the scene is logged described; its whole-object twin, tag text and all, stays out of the kept log.
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_next));
        await("share screen", () -> editor.getNavigator().getCurrentFragment() instanceof FragmentShareScene);
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_save));
        await("scene uploaded", () -> app.getDataProvider().getSettingsStore().getRemoteSceneUuid(draft.uuid, TLApiTarget.SANDBOX) != null);
        String kept = TLALogger.getLogText();
        // The sync steps are logged with the scene described, but the kept log never shows the tag
        // text in the form ", t[...]".
        assertTrue(kept.contains("SyncPropertyConfig::notifySceneScheduledToUpload: scene: {"));
        assertTrue(kept.contains("SyncPropertyQueueUpload::onTaskCompleted: completed with uploading: scene: {"));
        assertFalse(kept.contains(", t[Secret lamp]"));
    }
}
