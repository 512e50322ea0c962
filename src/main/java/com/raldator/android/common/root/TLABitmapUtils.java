package com.raldator.android.common.root;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;

/**
 * Bitmap helpers: decode sampling, EXIF orientation and the grayed-out look.
 */
public final class TLABitmapUtils {

    /** EXIF orientations; the ordinal is the EXIF code. */
    public enum Orientation {
        /**
         * Keep this order: each ordinal equals its EXIF code, from UNDEFINED = 0 to ROTATE_270 =
         * 8.
         */
        UNDEFINED, NORMAL, FLIP_HORIZONTAL, ROTATE_180, FLIP_VERTICAL, TRANSPOSE, ROTATE_90, TRANSVERSE, ROTATE_270
    }

    private TLABitmapUtils() {
    }

    /**
     * The largest power of two that keeps size / sample at or above target; with roundUp, the
     * smallest that brings it to or below target.
     */
    public static int calculateSampleSize(int size, int target, boolean roundUp) {
        int sample = 1;
        // Without this guard, the round-down loop would never stop for a target of 0 or less.
        if (target <= 0) {
            return sample;
        }
        // For size 1000 and target 300, rounding up gives 4 (250), and rounding down gives 2
        // (500).
        if (roundUp) {
            while (size / sample > target) sample *= 2;
        } else {
            while (size / (sample * 2) >= target) sample *= 2;
        }
        return sample;
    }

    /** The bitmap turned upright for its EXIF orientation; the same bitmap when it already is. */
    public static Bitmap fixImageOrientation(Bitmap bitmap, Orientation orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ROTATE_180: matrix.setRotate(180); break;
            case FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // postScale mirrors after the rotation, so the order of these two calls matters.
            case TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ROTATE_90: matrix.setRotate(90); break;
            case TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case ROTATE_270: matrix.setRotate(-90); break;
            // NORMAL and UNDEFINED return the input itself. Callers must not assume a new bitmap.
            default: return bitmap;
        }
        // For the 90-degree cases the result has width and height swapped. Passing true filters
        // the pixels while transforming.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Gray, at half the brightness. */
    public static ColorFilter createGrayoutFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrix dim = new ColorMatrix();
        dim.setScale(0.5f, 0.5f, 0.5f, 1);
        // The dimming is applied after desaturation. For example, white turns into mid-gray, about
        // 127, while alpha is kept.
        matrix.postConcat(dim);
        return new ColorMatrixColorFilter(matrix);
    }
}
