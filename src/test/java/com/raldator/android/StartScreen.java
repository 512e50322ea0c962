package com.raldator.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as a person sees it (the README's start command, not part of the test run): the stub
 * servers run on this machine, the app is pointed at them (SANDBOX, as the debug menu does), the
 * host launches it, and a picture of the first screen is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends AppTestBase {

    @Test
    public void startAndSavePicture() throws Exception {
        MainActivity main = StartTest.start();
        View screen = main.getWindow().getDecorView();
        // createBitmap throws unless the decor view has been laid out to a nonzero size, which
        // setup and visible in start() do.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels rather than an empty picture.
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; compress returns false if
            // writing fails.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Start screen saved: " + file);
    }
}
