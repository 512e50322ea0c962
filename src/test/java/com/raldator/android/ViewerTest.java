/*
 * Checks both scene viewers against the sandbox backend. view asks the main activity to show scene
 * s-market as a link would, reads the activity intent it started and builds that viewer from it.
 * The web test follows the page through the app's WebViewClient: the loaded URL, the files its
 * shouldInterceptRequest serves, the tag API the page's script calls, the progress that waits for
 * the script's status URL, and the like counter. The native test first sets the native-viewer
 * preference. It then taps each tag on the composer and checks what that tag's type opens. Last
 * come the picture taps that toggle the bars and a like sent from the footer.
 */
package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raldator.android.data.LocalTag;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.fragments.ParamsViewerObjectGeneric;
import com.raldator.android.views.Gestures;
import com.raldator.android.views.RelativeLayoutWithTinyProgress;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLApiType;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Viewing a scene (seed s-market: text, link, image and YouTube tags, 2 likes) in the web and the native viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTestBase {

    /** Opens s-market from the main screen as a shared link does, and starts the viewer activity it asks for. */
    private Activity view(MainActivity main, Class<? extends Activity> viewer) {
        // The app, not this helper, chooses the viewer class. The caller passes the class it
        // expects, and the assertion below compares the two.
        main.showObjectGeneric(ParamsViewerObjectGeneric.forBrief(
                new TLObjectBrief(TLApiTarget.SANDBOX, TLObjectType.SCENE, "s-market", null, null), ObjectGenericSourceType.LINK), null, null, false);
        // Robolectric records the started intent instead of launching it, so the viewer is built
        // here from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(viewer.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(viewer, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theWebViewerLoadsThePageWhoseScriptGetsTheTagsAndCountsALike() throws Exception {
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        Activity viewer = view(main, ViewerSceneWebActivity.class);
        WebView web = (WebView) viewer.findViewById(R.id.webview);
        // The URL is set asynchronously, so the test waits for any loaded URL before comparing it.
        await("scene page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The expected page is built from the sandbox WWW base, so the check does not depend on a
        // fixed host.
        String www = TLApiType.WWW.getUrl(TLApiTarget.SANDBOX);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(www + "android/scene-standalone-dark.html?uuid=s-market&sandbox=true", page);

        // The page and its bridge values, as the app serves them to the WebView.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page must pull scene.js, the script whose tag request is repeated below.
        assertTrue(served(client, web, page).contains("<script src=\"scene.js\">"));
        String vars = served(client, web, www + "android/androidvars.js");
        // The bridge file must carry the sandbox flag, the uuid and the scene image URI as script
        // globals. The whole file is the failure message.
        assertTrue(vars, vars.contains("gRaldaTorGlobalSandbox=1;") && vars.contains("gRaldaTorGlobalSceneUuid=\"s-market\";")
                && vars.contains("gRaldaTorGlobalSceneImage=\"scene:///image/s-market\";"));

        // scene.js's tag request for that uuid on the sandbox target, from the page's origin.
        String origin = www.substring(0, www.indexOf('/', "http://".length()));
        HttpResponse<String> tags = pageTags(origin, "s-market");
        assertEquals(200, tags.statusCode());
        // The API must echo the page's origin in Access-Control-Allow-Origin, or a browser would
        // not let the script read the response.
        assertEquals(origin, tags.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // Each of the four seeded tag strings must appear in the body. The missing one becomes the
        // failure message.
        for (String text : new String[] {"Town hall", "Market_square", "The fountain", "Market day"}) {
            assertTrue(text, tags.body().contains(text));
        }
        // The page holds no token: alice's private scene (s-draft) shows its text tag too.
        HttpResponse<String> own = pageTags(origin, "s-draft");
        assertEquals(200, own.statusCode());
        assertTrue(own.body().contains("Pencil note"));

        // Loaded, the page waits for its tags: the progress runs until the script reports them.
        client.onPageFinished(web, page);
        // The client is driven directly: onPageFinished here, then the status URL the page's
        // script would load.
        RelativeLayoutWithTinyProgress root = (RelativeLayoutWithTinyProgress) viewer.findViewById(R.id.fragment_root);
        assertTrue(root.getProgress().isRunning());
        // The client must claim the status URL by returning true rather than letting the WebView
        // load it. After that claim and some frames, the progress has stopped.
        assertTrue(client.shouldOverrideUrlLoading(web, "native://status/tagfetchcomplete"));
        Gestures.idle(root);
        assertFalse(root.getProgress().isRunning());

        // 2 likes; alice's like makes 3.
        TextView count = (TextView) viewer.findViewById(R.id.scene_item_touchcount);
        // The count arrives after the page loads. The seed gives 2, and a click on its frame must
        // raise it to 3.
        await("like count", () -> "2".equals(count.getText().toString()));
        assertTrue(viewer.findViewById(R.id.scene_item_touchcount_frame).performClick());
        await("liked", () -> "3".equals(count.getText().toString()));
    }

    @Test
    public void theNativeViewerShowsTheTagsAndOpensEachAsItsTypeMeans() throws Exception {
        // Set before sign-in so the scene opens in the native viewer class.
        app.getPrefs().setUseNativeSceneViewer(true);
        MainActivity main = signedIn("alice@example.com", "alice-pass1");
        Activity viewer = view(main, ViewerSceneActivity.class);
        ViewSceneComposer composer = (ViewSceneComposer) viewer.findViewById(R.id.scene);
        // Waits for the scene with all four tags and the main image, because tag tap points are
        // computed from the shown image's rectangle.
        await("tags", () -> composer.getScene() != null && composer.getScene().tags.size() == 4 && composer.getImageMain() != null);

        tap(composer, "Town hall");
        // A text tag shows its title as the text viewer's caption.
        assertEquals("Town hall", ((TextView) viewer.findViewById(R.id.tag_text_viewer_caption)).getText().toString());

        tap(composer, "The fountain");
        await("image tag's image", () -> viewer.findViewById(R.id.image) != null);
        // No dialog exists before the click, so the dialog checked next must be the zoom the image
        // click opened.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(viewer.findViewById(R.id.image).performClick());
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertNotNull(zoom);
        assertTrue(zoom.isShowing());
        // The zoom is closed before the next tag is tapped.
        zoom.dismiss();

        tap(composer, "Market squares");
        await("link tag's page", () -> viewer.findViewById(R.id.webview) != null);
        WebView page = (WebView) viewer.findViewById(R.id.webview);
        // The link page's client must claim navigation to the article (return true). The activity
        // it then starts carries that URL as its data.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://en.wikipedia.org/wiki/Market_square"));
        assertEquals("https://en.wikipedia.org/wiki/Market_square", shadowOf(viewer).getNextStartedActivity().getDataString());

        tap(composer, "Market day");
        // The click goes to the thumbnail's parent. The assertion shows the parent has a listener,
        // and that listener starts the video's watch URL.
        assertTrue(((View) viewer.findViewById(R.id.tag_youtube_image).getParent()).performClick());
        assertEquals("https://www.youtube.com/watch?v=yt-tides", shadowOf(viewer).getNextStartedActivity().getDataString());

        // A tap on the picture outside the tags shows the title bar and footer, a second hides them; a like from the footer reaches the backend.
        View footer = viewer.findViewById(R.id.scene_item_header);
        Rect image = composer.getImageMainOutputRect();
        // Closed first so that no bubble is open when the picture is tapped.
        composer.closeBubble(true, false);
        Gestures.tap(composer, image.centerX(), image.centerY());
        assertTrue(((TLActivityBase) viewer).getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, footer.getVisibility());
        Gestures.tap(composer, image.centerX(), image.centerY());
        assertFalse(((TLActivityBase) viewer).getSupportActionBar().isShowing());
        assertEquals(View.GONE, footer.getVisibility());
        // A third tap shows the footer again so its like button can be clicked.
        Gestures.tap(composer, image.centerX(), image.centerY());
        assertTrue(footer.findViewById(R.id.scene_item_touchcount_frame).performClick());
        // Polls the backend's copy of the scene until it reaches 3, so the like must have reached
        // the server and not only the label.
        await("like on the backend", () -> remoteScene("s-market").mTouchCount == 3);
    }

    /**
     * A plain GET to the REST tag endpoint with an Origin header and no token, as the page's
     * script sends it.
     */
    private static HttpResponse<String> pageTags(String origin, String uuid) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TLApiType.REST.getUrl(TLApiTarget.SANDBOX)
                + "api/scene/" + uuid + "?scope=tags")).header("Origin", origin).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a minimal GET for the URL and returns, as UTF-8 text, the body shouldInterceptRequest
     * serves. Only .html URLs count as the main frame, so the page is the main frame and the .js
     * file is a subresource.
     */
    private static String served(WebViewClient client, WebView web, String url) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return url.contains(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The client must serve the URL itself; a null response throws here.
        try (InputStream in = client.shouldInterceptRequest(web, request).getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Closes any open bubble, then taps the centre of the tag's box on the shown image. */
    private static void tap(ViewSceneComposer composer, String title) {
        composer.closeBubble(true, false);
        // Lets the composer run its frames after closing the bubble, so it settles before the tap.
        Gestures.idle(composer);
        LocalTag tag = null;
        // Keeps the last tag with exactly this title. With no match, tag stays null.
        for (LocalTag t : composer.getScene().tags) if (title.equals(t.title)) tag = t;
        Rect image = composer.getImageMainOutputRect();
        // Tag bounds are fractions of the image, scaled onto its output rectangle. For example, an
        // image at (100,200)-(500,500) and a tag centred at (0.5, 0.25) give a tap at (300, 275).
        Gestures.tap(composer, image.left + image.width() * tag.bounds.centerX(), image.top + image.height() * tag.bounds.centerY());
        // Compares identity, so the bubble must hold this very tag object.
        assertTrue(title, tag == composer.getBubbleTag(false));
    }
}
