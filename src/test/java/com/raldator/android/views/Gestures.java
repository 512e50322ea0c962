package com.raldator.android.views;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** A finger on a view, as the device sends it, and the frames drawn after it. */
public final class Gestures {

    private Gestures() {
    }

    public static void tap(View view, float x, float y) {
        // Down and up share a down time; the up comes 50 ms later, short enough to count as a tap
        // and not a long press.
        long t = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(view);
    }

    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each a tenth of the way further: from 0 to 100 they land at
            // 10, 20 and so on up to 100.
            send(view, MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The up comes 20 ms after the last move, at 220 ms, on the end point.
        send(view, MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(view);
    }

    public static void send(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        // Recycled once it is dispatched, so the event must not be used after send.
        event.recycle();
    }

    /** Runs the looper for about a second, drawing the screen each frame as the device does (the composer moves on in its draws). */
    public static void idle(View view) {
        View root = view.getRootView();
        // One bitmap is reused for every frame; the root must already be laid out, since
        // createBitmap throws on a zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms make 960 ms, about one second at 60 frames per second.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
