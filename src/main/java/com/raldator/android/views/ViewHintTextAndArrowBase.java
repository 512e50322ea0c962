/*
 * Draws a fading overlay across the whole view with rounded "holes" cut into it, and next to each
 * hole an arrow bitmap and a text item (the spike). Style loads colours, sizes and one SVG arrow
 * from resources, renders it once and derives the other three corner arrows by mirroring. Each
 * ArrowTextItem holds a hole path, a hit-test region built from that path, an Arrow and a spike. A
 * caller fills holes and calls updatePath after onLayout has recorded the view size; onDraw then
 * paints the overlay and every item, and isTouchOnTarget reports touches inside any hole region.
 */
package com.raldator.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.larvalabs.svgandroid.SVGBuilder;
import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.AppFont;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.math.RoundType;
import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;
import java.util.EnumMap;

public class ViewHintTextAndArrowBase extends ViewHintGeneric
{
	public enum ArrowType
	{
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT;

		/**
		 * Picks the corner from two flags, e.g. left=false, top=true gives TOP_RIGHT.
		 */
		public static ArrowType forFlags(boolean left, boolean top)
		{
			if (left)
				return top ? TOP_LEFT : BOTTOM_LEFT;
			else
				return top ? TOP_RIGHT : BOTTOM_RIGHT;
		}
	}

	/**
	 * Bounds start empty and are filled by ArrowTextItem.setArrow; draw skips an arrow whose type
	 * is null or whose bounds are empty, and stretches the bitmap from Style.arrowBounds into
	 * these bounds.
	 */
	public static class Arrow
	{
		public final ArrowType type;
		public final RectF bounds;

		public Arrow(ArrowType type)
		{
			this.bounds = new RectF();
			this.type = type;
		}

		public void draw(Canvas canvas, Paint backPaint, Style style)
		{
			if (type != null && !bounds.isEmpty())
			{
				Bitmap bitmap = style.arrowBitmaps.get(type);
				if (bitmap != null)
					canvas.drawBitmap(bitmap, style.arrowBounds, bounds, backPaint);
			}
		}
	}

	public static class Style
	{
		public final EnumMap<ArrowType, Bitmap> arrowBitmaps;
		public final Rect arrowBounds;
		public final PointF arrowSize;
		public final Typeface typeface;
		public final int fadeColor;
		public final int textColor;
		public final float textSize;
		public final RectF textPad;
		public final PointF spikePad;
		public final PointF arrowPad;

