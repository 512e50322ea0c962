/*
 * Draws one bitmap centred in its padded area, scaled from the smaller view side and a given
 * scale, and redraws whenever the image or scale changes. The view takes whatever size its parent
 * offers. Nothing is drawn for a null image, for AppConstants.EMPTY_BITMAP, or when the bitmap or
 * the padded area is empty.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.common.root.AppConstants;

public class ViewNubbinItem extends View
{
	private Bitmap image;
	private float scale = 1;
	private final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	
	public ViewNubbinItem(Context context)
	{
		super(context);
		initView(context, null, 0);
	}

	public ViewNubbinItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs, 0);
	}
	
	public ViewNubbinItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}
	
	public Bitmap getImage()
	{
		return image;
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public void setImage(Bitmap image, float scale)
	{
		// Bitmaps are compared by reference; a change posts a redraw for the next animation frame.
		if (this.image != image || this.scale != scale)
		{
			this.image = image;
			this.scale = scale;
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The spec sizes are used as they stand, whatever the mode.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		Bitmap image = this.image;
		if (image != null && image != AppConstants.EMPTY_BITMAP)
		{
			int pw = image.getWidth();
			int ph = image.getHeight();
			if (pw > 0 && ph > 0)
			{
				int w = getWidth();
				int h = getHeight();
				
				if (w > 0 && h > 0)
				{
					int l = getPaddingLeft();
					int r = getPaddingRight();
					int t = getPaddingTop();
					int b = getPaddingBottom();
					
					w -= (l + r);
					h -= (t + b);
					
					if (w > 0 && h > 0)
					{
						int save = canvas.save();
						try
						{
							// Clipping to the padded box keeps an oversized bitmap out of the
							// padding.
							canvas.clipRect(l, t, getWidth() - r, getHeight() - b);
							canvas.translate(l, t);
							
							matrix.reset();
							// Example: a 96x96 view with no padding, scale 1 and a 36x36 bitmap
							// gives ww 72 and rw 2, so the bitmap is drawn 72x72 and offset by 12
							// on each axis. Scales below 1 count as 1. ww uses the full view size,
							// while centring uses the padded size.
							float ww = Math.min(getWidth(), getHeight()) * 0.75f;
							float rw = ww / (36 * Math.max(scale, 1));
							matrix.setScale(rw, rw);
							matrix.postTranslate((w - pw * rw) / 2, (h - ph * rw) / 2);
							canvas.concat(matrix);
							
							canvas.drawBitmap(image, 0, 0, paint);
						}
						finally
						{
							// Restoring to the saved count undoes the clip, the translation and
							// the matrix, even if drawing throws.
							canvas.restoreToCount(save);
						}
					}
				}
			}
		}
	}
	
	private void initView(Context context, AttributeSet attrs, int defStyle)
	{
		
	}
	
	
	
}
