/*
 * Tests here drive the scene editor from the start: taps and drags on ViewSceneComposer at
 * fractions of the picture's drawn rectangle place, move and delete tags; the share screen and
 * Save follow. The outcome is checked by asking the backend for the scene through remoteScene, or
 * by reading the draft from the database. The composer field is shared by the gesture helpers and
 * must be set, by editor() or directly, before any of them runs. follow() turns each activity that
 * the previous one started into a live one, since Robolectric only records started activities. The
 * class runs in Robolectric's native graphics mode.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.impl.DraftManagerImpl;
import com.raldator.android.fragments.FragmentEditScene;
import com.raldator.android.fragments.FragmentShareScene;
import com.raldator.android.fragments.YouTubeSearchFragment;
import com.raldator.android.hints.Hint;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.Gestures;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.android.views.ViewSceneItem;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLTag;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Making a scene from the start: create, tag, share, save, and the upload that follows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest extends AppTestBase {

    /**
     * Set by editor() or by a test; tap, drag, idle and textTag all act on it, so it is null until
     * then.
     */
    private ViewSceneComposer composer;

    @Test
    public void aSceneTaggedAndSavedIsListedAsUploadingAndUploadedWithItsTagsAfterTheUserLeaves() throws Exception {
        for (Hint hint : Hint.values()) app.getHintsManager().ignoreHint(hint); // a user who has seen the hints
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        EditSceneActivity edit = editor(main);
        // Tags are placed at fractions of this rectangle: with left 40 and width 400, a fraction
        // of 0.25 gives x = 140.
        Rect image = composer.getImageMainOutputRect();
        // A new scene opens with the tag menu on a nubbin in the middle; a tap below the picture closes it.
        tap(image.centerX(), composer.getHeight() - 5);
        // One tag in each of three quadrants of the picture.
        textTag(image, 0.25f, 0.25f, "Lamp");
        textTag(image, 0.75f, 0.25f, "Door");
        textTag(image, 0.25f, 0.75f, "Chair");
        // The draft is saved 30 s after a change; later changes are saved again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Runs what the autosave posted before the next change.
        idle();
        // Moves Chair from a quarter to 0.6 of the width at the same height; the end of the test
        // checks its centre there.
        drag(image.left + image.width() * 0.25f, image.top + image.height() * 0.75f, image.left + image.width() * 0.6f, image.top + image.height() * 0.75f);
        // Lamp goes: its bubble's pencil, on the caption's top right corner, opens the editor with Delete.
        tap(image.left + image.width() * 0.25f, image.top + image.height() * 0.25f);
        View caption = composer.findViewById(R.id.tag_text_viewer_caption);
        while (!(caption.getParent() instanceof ViewBubble)) caption = (View) caption.getParent();
        tap(caption.getRight(), caption.getTop());
        // Delete asks for confirmation, and each click needs its posted work run before the next.
        assertTrue(composer.findViewById(R.id.tag_editor_delete).performClick());
        idle();
        assertTrue(composer.findViewById(R.id.tag_menu_delete_confirm).performClick());
        idle();
        // The local uuid; the settings store later maps it to the uuid the backend gives the
        // scene.
        String uuid = composer.getScene().uuid;

        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_next));
        await("share screen", () -> edit.getNavigator().getCurrentFragment() instanceof FragmentShareScene);
        ((EditText) edit.findViewById(R.id.title_field)).setText("Living room");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        MainActivity myUploads = follow(edit, MainActivity.class);
        // The indicator shows only while the scene is listed as uploading.
        await("listed as uploading", () -> myUploads.findViewById(R.id.scene_item_upload_indicator) != null);

        // The user leaves the app; the upload goes on in the service that the app starts.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy in that order for each activity, as when the user leaves the
        // app.
        for (Activity activity : new Activity[] {myUploads, edit, main}) {
            host.callActivityOnPause(activity);
            host.callActivityOnStop(activity);
            host.callActivityOnDestroy(activity);
        }
        // The app must have asked for ServiceWork; Robolectric records that without running it, so
        // the service is built and started by hand, with no flags and start id 1.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(ServiceWork.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(ServiceWork.class, work).create().startCommand(0, 1);
        String[] remote = new String[1];
        // The remote uuid is kept through the array, which the lambda fills on its last check; it
        // is non-null once the upload is done.
        await("scene uploaded", () -> (remote[0] = app.getDataProvider().getSettingsStore().getRemoteSceneUuid(uuid, TLApiTarget.SANDBOX)) != null);

        TLScene scene = remoteScene(remote[0]);
        assertEquals("Living room", scene.mBrief.mTitle);
        // Lamp was deleted, so two tags remain, Door first and Chair second.
        assertEquals(2, scene.mTags.size());
        TLTag door = (TLTag) scene.mTags.get(0), chair = (TLTag) scene.mTags.get(1);
        assertEquals("Door", door.mBrief.mTitle);
        assertEquals("Chair", chair.mBrief.mTitle);
        // The centre of the moved tag's edges must be within 0.02 of 0.6, where the drag left it.
        assertEquals(0.6f, (chair.mLeft + chair.mRight) / 2, 0.02f);
    }

    @Test
    public void anUploadedSceneEditedFromMyUploadsReachesTheBackendWithItsNewTag() throws Exception {
        for (Hint hint : Hint.values()) app.getHintsManager().ignoreHint(hint); // a user who has seen the hints
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        // A scene that the stub seed holds as already uploaded, with the backend id s-garden.
        await("Spring garden listed", () -> withText(main.getWindow().getDecorView(), "Spring garden") != null);
        View item = withText(main.getWindow().getDecorView(), "Spring garden");
        while (!(item instanceof ViewSceneItem)) item = (View) item.getParent();
        assertTrue(item.performClick());
        ViewerSceneWebActivity viewer = follow(main, ViewerSceneWebActivity.class);
        // clickMenuItem returns false until the viewer's menu handles the item, so the click is
        // retried.
        await("edit menu", () -> shadowOf(viewer).clickMenuItem(R.id.menu_edit_object));
        EditSceneActivity edit = follow(viewer, EditSceneActivity.class);
        composer = (ViewSceneComposer) edit.findViewById(R.id.imageview);
        await("picture shown", () -> composer.getImageMainOutputRect() != null && composer.getImageMainOutputRect().width() > 0);
        Rect image = composer.getImageMainOutputRect();
        textTag(image, 0.5f, 0.8f, "Bench");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_next));
        await("share screen", () -> edit.getNavigator().getCurrentFragment() instanceof FragmentShareScene);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        follow(edit, MainActivity.class);
        // mTags is null until the backend holds a tag; each check sends a request.
        await("tag uploaded", () -> remoteScene("s-garden").mTags != null);
        TLScene scene = remoteScene("s-garden");
        assertEquals(1, scene.mTags.size());
        assertEquals("Bench", ((TLTag) scene.mTags.get(0)).mBrief.mTitle);
    }

    @Test
    public void aYouTubeVideoPickedInTheSearchBecomesAYouTubeTagSavedWithTheDraft() throws Exception {
        for (Hint hint : Hint.values()) app.getHintsManager().ignoreHint(hint); // a user who has seen the hints
        EditSceneActivity edit = editor(signedIn("alice@example.com", "alice-pass1"));
        Rect image = composer.getImageMainOutputRect();
        // The first tap closes the tag menu that a new scene opens with; the second opens it in
        // the middle of the picture.
        tap(image.centerX(), composer.getHeight() - 5);
        tap(image.centerX(), image.centerY());
        assertTrue(composer.findViewById(R.id.tag_menu_add_media).performClick());
        idle();
        assertTrue(composer.findViewById(R.id.tag_menu_add_youtube).performClick());
        await("YouTube search", () -> edit.getNavigator().getCurrentFragment() instanceof YouTubeSearchFragment);
        EditText query = (EditText) edit.findViewById(R.id.fragment_youtube_search_controls_field);
        query.setText("tides");
        // The search action runs the query as a keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AbsListView results = (AbsListView) edit.findViewById(android.R.id.list);
        await("results", () -> results.getChildCount() > 0);
        assertTrue(results.performItemClick(results.getChildAt(0), 0, 0));
        await("editor", () -> edit.getNavigator().getCurrentFragment() instanceof FragmentEditScene);
        // Looked up again after coming back from the search.
        composer = (ViewSceneComposer) edit.findViewById(R.id.imageview);
        idle();
        // Runs the autosave so that the draft read below holds the picked video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the draft's autosave

        CoreTest.Result read = new CoreTest.Result();
        // Read from the database rather than the composer, so the check covers what the autosave
        // stored.
        new DraftManagerImpl(app.getDataProvider()).loadScene(composer.getScene().uuid, read); // from the database
        LocalTag tag = ((LocalScene) read.await("draft read").response.payload).tags.get(0);
        assertEquals(LocalTag.DesignType.YOUTUBE, tag.designType);
        assertEquals("https://www.youtube.com/watch?v=yt-tides", tag.link);
    }

    static View withText(View view, String text) {
        // Matches whole text only, and only a view that isShown, which also needs its ancestors to
        // be visible.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first in child order, so the first match in that order is returned; null when
            // no view matches.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Create scene from the main screen, a picture from the gallery: the editor, once it shows the picture. */
    EditSceneActivity editor(MainActivity main) throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_create_scene));
        EditSceneActivity edit = follow(main, EditSceneActivity.class);
        assertTrue(edit.findViewById(R.id.btn_gallery).performClick());
        // The gallery button starts a chooser; its result is delivered by hand with the file of an
        // 800 x 600 noise picture.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(800, 600))));
        await("editor", () -> edit.getNavigator().getCurrentFragment() instanceof FragmentEditScene);
        composer = (ViewSceneComposer) edit.findViewById(R.id.imageview);
        // A width above zero means the picture has been laid out in the composer.
        await("picture shown", () -> composer.getImageMainOutputRect() != null && composer.getImageMainOutputRect().width() > 0);
        return edit;
    }

    /** Follows the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        // peek leaves the intent in place; get below takes it, so the next follow sees the one
        // after.
        await(type.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if the activity started last is of another type.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built through setup and made visible so that its views can be measured and clicked.
        T activity = Robolectric.buildActivity(type, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the picture at (fx, fy) of its size, chooses a text tag, types it and taps below the picture to close it. */
    private void textTag(Rect image, float fx, float fy, String text) {
        // x is kept so that the closing tap below the picture falls in the same column, 5 px above
        // the composer's bottom.
        float x = image.left + image.width() * fx;
        tap(x, image.top + image.height() * fy);
        assertTrue(composer.findViewById(R.id.tag_menu_add_text).performClick());
        idle();
        ((EditText) composer.findViewById(R.id.tag_text_editor_field)).setText(text);
        tap(x, composer.getHeight() - 5);
        // The closing tap must leave no bubble active, or the next tag would go into it.
        assertFalse(composer.isBubbleActive(true));
    }

    private void tap(float x, float y) {
        Gestures.tap(composer, x, y);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        Gestures.drag(composer, x0, y0, x1, y1);
    }

    private void idle() {
        Gestures.idle(composer);
    }
}
