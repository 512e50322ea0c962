package com.raldator.android.common.root;

import android.graphics.Bitmap;

import com.raldator.common.root.CommonUtils;

import java.io.File;

/**
 * Sentinel payloads, compared by identity: the image that stands for a missing or failed one, and
 * the file that stands for a missing one; and the memory cache's size estimate.
 */
public final class AppConstants {

    /**
     * A shared 1x1 sentinel, so it must not be recycled or drawn into.
     */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    public static final File NO_FILE = new File("");

    private AppConstants() {
    }

    /** Bytes an object takes: a bitmap's pixels, a byte array's length, else CommonUtils' estimate. */
    public static int sizeOf(Object o) {
        // For example, a 100x100 ARGB_8888 bitmap counts 40000 bytes. Returning -1 leaves the size
        // to CommonUtils.
        return CommonUtils.estimateSize(o, object -> {
            if (object instanceof Bitmap) return ((Bitmap) object).getByteCount();
            if (object instanceof byte[]) return ((byte[]) object).length;
            return -1;
        });
    }
}