		/**
		 * Arrow height keeps the SVG aspect ratio at the configured width, e.g. a 40x60 picture
		 * with a 20px width dimension gives w=20, h=round(60*20/40)=30, so arrowBounds is
		 * (0,0,20,30) and arrowSize is (20,30).
		 */
		public Style(TLAApplication app)
		{
			Resources res = app.getResources();

			fadeColor = res.getColor(R.color.hint_fade);
			typeface = app.getAppFont(AppFont.BOLD);
			textColor = res.getColor(R.color.hint_text);
			textSize = res.getDimension(R.dimen.hint_text);
			float pad = res.getDimension(R.dimen.hint_pad_text_horz);
			textPad = new RectF(pad, pad, pad, pad);
			arrowBitmaps = new EnumMap<ArrowType, Bitmap>(ArrowType.class);
			Picture pic = new SVGBuilder().readFromResource(res, R.raw.hint_arrow).build().getPicture();
			float picW = pic.getWidth();
			float picH = pic.getHeight();
			int w = RoundType.ROUND.apply(res.getDimension(R.dimen.hint_arrow_width));
			int h = RoundType.ROUND.apply(picH * w / picW);
			arrowBounds = new Rect(0, 0, w, h);
			arrowSize = new PointF();
			arrowSize.x = w;
			arrowSize.y = h;
			// Only the bottom-right bitmap is rendered from the picture; the other three are
			// mirrored from it, so all four share the same w x h size.
			Bitmap bitmapRight = Bitmap.createBitmap(arrowBounds.right, arrowBounds.bottom, Bitmap.Config.ARGB_8888);
			//noinspection ConstantConditions
			new Canvas(bitmapRight).drawPicture(pic, arrowBounds);
			arrowBitmaps.put(ArrowType.BOTTOM_RIGHT, bitmapRight);

			// The other corners are mirrored copies of the bottom-right arrow
			Matrix m = new Matrix();
			m.preScale(-1, +1);
			// Scaling by -1 on x flips the bitmap left to right; the later matrices flip top to
			// bottom (+1,-1) and both ways (-1,-1).
			Bitmap bitmapLeft = Bitmap.createBitmap(bitmapRight, 0, 0, w, h, m, true);
			arrowBitmaps.put(ArrowType.BOTTOM_LEFT, bitmapLeft);

			m = new Matrix();
			m.preScale(+1, -1);
			Bitmap bitmapUpRight = Bitmap.createBitmap(bitmapRight, 0, 0, w, h, m, true);
			arrowBitmaps.put(ArrowType.TOP_RIGHT, bitmapUpRight);

			m = new Matrix();
			m.preScale(-1, -1);
			Bitmap bitmapUpLeft = Bitmap.createBitmap(bitmapRight, 0, 0, w, h, m, true);
			arrowBitmaps.put(ArrowType.TOP_LEFT, bitmapUpLeft);

			pad = res.getDimension(R.dimen.hint_pad_spike_horz);
			spikePad = new PointF(pad, pad);

			pad = res.getDimension(R.dimen.hint_pad_arrow_vert);
			arrowPad = new PointF(pad, pad);
		}
	}

	public static class Paints
	{
		public final Paint fillPaint;
		public final TextPaint textPaint;
		public final Paint backPaint;

