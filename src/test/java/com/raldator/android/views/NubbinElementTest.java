/*
 * Robolectric test that a NubbinElement reports its new natural size to its host after an animated
 * image change. The Host below is both the NubbinHost and the PointResolver. The nubbin gets
 * images by name through getImageSource and resolve, and the host keeps the size passed back
 * through onNubbinChanged.
 */
package com.raldator.android.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tag's nubbin and the view that hosts it and lays it out by its image's size. */
@RunWith(RobolectricTestRunner.class)
public class NubbinElementTest {

    /**
     * Starts from "loading", which Host cannot resolve, and extends the nubbin without animation.
     * After the animated switch to "wide" and two seconds of main-looper time, the host must have
     * been told 72x36.
     */
    @Test
    public void anAnimatedImageChangeThatShowsTheNubbinTellsTheHostItsNewSize() {
        Host host = new Host();
        NubbinElement nubbin = new NubbinElement(host);
        nubbin.setImage("loading", null, false);
        nubbin.setExtended(true, false);

        nubbin.setImage("wide", null, true);
        // Advances the Robolectric clock so delayed animation steps posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new PointF(72, 36), host.laidOutSize);
    }

    /** Resolves "wide" to a 72x36 image; any other name has no image yet. */
    private static class Host implements NubbinElement.NubbinHost, PointResolver {
        /**
         * Stays null until onNubbinChanged is called, so the assertion also fails if no
         * notification came.
         */
        PointF laidOutSize;
        @Override public void invalidateElement(ViewElement element, float left, float top, float width, float height) { }
        @Override public Resources getResources() { return RuntimeEnvironment.getApplication().getResources(); }
        @Override public PointResolver getImageSource() { return this; }
        @Override public void onNubbinChanged(NubbinElement nubbin) { laidOutSize = nubbin.getNaturalSize(); }
        /**
         * Any name other than "wide" returns null, which is how "loading" has no image yet.
         */
        @Override public ResolveResult resolve(String name, String nubbinDefault) {
            return "wide".equals(name) ? new ResolveResult(new PointF(72, 36), new ScalableImage(Bitmap.createBitmap(72, 36, Bitmap.Config.ARGB_8888))) : null;
        }
    }
}
