package com.raldator.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as a person sees it (the README's start command, not part of the test run): the stub
 * servers run on this machine, the app is pointed at them (SANDBOX, as the debug menu does), the
 * host launches it, and a picture of the first screen is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void startAndSavePicture() throws Exception {
        StubServers servers = new StubServers(StubServers.loadSeed(null));
        servers.start(System.getProperty("stubs.keystore"), System.getProperty("stubs.storepass"));
        try {
            TLAApplication app = (TLAApplication) RuntimeEnvironment.getApplication();
            app.getPrefs().setApiTarget(TLApiTarget.SANDBOX);
            app.getDebugFeatures().api = TLApiTarget.SANDBOX;

            MainActivity main = StartTest.start();
            View screen = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Start screen saved: " + file);
        } finally {
            servers.stop();
        }
    }
}
