/*
 * Draws either a bitmap or a recorded Picture into a target rectangle with an adjustable alpha. A
 * bitmap is drawn from its full bounds, stretched to the target. A picture is drawn directly on
 * old platforms. Otherwise it is rendered into a cached offscreen bitmap, which is re-rendered
 * only when the target size changes. ensureBuffer grows that cache in 16-pixel steps and never
 * shrinks it.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

public class ScalableImage
{
	/**
	 * Before HONEYCOMB the picture goes straight onto the canvas and no buffer is used.
	 */
	private static final boolean legacySdk = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	private final Picture            picture;
	private final Bitmap             bitmap;
	private final RectF              pictureBounds = new RectF();
	private final Rect               bufferRect    = new Rect();
	private final RectF              destRect      = new RectF();
	/**
	 * One shared paint carries the alpha for each draw; filtering smooths scaled bitmaps.
	 */
	private final Paint              paint         = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	private       int                alpha         = 0xFF;
	private       Bitmap             buffer;
	private       Canvas             bufferCanvas;

	public ScalableImage(Bitmap bitmap)
	{
		picture = null;
		this.bitmap = bitmap;
		// For a bitmap, bufferRect is the source rectangle covering the whole bitmap.
		bufferRect.right = bitmap.getWidth();
		bufferRect.bottom = bitmap.getHeight();
	}

	public ScalableImage(Picture picture)
	{
		this.picture = picture;
		this.bitmap = null;
	}

	public boolean setAlpha(float normalizedValue)
	{
		// Example: 0.5 gives (int) 127.5 = 127; out-of-range results are clamped by the int
		// overload.
		return setAlpha((int) (0xFF * normalizedValue));
	}

	public boolean setAlpha(int a)
	{
		a = Math.min(Math.max(0, a), 0xFF);
		if (alpha != a) {
			alpha = a;
			return true;
		} else {
			return false;
		}
	}

	public int getAlpha()
	{
		return alpha;
	}

	public int scaleAlpha(float ratio)
	{
		// Example: alpha 200 with ratio 0.5 gives 100; the result is clamped to 0..255.
		return Math.min(0xFF, Math.max(Math.round(alpha * ratio), 0));
	}

	public void draw(Canvas canvas, RectF imageRect, float alphaRatio)
	{
		if (!imageRect.isEmpty()) {
			int a = scaleAlpha(alphaRatio);
			// Fully transparent draws are skipped.
			if (a > 0) {
				paint.setAlpha(a);
				if (picture != null) {
					if (legacySdk) {
						canvas.drawPicture(picture, imageRect);
					} else {
						float width        = imageRect.width();
						float height       = imageRect.height();
						ensureBuffer(width, height);

						// pictureBounds records the size last rendered into the buffer.
						// ensureBuffer zeroes it whenever the buffer is replaced, which forces a
						// re-render here.
						if (pictureBounds.right != width || pictureBounds.bottom != height) {
							buffer.eraseColor(0);
							if (bufferCanvas == null) {
								bufferCanvas = new Canvas(buffer);
							}
							pictureBounds.right = width;
							pictureBounds.bottom = height;
							bufferCanvas.drawPicture(picture, pictureBounds);
							bufferRect.right = (int)Math.ceil(width);
							bufferRect.bottom = (int)Math.ceil(height);
						}

						destRect.left = imageRect.left;
						destRect.top = imageRect.top;
						// The destination uses the rounded-up rendered size at the image's
						// top-left corner, so the buffer is copied 1:1 rather than stretched.
						destRect.right = destRect.left + bufferRect.right;
						destRect.bottom = destRect.top + bufferRect.bottom;
						canvas.drawBitmap(buffer, bufferRect, destRect, paint);
					}
				} else if (bitmap != null) {
					canvas.drawBitmap(bitmap, bufferRect, imageRect, paint);
				}
			}
		}
	}

	public void ensureBuffer(float width, float height)
	{
		if (picture != null && !legacySdk) {
			int w, h;
			w = (int) (Math.ceil(width));
			h = (int) (Math.ceil(height));
			// Zero or negative sizes leave any existing buffer untouched.
			if (w > 0 && h > 0) {
				int sizeGranularity;
				sizeGranularity = 16;
				if (buffer != null) {
					// A large enough buffer is reused however big it is. A smaller one is
					// recycled, and the rendered size is cleared.
					if (w > buffer.getWidth() || h > buffer.getHeight()) {
						bufferCanvas = null;
						buffer.recycle();
						buffer = null;
						pictureBounds.right = 0;
						pictureBounds.bottom = 0;
					} else {
						return;
					}
				}
				// round the buffer size up to a multiple of the granularity
				w = ((w + sizeGranularity - 1) / sizeGranularity) * sizeGranularity;
				// Example: a 100×37 target gets a 112×48 buffer.
				h = ((h + sizeGranularity - 1) / sizeGranularity) * sizeGranularity;
				buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		}
	}
}
