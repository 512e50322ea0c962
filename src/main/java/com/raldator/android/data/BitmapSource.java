/*
 * Declares a single operation that uploads a bitmap and reports the outcome through a sender.
 */
package com.raldator.android.data;

import android.graphics.Bitmap;

import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

public interface BitmapSource {

    LoadResult uploadBitmap(final Bitmap payload, final Sender receiver);

}
