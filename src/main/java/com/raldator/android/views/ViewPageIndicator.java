/*
 * Draws one filled dot per page in a centred row. The selected page gets the checked colour and
 * the rest get the unchecked colour. Sizes and colours are read from resources once, at
 * construction. setPageCount remeasures and redraws, while setPageSelected only redraws. onMeasure
 * and onDraw work out the same row width from the dot width, the dot padding and the page count.
 */
package com.raldator.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.math.RoundType;

public class ViewPageIndicator extends View
{
	private int pageCount, pageSelected;
	/**
	 * Field initialisers run after the View super constructor returns, so getResources is already
	 * usable here.
	 */
	private final DotStyle dotStyle = new DotStyle(getResources());
	private final DotDrawing dotDrawing = new DotDrawing(dotStyle);
	
	public ViewPageIndicator(Context context)
	{
		super(context);
		initView(context, null, 0);
	}

	public ViewPageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs, 0);
	}
	
	public ViewPageIndicator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}
	
	public int getPageCount()
	{
		return pageCount;
	}
	
	public void setPageCount(int count)
	{
		if (pageCount != count)
		{
			pageCount = count;
			// The wanted width depends on the count, so a layout pass is requested as well as a
			// redraw.
			requestLayout();
			invalidate();
		}
	}
	
	public int getPageSelected()
	{
		return pageSelected;
	}
	
	public void setPageSelected(int page)
	{
		if (pageSelected != page)
		{
			pageSelected = page;
			invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int w = MeasureSpec.getSize(widthSpec);
		int wm = MeasureSpec.getMode(widthSpec);
		int h = MeasureSpec.getSize(heightSpec);
		int hm = MeasureSpec.getMode(heightSpec);
		
		// When both modes are EXACTLY the given sizes are kept; otherwise each axis goes through
		// its own switch below.
		if (wm != MeasureSpec.EXACTLY || hm != MeasureSpec.EXACTLY)
		{
			int spw, sph;
			if (pageCount >= 1)
			{
				// Example: a dot width of 8 and padding of 4 with 3 pages give 8*3 + 4*2 = 32 wide
				// and 8 high, rounded up. A count of zero or less wants 0x0.
				spw = RoundType.CEIL.apply(dotStyle.dotWidth * pageCount + dotStyle.dotPadding * (pageCount - 1));
				sph = RoundType.CEIL.apply(dotStyle.dotWidth);
			}
			else
			{
				spw = 0;
				sph = 0;
			}
			
			
			switch (wm)
			{
				case MeasureSpec.AT_MOST:
				{
					// AT_MOST takes the smaller of the wanted size and the limit, UNSPECIFIED
					// takes the wanted size, and an unknown mode gives 0.
					w = Math.min(spw, w);
					break;
				}
				case MeasureSpec.UNSPECIFIED:
				{
					w = spw;
					break;
				}
				case MeasureSpec.EXACTLY:
				{
					break;
				}
				default:
				{
					w = 0;
					break;
				}
			}
			

			switch (hm)
			{
				case MeasureSpec.AT_MOST:
				{
					h = Math.min(sph, h);
					break;
				}
				case MeasureSpec.UNSPECIFIED:
				{
					h = sph;
					break;
				}
				case MeasureSpec.EXACTLY:
				{
					break;
				}
				default:
				{
					h = 0;
					break;
				}
			}
		}
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (pageCount >= 1)
		{
			int w = getWidth();
			if (w > 0)
			{
				int h = getHeight();
				// A view shorter than one dot draws nothing.
				if (h >= dotStyle.dotWidth)
				{
					float spw = dotStyle.dotWidth * pageCount + dotStyle.dotPadding * (pageCount - 1);
					// Centres the row; dl is negative when the row is wider than the view.
					float dl = (w - spw) / 2;
					float dt = (h - dotStyle.dotWidth) / 2;
					float step = dotStyle.dotWidth + dotStyle.dotPadding;
					
					// The shared RectF starts at the first dot and is shifted one step per page,
					// so no bounds are allocated while drawing.
					dotDrawing.dotBounds.set(dl, dt, dl + dotStyle.dotWidth, dt + dotStyle.dotWidth);
					
					// A pageSelected outside 0 to pageCount-1 leaves every dot in the unchecked
					// colour.
					for(int i = 0; i < pageCount; i++)
					{
						// color
						dotDrawing.dotPaint.setColor(i == pageSelected ? dotStyle.checkedColor : dotStyle.uncheckedColor);
						// draw
						canvas.drawOval(dotDrawing.dotBounds, dotDrawing.dotPaint);
						// next
						dotDrawing.dotBounds.offset(step, 0);
					}
				}
			}
		}
		
	}
	
	private void initView(Context context, AttributeSet attrs, int defStyle)
	{
		
	}

	private static class DotDrawing
	{
		public final Paint dotPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		public final RectF dotBounds;
		
		
		public DotDrawing(DotStyle dotStyle)
		{
			dotPaint.setStyle(Paint.Style.FILL);
			dotBounds = new RectF();
		}
	}
	
	private static class DotStyle
	{
		public float dotWidth;
		public float dotPadding;
		public int uncheckedColor;
		public int checkedColor;
		
		
		public DotStyle(Resources res)
		{
			// getDimension returns pixels already scaled for the display.
			dotWidth = res.getDimension(R.dimen.ftu_dot_width);
			dotPadding = res.getDimension(R.dimen.ftu_dot_pad);
			uncheckedColor = res.getColor(R.color.ftu_dot_unchecked);
			checkedColor = res.getColor(R.color.ftu_dot_checked);
		}
	}
	
}
