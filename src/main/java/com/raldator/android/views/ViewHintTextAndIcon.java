/*
 * Shows a hint made of a text line with an optional icon glyph above it, both centred in a rounded
 * back rectangle inside the view, or fades the whole view instead. Callers set the text and icon
 * (each a TextHint with its own paint), optional inner padding and flags; onLayout records the
 * view size, and prepareEnd must run after that to measure the free area, lay out both items and
 * compute their bounds and the back rectangle. onDraw paints the back and both items, and
 * isTouchOnTarget decides hits from the flags and the back rectangle.
 */
package com.raldator.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.AppFont;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;

public class ViewHintTextAndIcon extends ViewHintGeneric
{
	/**
	 * An ItemText that carries its own paint, using the icon font and colour when icon is true.
	 */
	private static class TextHint extends ItemText
	{
		public final TextPaint textPaint;

		public TextHint(boolean icon, String text, Style data, float maxWidth)
		{
			super(text);
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			textPaint.setTypeface(icon ? data.iconFont : data.typeface);
			// A positive value is used as the text size in pixels; zero or less falls back to the
			// style's icon or text size.
			textPaint.setTextSize(maxWidth > 0 ? maxWidth : icon ? data.iconSize : data.textSize);
			textPaint.setColor(icon ? data.iconColor : data.textColor);
		}

		/**
		 * Passes the width to ItemText.calcLayout with this item's paint and returns its result.
		 */
		public boolean layout(float maxWidth)
		{
			return calcLayout(textPaint, maxWidth);
		}
	}

    public static class Style
    {
        public final Typeface typeface;
        public final int backColor;
        public final int textColor;
        public final float textSize;
        public final RectF textPad;
        public final Typeface iconFont;
        public final int iconColor;
        public final float iconSize;
        /**
         * outerPad insets the available area from the view edges; innerPad sits between the back
         * rectangle and its content.
         */
        public final RectF outerPad;
        public final RectF innerPad;
		public final float iconPadBottom;
	    public final float radius;

        public Style(TLAApplication app)
        {
            Resources res = app.getResources();

            backColor = res.getColor(R.color.hint_fade);
            typeface = app.getAppFont(AppFont.BOLD);
            textColor = res.getColor(R.color.hint_text);
			textSize = res.getDimension(R.dimen.hint_text);
            float pad = res.getDimension(R.dimen.hint_pad_text_horz);
            textPad = new RectF(pad, pad, pad, pad);
			iconFont = app.getAppFont(AppFont.ICONS);
	        iconColor = textColor;
	        iconSize = res.getDimension(R.dimen.hint_icon);
			iconPadBottom = res.getDimension(R.dimen.hint_icon_pad_bottom);

            radius = res.getDimension(R.dimen.hint_back_rect_radius);
            pad = res.getDimension(R.dimen.hint_back_rect_outer_pad);
            outerPad = new RectF(pad, pad, pad, pad);
            pad = res.getDimension(R.dimen.hint_back_rect_inner_pad);
            innerPad = new RectF(pad, pad, pad, pad);
        }
    }

    public static class BackPaint
    {
        public final Paint fillPaint;

        public BackPaint(Style data)
        {
            fillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            fillPaint.setColor(data.backColor);
            fillPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * backBounds holds the outer insets, not bounds; iconBounds is the available area they leave,
     * and textSize is the width and height still free inside the inner padding.
     */
    public static class IconLayout
    {
        public final PointF contentSize;
        public final RectF backBounds;
        public final RectF iconBounds;
        public final PointF iconSize;
        public final RectF padding;
        public final PointF textSize;
		public float iconPad;

        public IconLayout(Style data)
        {
            contentSize = new PointF();
            backBounds = new RectF(data.outerPad);
            iconBounds = new RectF();
            iconSize = new PointF();
            padding = new RectF(data.innerPad);
            textSize = new PointF();
	        iconPad = data.iconPadBottom;
        }

        /**
         * E.g. a 400x300 view, 16px outer pad and 12px inner pad give iconBounds (16,16,384,284),
         * iconSize 368x268 and textSize 344x244. Returns false if onLayout has not run, because
         * contentSize is then zero.
         */
        public boolean measure()
        {
            iconBounds.set(
                    backBounds.left,
                    backBounds.top,
                    contentSize.x - backBounds.right,
                    contentSize.y - backBounds.bottom
            );
            iconSize.set(iconBounds.width(), iconBounds.height());
            textSize.set(iconSize.x - padding.left - padding.right, iconSize.y - padding.top - padding.bottom);
            return textSize.x > 0 && textSize.y > 0;
        }
    }

	public final Style style;
	public final BackPaint backPaint;
	public final IconLayout iconLayout;
	private boolean clickThrough;
	private boolean fadeWhole;
	private TextHint iconHint;
	private TextHint textHint;
	private RectF backRect;

	public ViewHintTextAndIcon(Context context)
	{
		super(context);
		style = new Style(((ActivityBase)getContext()).getTLAApplication());
		backPaint = new BackPaint(style);
		iconLayout = new IconLayout(style);

		init(context, null, 0);
	}

	public ViewHintTextAndIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		style = new Style(((ActivityBase)getContext()).getTLAApplication());
		backPaint = new BackPaint(style);
		iconLayout = new IconLayout(style);

		init(context, attrs, 0);
	}

	public ViewHintTextAndIcon(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		style = new Style(((ActivityBase)getContext()).getTLAApplication());
		backPaint = new BackPaint(style);
		iconLayout = new IconLayout(style);

		init(context, attrs, defStyle);
	}

