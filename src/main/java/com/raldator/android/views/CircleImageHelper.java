/*
 * Shows a bitmap in the attached ImageView as a circle of the configured diameter. The diameter,
 * base bitmap and override bitmap setters each end in updateImage. updateImage picks the override
 * unless it is null or the shared empty marker. If the source is not already a diameter-sized
 * square, it crops the source's centre square and resamples it into a cached bitmap. It then
 * paints that square through an oval shader into a second cached bitmap. Both caches are reused
 * while the diameter stays the same and are dropped when it changes or the view detaches.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.math.RoundType;

public class CircleImageHelper extends ViewAttacher {
	private int diameter;
	/**
	 * overrideBitmap wins over bitmap when set. scaledBitmap and circleBitmap are
	 * diameter-by-diameter caches that are erased and redrawn on each update instead of being
	 * reallocated.
	 */
	private Bitmap overrideBitmap, bitmap, scaledBitmap, circleBitmap;
	
	/**
	 * Can be set before attach, since onAttached builds the image. A non-positive value clears the
	 * caches but leaves the current image on screen, because updateImage returns early.
	 */
	public void setDiameter(int value) {
		if (diameter != value) {
			diameter = value;
			// Cached bitmaps have the old size
			scaledBitmap = circleBitmap = null;
			updateImage();			
		}
	}
	
	/**
	 * Ignored while no view is attached, so the base bitmap must be set after attach. While an
	 * override is set, the new bitmap is stored but not drawn.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (hasView() && this.bitmap != bitmap) {
			this.bitmap = bitmap;
			if (overrideBitmap == null)
				updateImage();
		}		
	}
	
	public void setOverrideBitmap(Bitmap value) {
		if (hasView() && overrideBitmap != value) {
			overrideBitmap = value;
			updateImage();
		}
	}

	@Override
	protected void onAttached(View value) {
		super.onAttached(value);
		updateImage();
	}
	
	@Override
	protected void onDetached(View value) {
		// After detach nothing is remembered, so the bitmaps must be set again after the next
		// attach.
		bitmap = overrideBitmap = scaledBitmap = circleBitmap = null;
		super.onDetached(value);
	}

	private void updateImage() {
		if (hasView() && diameter > 0 && view instanceof ImageView) {
			ImageView imageView = (ImageView)view;
			if (imageView != null) {
				// The shared EMPTY_BITMAP marker counts as no override, so the base bitmap shows
				// instead.
				Bitmap bitmap =
					overrideBitmap != null && overrideBitmap != AppConstants.EMPTY_BITMAP
						? overrideBitmap : this.bitmap;

				if (bitmap == null)
					imageView.setImageDrawable(null);
				else {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (width > 0 && height > 0) {
						if (width != diameter || height != diameter) {
							if (scaledBitmap == null)
								scaledBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
							else
								scaledBitmap.eraseColor(0x00000000);

							// Crop the centre square and resample it to the exact required size
							Canvas canvas = new Canvas(scaledBitmap);
							Rect targetRect = new Rect(0, 0, diameter, diameter), sourceRect = new Rect();
							// side works out to the shorter source edge. For example, a 300x200
							// source with diameter 100 gives scale 2.0 and side 200, so the source
							// rect is (50,0)-(250,200).
							float scale = (float)Math.min(width, height) / (float)diameter;
							int side = RoundType.ROUND.apply(scale * diameter);
							sourceRect.left = (width - side) / 2;
							sourceRect.right = sourceRect.left + side;
							sourceRect.top = (height - side) / 2;
							sourceRect.bottom = sourceRect.top + side;
							canvas.drawBitmap(bitmap, sourceRect, targetRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));

							// The shader below reads the square copy from here on. A source that
							// is already exactly diameter square skips the crop and is shaded
							// directly.
							bitmap = scaledBitmap;
						}

						if (circleBitmap == null)
							circleBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
						else
							circleBitmap.eraseColor(0x00000000);
						// Create bitmap that looks like a circular peephole in an opaque
						// paper sheet, with some decent antialias along the skyline
						Canvas canvas = new Canvas(circleBitmap);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
						// The shader draws the bitmap from the canvas origin, so the oval filling
						// (0,0)-(diameter,diameter) shows the whole square image clipped to a
						// circle.
						paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
						canvas.drawOval(new RectF(0.0f, 0.0f, diameter, diameter), paint);
						imageView.setImageBitmap(circleBitmap);
					}
					else
						imageView.setImageDrawable(null);
				}
			}
		}
	}

}
