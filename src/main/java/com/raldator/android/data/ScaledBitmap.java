/*
 * Pairs a decoded bitmap with the scale factor it was loaded at, and rewraps a completed bitmap
 * response so its payload carries that scale.
 */
package com.raldator.android.data;

import android.graphics.Bitmap;

import com.raldator.common.root.Response;

public class ScaledBitmap {

    public Bitmap bitmap;
    /**
     * 1.0 means the bitmap is at its natural size.
     */
    public float scale = 1.0f;

    /**
     * Only a complete response whose payload is a bitmap is rewrapped, keeping the original meta;
     * any other response is returned unchanged.
     */
    public static Response withScale(Response response, float scale) {
        Response cast = Response.castTo(Bitmap.class, response);
        if (Response.isComplete(cast)) {
            ScaledBitmap value = new ScaledBitmap();
            value.bitmap = (Bitmap) cast.payload;
            value.scale = scale;

            response = new Response(response.meta, value);
        }
        return response;
    }

}