	/**
	 * Needs onLayout first and setText beforehand; not supported for dialogs. Text and icon are
	 * laid out to the same width, textSize.x.
	 */
	@Override public boolean prepareEnd()
	{
		boolean success = false;
        if (isForDialog())
            TLALogger.error("ViewHintTextAndIcon::prepareEnd: dialog not supported");
        else if (!iconLayout.measure())
            TLALogger.error("ViewHintTextAndIcon::prepareEnd: calc failed");
        else if (textHint == null)
            TLALogger.error("ViewHintTextAndIcon::prepareEnd: no text");
        else if (!textHint.layout(iconLayout.textSize.x))
            TLALogger.error("ViewHintTextAndIcon::prepareEnd: text layout failed");
        else
        {
            // Size of the back rectangle; with text 200x40 and 12px inner pad, w=224 and h=64.
            float w = iconLayout.padding.left + textHint.size.x + iconLayout.padding.right;
	        float h = iconLayout.padding.top + textHint.size.y + iconLayout.padding.bottom;

	        if (iconHint != null)
	        {
		        if (!iconHint.layout(iconLayout.textSize.x))
					TLALogger.error("ViewHintTextAndIcon::prepareEnd: icon layout failed");
		        else
		        {
			        w = Math.max(w, iconLayout.padding.left + iconHint.size.x + iconLayout.padding.right);
			        // The icon is stacked above the text: with a 48x48 icon and 8px iconPad, h
			        // grows to 64+48+8=120 while w stays max(224,72)=224.
			        h += iconHint.size.y + iconLayout.iconPad;
			        success = true;
		        }
	        }
			else
				success = true;

	        if (success)
	        {
		        RectF full = new RectF();
		        // Centres the back rectangle in the free area: left=16+(368-224)/2=88,
		        // top=16+(268-120)/2=90, giving (88,90,312,210).
		        full.left = iconLayout.iconBounds.left + (iconLayout.iconSize.x - w) / 2;
		        full.top = iconLayout.iconBounds.top + (iconLayout.iconSize.y - h) / 2;
		        full.right = full.left + w;
		        full.bottom = full.top + h;

		        // With fadeWhole no back rectangle is kept, so onDraw fills the whole view.
		        if (!fadeWhole)
			        backRect = new RectF(full);

		        RectF inner = new RectF(full);
		        inner.left += iconLayout.padding.left;
		        inner.top += iconLayout.padding.top;
		        inner.right -= iconLayout.padding.right;
		        inner.bottom -= iconLayout.padding.bottom;

		        if (iconHint != null)
		        {
			        RectF iconRect = new RectF(inner);
			        iconRect.bottom = iconRect.top + iconHint.size.y;
			        iconRect.left += (iconRect.width() - iconHint.size.x) / 2;
			        iconRect.right = iconRect.left + iconHint.size.x;
			        iconHint.bounds.set(iconRect);

			        // Text starts below the icon and its gap, e.g. icon rows 102 to 150, text from
			        // 158 to 198.
			        inner.top = iconRect.bottom + iconLayout.iconPad;
		        }

		        RectF textRect = new RectF(inner);
		        textRect.left += (textRect.width() - textHint.size.x) / 2;
		        textRect.right = textRect.left + textHint.size.x;
		        textHint.bounds.set(textRect);
	        }
        }

		// Any failure clears text, icon and back rectangle, so setText (and setIcon if wanted)
		// must be called again before another prepareEnd.
		if (!success)
		{
			textHint = null;
			iconHint = null;
			backRect = null;
		}

		return success;
	}

	public final boolean setText(String text)
	{
		return setText(text, 0f);
	}

	/**
	 * Empty or null text returns false and keeps any earlier text.
	 */
	public final boolean setText(String text, float sizePixels)
	{
		boolean success = false;

		if (!TextUtils.isEmpty(text))
		{
			textHint = new TextHint(false, text, style, sizePixels);
			success = true;
		}
		return success;
	}

    public final boolean setIcon(String icon)
    {
        return setIcon(icon, 0f);
    }

    public final boolean setIcon(String icon, float sizePixels)
    {
        boolean success = false;

        if (!TextUtils.isEmpty(icon))
        {
            iconHint = new TextHint(true, icon, style, sizePixels);
            success = true;
        }
        return success;
    }

	/**
	 * Both flags can only be set, never cleared.
	 */
	public final void setClickThrough()
	{
		clickThrough = true;
	}

	public final void setFadeWhole()
	{
		fadeWhole = true;
	}

	public final void setPadInner(float left, float top, float right, float bottom)
	{
		iconLayout.padding.set(left, top, right, bottom);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
	}

	/**
	 * Only records the view size; positions are computed later by prepareEnd.
	 */
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        iconLayout.contentSize.set(right - left, bottom - top);
    }

	@Override protected void onDraw(Canvas canvas)
	{
        // Without a back rectangle (fadeWhole or failed preparation) the whole canvas is filled
        // with the back colour.
        if (backRect != null)
        {
            canvas.drawRoundRect(backRect, style.radius, style.radius, backPaint.fillPaint);
        }
		else
			canvas.drawColor(backPaint.fillPaint.getColor());

		if (iconHint != null)
			iconHint.draw(canvas);
		if (textHint != null)
			textHint.draw(canvas);
	}

	@Override protected boolean isTouchOnTarget(float x, float y)
	{
		// True for every touch once click-through is set; otherwise only for touches outside the
		// back rectangle, and never when there is no back rectangle.
		return clickThrough || (backRect != null && !backRect.contains(x, y));
	}
}
