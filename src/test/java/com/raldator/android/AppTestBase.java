package com.raldator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLApiObjectGenericResponse;
import com.raldator.common.protocol.TLApiRequestGetScene;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLScope;
import com.raldator.common.root.TLRequestCompletion;
import com.raldator.stubs.StubServers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The app as its host starts it, pointed at the stub servers on this machine (SANDBOX, as the debug menu sets it). */
public abstract class AppTestBase {

    protected StubServers servers;
    protected TLAApplication app;

    @Before
    public void startServers() throws Exception {
        // App code that checks for external storage finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servers = new StubServers(StubServers.loadSeed(null));
        // The keystore and its password come from system properties of the test run.
        servers.start(System.getProperty("stubs.keystore"), System.getProperty("stubs.storepass"));
        app = (TLAApplication) RuntimeEnvironment.getApplication();
        // The prefs and the debug features both name SANDBOX, so every request goes to the stub
        // servers.
        app.getPrefs().setApiTarget(TLApiTarget.SANDBOX);
        app.getDebugFeatures().api = TLApiTarget.SANDBOX;
    }

    /** The native graphics look up their Java classes once, on first use: on this thread, not on a loader's. */
    @Before
    public void initGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Runs the main looper until done, for 30 s at most (a loaded machine is slow). */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and idles the main looper 20 ms per round, so that posted callbacks
        // and delayed messages run.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            // The failure names what was awaited.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** From the start, through the first-time pager to the log-in screen: types the e-mail and password and presses its button. */
    protected MainActivity signIn(String email, String password) {
        MainActivity main = StartTest.start();
        StartTest.click(main, R.id.btn_get_started);
        StartTest.click(main, R.id.ftu_btn_login);
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        StartTest.click(main, R.id.btn_login);
        return main;
    }

    /** Signs in from the start and waits until the connector holds the account. */
    protected MainActivity signedIn(String email, String password) throws InterruptedException {
        MainActivity main = signIn(email, password);
        await("signed in", () -> app.getConnector().isLoggedIn(true));
        // Runs what the login left posted on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A picture as the gallery hands it over: a PNG file of noise. */
    protected File picture(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seed 1 gives the same pixels on every run.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        // The same name on every call, so a later picture overwrites the earlier one.
        File file = new File(app.getCacheDir(), "picked.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The scene with its tags as the backend holds it, asked for with the signed-in account's token. */
    protected TLScene remoteScene(String id) {
        TLApiRequestGetScene get = new TLApiRequestGetScene(app.getConnector().api, TLApiTarget.SANDBOX);
        get.setAccessToken(app.getConnector().getAccountCopy().accessToken);
        get.setSceneId(id);
        get.setScopes(TLScope.TAGS);
        // Fails the test unless the request succeeds.
        assertEquals(TLRequestCompletion.SUCCESS, app.getEngineHttp().execute(get));
        return (TLScene) ((TLApiObjectGenericResponse) get.getResponse()).mObj;
    }
}
