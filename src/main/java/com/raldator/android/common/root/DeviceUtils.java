package com.raldator.android.common.root;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

/**
 * Small device and intent helpers.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** Logs that the named call ran, and on which thread. */
    public static void trace(String where) {
        TLALogger.debug(where + " [" + Thread.currentThread().getName() + "]");
    }

    /** Logs which class set up a shared part. */
    public static void checkCaller(String who) {
        trace(who + " set up");
    }

    public static String describeExtras(Intent intent) {
        // A null intent gives "null".
        return intent != null ? intent + " extras:" + describeExtras(intent.getExtras()) : "null";
    }

    public static String describeExtras(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : extras.keySet()) {
            // The builder holds just "{" until the first entry, so separators go only between
            // entries, as in "{a:1, b:2}".
            if (text.length() > 1) text.append(", ");
            text.append(key).append(':').append(extras.get(key));
        }
        return text.append('}').toString();
    }

    /** Makes the app's own Parcelables readable from a bundle that came from outside. */
    public static void prepareBundle(Bundle extras) {
        // Call this before reading Parcelables from the bundle. extras must not be null.
        extras.setClassLoader(DeviceUtils.class.getClassLoader());
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Whether external storage is mounted, and writable when asked. */
    public static boolean isStorageAvailable(boolean writable) {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts only when writable is false.
        return Environment.MEDIA_MOUNTED.equals(state)
                || (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public static boolean isMainThread() {
        // Threads without a looper are not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
