/*
 * Container-hosted hint built from text items: createItem lays text out at the layout width,
 * addItem puts the item into holes, and prepareEnd rebuilds the path, refusing dialog hosting.
 */
package com.raldator.android.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.raldator.android.common.root.TLALogger;

public class ViewHintTextAndArrow extends ViewHintTextAndArrowBase {
	public ViewHintTextAndArrow(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ViewHintTextAndArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ViewHintTextAndArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	@Override
	public boolean prepareEnd() {
		if (isForDialog()) {
			TLALogger.debug("ViewHintTextAndArrow::prepareEnd: dialog not supported");
			return false;
		}
		updatePath();
		return true;
	}

	public final void addItem(final ArrowTextItem item) {
		holes.add(item);
	}

	/**
	 * Returns null for empty text or when calcLayout fails, e.g. a layout width rounding to zero;
	 * the item is not added, so callers pass it to addItem.
	 */
	public final ArrowTextItem createItem(final String text) {
		if (TextUtils.isEmpty(text))
			return null;
		ArrowTextItem item = new ArrowTextItem();
		item.spike = new ItemText(text);
		if (!item.spike.calcLayout(paints.textPaint, layout.size.x)) {
			TLALogger.debug("ViewHintTextAndArrow::createItemWithText: calcLayout failed");
			return null;
		}
		return item;
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
	}
}
