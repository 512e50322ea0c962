/*
 * Checks the scene composer inside the edit-scene layout by driving it with synthetic touch events
 * and reading back the scene's tags, its nubbins, its bubble views and the pixels it draws. setUp
 * makes the view usable: it wires a listener that only supplies nubbin images, activates the
 * helper, sets an empty scene and a white 2000×1000 image, and runs layout. Each test then works
 * in view pixels taken from getImageMainOutputRect and compares tag bounds as fractions of the
 * image, so positions hold at any scale. Touch input goes through the Gestures helpers and the
 * local pinch and event builders.
 */
package com.raldator.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.LocalTag;
import com.raldator.android.data.ThingApi;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The scene composer of the edit and viewer screens, in the layout the edit screen inflates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewSceneComposerTest {

    /**
     * Taken from the inflated layout rather than constructed, so it has the size and siblings the
     * layout gives it.
     */
    private ViewSceneComposer composer;
    /**
     * Holds the tags each test adds or expects; the composer works on this same list after
     * setScene.
     */
    private final LocalScene scene = new LocalScene();

    @Before
    public void setUp() {
        // The activity must be set up and visible, or the composer would never be measured or
        // drawn.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        activity.setContentView(R.layout.fragment_edit_scene);
        composer = (ViewSceneComposer) activity.findViewById(R.id.imageview);
        // Only the point resolver does real work here; the nubbin provider reads its images
        // through the Nubbins host's context.
        composer.setListener(new Host(new NubbinProviderImpl(new Nubbins(activity))));
        composer.helper.moveToState(HelperViewController.State.ACTIVATED);
        composer.setScene(scene);
        Bitmap image = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        composer.setImageMain(image);
        // Runs the pending layout and posted work, so width, height and the image output rect are
        // set before any test computes a touch point.
        shadowOf(Looper.getMainLooper()).idle();
        // Guards against laying out to zero size, which would make every derived tap coordinate
        // meaningless.
        assertTrue(composer.getWidth() > 0);
    }

    @Test
    public void aTapOnTheImagePlacesANewTextTagWhereItWasTouched() {
        // The rect is in view pixels; 25% across and 75% down this rect should map to the
        // normalized point (0.25, 0.75) on the image.
        Rect image = composer.getImageMainOutputRect();
        float x = image.left + image.width() * 0.25f;
        float y = image.top + image.height() * 0.75f;
        tap(x, y);
        assertTrue(composer.isBubbleActive(false));
        // performClick returns true only if the button has a click listener, so this also checks
        // the menu is wired.
        assertTrue(bubbleView(R.id.tag_menu_add_text).performClick());
        // Lets the click's posted work run so the text editor field exists before it is looked up.
        idle();
        ((EditText) bubbleView(R.id.tag_text_editor_field)).setText("Lamp");

        // A tap on the background below, away from the open editor above the new tag, saves its
        // text as the tag and closes the bubble.
        tap(x, composer.getHeight() - 5);
        // The argument differs from the one used in the opening check, so both forms of the query
        // are exercised.
        assertFalse(composer.isBubbleActive(true));
        assertEquals(1, scene.tags.size());
        LocalTag tag = scene.tags.get(0);
        assertEquals("Lamp", tag.title);
        assertEquals(LocalTag.DesignType.TEXT, tag.designType);
        // Bounds are normalized to the image, so the centre matches the tap fractions regardless
        // of how the image was scaled to fit.
        assertEquals(0.25f, tag.bounds.centerX(), 0.01f);
        assertEquals(0.75f, tag.bounds.centerY(), 0.01f);

        // Its nubbin, the text type's red target, is drawn over the white image at that place.
        Bitmap screen = Bitmap.createBitmap(composer.getWidth(), composer.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws into an offscreen bitmap the size of the view; native graphics mode makes these
        // pixels real.
        composer.draw(new Canvas(screen));
        // Forty pixels above the tag must still be the white image, so the nubbin is local to the
        // tap point, not a wash over the image.
        assertEquals(Color.WHITE, screen.getPixel(Math.round(x), Math.round(y) - 40));
        // Samples x-5, x and x+5 on the tap row; each must be strongly red with little green.
        for (int dx = -5; dx <= 5; dx += 5) {
            int pixel = screen.getPixel(Math.round(x) + dx, Math.round(y));
            // The pixel in hex is the failure message, so a wrong colour shows in the report.
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 100);
        }
    }

    @Test
    public void aZoomedImageKeepsItsTagsOnTheirPlaces() {
        // A tag 0.04 wide centred at (0.25, 0.5) of the image.
        LocalTag tag = textTag("Door", 0.25f, 0.5f);
        scene.tags.add(tag);
        // Nubbins are built from scene.tags, so this must follow adding the tag or the tap would
        // find nothing.
        composer.createNubbinsForTags();
        Rect before = composer.getImageMainOutputRect();

        zoomIn();
        Rect after = composer.getImageMainOutputRect();
        // Two pinches from 180 to 300 pixels must grow the image by more than half, proving a real
        // zoom before the position check.
        assertTrue(after.width() > before.width() * 3 / 2);

        // The same fractions of the new, larger rect must still hit the tag, since its bounds stay
        // normalized.
        tap(after.left + after.width() * 0.25f, after.top + after.height() * 0.5f);
        assertSame(tag, composer.getBubbleTag(false));
    }

    @Test
    public void aTagDraggedOffTheZoomedImageStaysOnItsEdge() {
        LocalTag tag = textTag("Window", 0.5f, 0.5f);
        scene.tags.add(tag);
        composer.createNubbinsForTags();
        zoomIn();
        Rect image = composer.getImageMainOutputRect();
        // The drag target at y=10 must lie above the image; this check ensures it does.
        assertTrue(image.top > 20);

        // Drags the nubbin from the image centre straight up to 10 pixels below the view's top,
        // past the image's top edge.
        drag(image.left + image.width() * 0.5f, image.top + image.height() * 0.5f, image.left + image.width() * 0.5f, 10);
        // The nubbin lands wholly on the image, against its top edge, and the tag goes with it.
        ViewSceneComposer.Nubbin nubbin = (ViewSceneComposer.Nubbin) composer.nubbins.get(0);
        // Nubbin coordinates are relative to the image, so a top of 0 means it is clamped flush
        // with the image's top edge.
        assertEquals(0f, nubbin.top, 0.5f);
        assertEquals(0.5f, tag.bounds.centerX(), 0.01f);
        // Converting the tag's normalized centre back to image pixels gives half the nubbin's
        // height, so the tag centre follows the clamped nubbin.
        assertEquals(nubbin.height / 2, tag.bounds.centerY() * composer.getImageMainOutputRect().height(), 1f);
        // A tag made in the REMOTE state becomes TO_UPDATE once it is moved.
        assertEquals(LocalTag.StateEditor.TO_UPDATE, tag.state);
    }

    /** Tapping a text tag in the viewer opens its bubble, showing the tag's title. */
    @Test
    public void aTagBubbleShowsItsText() {
        LocalTag tag = textTag("A red door", 0.5f, 0.5f);
        scene.tags.add(tag);
        // Set before the nubbins are created, so they are built for the viewer.
        composer.setReadOnly(true);
        composer.createNubbinsForTags();
        Rect image = composer.getImageMainOutputRect();
        tap(image.centerX(), image.centerY());
        assertSame(tag, composer.getBubbleTag(false));
        // Looked up inside the open bubble, so it fails if the bubble shows the editor layout
        // instead of the viewer caption.
        TextView caption = (TextView) bubbleView(R.id.tag_text_viewer_caption);
        assertEquals("A red door", caption.getText().toString());
        // isShown also requires every ancestor to be visible, not just the caption.
        assertTrue(caption.isShown());
    }

    /**
     * Builds a text tag in the REMOTE state as a 0.04-wide square of normalized bounds around (cx,
     * cy).
     */
    private static LocalTag textTag(String title, float cx, float cy) {
        LocalTag tag = new LocalTag();
        tag.designType = LocalTag.DesignType.TEXT;
        tag.title = title;
        tag.state = LocalTag.StateEditor.REMOTE;
        tag.bounds.set(cx - 0.02f, cy - 0.02f, cx + 0.02f, cy + 0.02f);
        return tag;
    }

    /**
     * Both asserts fail fast with a clear message, instead of a NullPointerException when no
     * bubble is open or the id is absent.
     */
    private View bubbleView(int id) {
        assertNotNull(composer.bubble);
        View view = composer.bubble.findViewById(id);
        assertNotNull(view);
        return view;
    }

    private void tap(float x, float y) {
        Gestures.tap(composer, x, y);
    }

    private void zoomIn() {
        // Pinches twice about the view centre; each pinch spreads the fingers from 180 to 300
        // pixels.
        pinch(composer.getWidth() / 2f, composer.getHeight() / 2f, 180, 300);
        pinch(composer.getWidth() / 2f, composer.getHeight() / 2f, 180, 300);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        Gestures.drag(composer, x0, y0, x1, y1);
    }

    /** Two fingers around (cx, cy), spreading from gap0 to gap1 pixels apart. */
    private void pinch(float cx, float cy, float gap0, float gap1) {
        // One down time is shared by every event of the gesture, as a single gesture requires.
        long t = SystemClock.uptimeMillis();
        send(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, gap0));
        // Pointer index 1 is encoded in the action's high bits so the second finger, not the
        // first, goes down.
        send(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, gap0));
        for (int i = 1; i <= 10; i++) {
            // The gap grows linearly over ten moves, 20 ms apart; at i=5 it is 180 + 120*5/10 =
            // 240.
            send(event(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, gap0 + (gap1 - gap0) * i / 10));
        }
        // Lifts the second finger first, at the final gap, leaving one pointer for the closing
        // ACTION_UP.
        send(event(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, gap1));
        send(event(t, t + 310, MotionEvent.ACTION_UP, 1, cx, cy, gap1));
        idle();
    }

    /**
     * Places pointer 0 at cx - gap/2 and pointer 1 at cx + gap/2 on the same row; with count 1
     * only the left finger exists.
     */
    private static MotionEvent event(long down, long time, int action, int count, float cx, float cy, float gap) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device, edge flags, source and flags are all zero; x and y
        // precision are 1.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void send(MotionEvent event) {
        Gestures.send(composer, event);
    }

    private void idle() {
        Gestures.idle(composer);
    }

    /** The nubbin images the edit screen resolves: the built-in ones, from the app's resources. */
    private static class Nubbins implements NubbinProviderImpl.Host {
        private final Context context;
        Nubbins(Context context) { this.context = context; }
        /**
         * The context is the only thing this host supplies that the nubbin provider needs for
         * built-in images.
         */
        @Override public Context getContext() { return context; }
        @Override public ThingApi getDataProvider() { return null; }
        @Override public void onAllLoaded() { }
    }

    /** The screen's side of the composer: what FragmentEditScene's listener answers, without the screen. */
    private static class Host implements ViewSceneComposer.Listener {
        /**
         * Whatever resolves a tapped point to a nubbin; here the NubbinProviderImpl built in
         * setUp.
         */
        private final PointResolver nubbins;
        Host(PointResolver nubbins) { this.nubbins = nubbins; }
        @Override public PointResolver getPointResolver() { return nubbins; }
        @Override public TLAApplication getApp() { return (TLAApplication) RuntimeEnvironment.getApplication(); }
        @Override public CustomViewChromeClient getChromeClient() { return null; }
        @Override public void onChooseContent(LocalTag.DesignType designType, ContentSourceType source) { }
        @Override public void onBubbleOpened() { }
        @Override public void onContentChanging() { }
        @Override public void onBubbleClosed() { }
        @Override public void onViewStateChanged() { }
        @Override public void onTouchFinished() { }
        /**
         * Always true, so every tap that reaches a tag may open its bubble.
         */
        @Override public boolean isBubbleAllowed() { return true; }
        @Override public void onChooseNubbinRequested() { }
        @Override public void onChooseNubbin() { }
        @Override public void onSceneChanged() { }
        @Override public void onBackgroundTapped() { }
        @Override public void onVideoTrimRequested(String uri, long startTime, long endTime) { }
        @Override public void onBubbleViewCreated(View view) { }
        @Override public void onNubbinTapped(boolean otherNubbin) { }
        @Override public void onImageContent(String url, boolean link, String text, ViewContentImage viewer) { }
        @Override public void onPlayYouTubeVideo(String text) { }
        @Override public void onShowUri(String url) { }
        @Override public void onPlayVideoStream(String text) { }
    }
}