		public Paints(Style data)
		{
			fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			fillPaint.setColor(data.fadeColor);
			fillPaint.setStyle(Paint.Style.FILL);

			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			textPaint.setTypeface(data.typeface);
			textPaint.setTextSize(data.textSize);
			textPaint.setColor(data.textColor);

			// Gets no colour; it is only handed to drawBitmap for the arrows.
			backPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			backPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Filled by onLayout: size is the view size, padding is the content rectangle (not insets) and
	 * contentSize its width and height.
	 */
	public static class Layout
	{
		public final PointF size;
		public final RectF padding;
		public final PointF contentSize;

		public Layout()
		{
			size = new PointF();
			padding = new RectF();
			contentSize = new PointF();
		}
	}

	public static class ArrowTextItem
	{
		/**
		 * path is the hole outline, cut out of the overlay by updatePath; region is the same shape
		 * rasterised for hit tests and must be rebuilt with updateRegion whenever path changes.
		 */
		public Path path;
		public Region region;
		public ItemText spike;
		public Arrow arrow;

		/**
		 * The clip rectangle rounds the path bounds outward (floor left/top, ceil right/bottom) so
		 * setPath never trims the shape. With a null path the previous region is kept.
		 */
		public void updateRegion()
		{
			if (path != null)
			{
				RectF bounds = new RectF();
				path.computeBounds(bounds, false);

				Region clip = new Region(
					RoundType.FLOOR.apply(bounds.left),
					RoundType.FLOOR.apply(bounds.top),
					RoundType.CEIL.apply(bounds.right),
					RoundType.CEIL.apply(bounds.bottom)
				);

				region = new Region();
				region.setPath(path, clip);
			}
		}

		/**
		 * Counter-clockwise so that, added after the clockwise full-view rectangle in updatePath,
		 * winding fill leaves the hole unpainted.
		 */
		public void setRoundRectHole(RectF bounds, float radius)
		{
			path = new Path();
			path.addRoundRect(bounds, radius, radius, Path.Direction.CCW);
			updateRegion();
		}

		public void draw(Canvas canvas, Paints paints, Style style)
		{
			if (arrow != null)
				arrow.draw(canvas, paints.backPaint, style);
			if (spike != null)
				spike.draw(canvas);
		}

		/**
		 * (x, y) is the arrow corner named by the type: e.g. BOTTOM_RIGHT at (100, 200) with a
		 * 20x30 arrow gives bounds (80,170,100,200). A null type leaves any previous arrow in
		 * place.
		 */
		public void setArrow(ArrowType type, float x, float y, Style style)
		{
			if (type != null)
			{
				arrow = new Arrow(type);
				switch (arrow.type)
				{
					case TOP_LEFT:
						arrow.bounds.left = x;
						arrow.bounds.right = arrow.bounds.left + style.arrowSize.x;
						arrow.bounds.top = y;
						arrow.bounds.bottom = arrow.bounds.top + style.arrowSize.y;
						break;

					case TOP_RIGHT:
						arrow.bounds.right = x;
						arrow.bounds.left = arrow.bounds.right - style.arrowSize.x;
						arrow.bounds.top = y;
						arrow.bounds.bottom = arrow.bounds.top + style.arrowSize.y;
						break;

					case BOTTOM_LEFT:
						arrow.bounds.left = x;
						arrow.bounds.right = arrow.bounds.left + style.arrowSize.x;
						arrow.bounds.bottom = y;
						arrow.bounds.top = arrow.bounds.bottom - style.arrowSize.y;
						break;

					case BOTTOM_RIGHT:
						arrow.bounds.right = x;
						arrow.bounds.left = arrow.bounds.right - style.arrowSize.x;
						arrow.bounds.bottom = y;
						arrow.bounds.top = arrow.bounds.bottom - style.arrowSize.y;
						break;
				}
			}
		}

		/**
		 * Places the spike padH below an arrow at the top or padH above one at the bottom, centred
		 * on the arrow horizontally; does nothing unless both spike and arrow exist.
		 */
		public void layoutSpike(RectF back, float padH)
		{
			if (spike != null && arrow != null)
			{
				if (arrow.type == ArrowType.TOP_LEFT || arrow.type == ArrowType.TOP_RIGHT)
				{
					spike.bounds.top = arrow.bounds.bottom + padH;
					spike.bounds.bottom = spike.bounds.top + spike.size.y;
				}
				else
				{
					spike.bounds.bottom = arrow.bounds.top - padH;
					spike.bounds.top = spike.bounds.bottom - spike.size.y;
				}

				spike.bounds.left = arrow.bounds.centerX() - spike.size.x / 2;
				spike.bounds.right = spike.bounds.left + spike.size.x;

				if (back != null)
				{
					// The right edge is clamped first and the left edge second, so a spike wider
					// than back ends up aligned to back.left and overflows on the right.
					if (spike.bounds.right > back.right)
					{
						spike.bounds.right = back.right;
						spike.bounds.left = spike.bounds.right - spike.size.x;
					}
					if (spike.bounds.left < back.left)
					{
						spike.bounds.left = back.left;
						spike.bounds.right = spike.bounds.left + spike.size.x;
					}
				}
			}
		}

		/**
		 * Centres the spike in back on both axes, ignoring any arrow.
		 */
		public void centerSpike(RectF back)
		{
			if (spike != null && back != null)
			{
				spike.bounds.left = back.centerX() - spike.size.x / 2;
				spike.bounds.top = back.centerY() - spike.size.y / 2;
				spike.bounds.right = spike.bounds.left + spike.size.x;
				spike.bounds.bottom = spike.bounds.top + spike.size.y;
			}
		}
	}

	public final Style style;
	public final Paints paints;
	public final Layout layout;
	private Path path;
	/**
	 * Order matters only for getFirstHoleCenter, which reads element 0.
	 */
	protected final ArrayList<ArrowTextItem> holes;

	public ViewHintTextAndArrowBase(Context context)
	{
		super(context);
		// The context must be an ActivityBase, otherwise this cast throws ClassCastException; each
		// view builds its own Style, so the arrow bitmaps are rendered per instance.
		style = new Style(((ActivityBase)getContext()).getTLAApplication());
		paints = new Paints(style);
		layout = new Layout();
		holes = new ArrayList<ArrowTextItem>();

		init(context, null, 0);
	}

	public ViewHintTextAndArrowBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		style = new Style(((ActivityBase)getContext()).getTLAApplication());
		paints = new Paints(style);
		layout = new Layout();
		holes = new ArrayList<ArrowTextItem>();

		init(context, attrs, 0);
	}

	public ViewHintTextAndArrowBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		style = new Style(((ActivityBase)getContext()).getTLAApplication());
		paints = new Paints(style);
		layout = new Layout();
		holes = new ArrayList<ArrowTextItem>();

		init(context, attrs, defStyle);
	}

	/**
	 * Returns the centre of the first hole's region bounds, or null when there are no holes or
	 * updateRegion has not yet built its region.
	 */
	public final Point getFirstHoleCenter()
	{
		Point out = null;

		if (CommonUtils.isEmpty(holes))
			out = null;
		else
		{
			ArrowTextItem item = holes.get(0);
			if (item.region == null)
				out = null;
			else
			{
				Rect b = item.region.getBounds();
				out = new Point(b.centerX(), b.centerY());
			}
		}

		return out;
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Padding becomes the view rectangle inset by textPad, e.g. a 300x200 view with 16px pads
		// gives (16,16,284,184) and contentSize 268x168.
		layout.size.set(right - left, bottom - top);

		layout.padding.set(
			style.textPad.left,
			style.textPad.top,
			layout.size.x - style.textPad.right,
			layout.size.y - style.textPad.bottom
		);

		layout.contentSize.set(layout.padding.width(), layout.padding.height());
	}

	@Override protected void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();

		// Without a hole path the whole view is faded.
		if (path != null)
			canvas.drawPath(path, paints.fillPaint);
		else
			canvas.drawRect(0, 0, w, h, paints.fillPaint);

		for (ArrowTextItem hi : holes)
			hi.draw(canvas, paints, style);
	}

	// Builds the fade path: the whole view with the visible holes added to it
	protected void updatePath()
	{
		// Starts from null each time, so holes that are gone or now off-screen drop out of the
		// overlay.
		path = null;

		// Before the first onLayout the size is zero and no path is built, leaving onDraw to fill
		// the full rectangle.
		if (layout.size.x <= 0 || layout.size.y <= 0)
			;
		else
		{
			RectF all = new RectF(0, 0, layout.size.x, layout.size.y);
			RectF temp = null;
			for (ArrowTextItem hi : holes)
			{
				if (hi.path != null && !hi.path.isEmpty())
				{
					if (temp == null)
						temp = new RectF();
					hi.path.computeBounds(temp, false);
					// Holes whose bounds are empty or fall outside the view are not added to the
					// path.
					if (!temp.isEmpty() && RectF.intersects(all, temp))
					{
						if (path == null)
						{
							path = new Path();
							// The clockwise rectangle is added once, before the first hole, so
							// that each counter-clockwise hole path cancels its winding inside it.
							path.addRect(all, Path.Direction.CW);
						}
						path.addPath(hi.path);
					}
				}
			}

			if (path == null)
				;
		}
	}

	@Override protected boolean isTouchOnTarget(float x, float y)
	{
		// Touch coordinates are rounded to the nearest pixel, because Region.contains takes
		// integers.
		int ix = RoundType.ROUND.apply(x);
		int iy = RoundType.ROUND.apply(y);
		for (ArrowTextItem hi : holes)
			if (hi.region != null && hi.region.contains(ix, iy))
				return true;
		return false;
	}
}
