/*
 * Dialog-only hint that points at an action-bar menu item. setTexts and setMenuItemId must come
 * before prepareEnd, which checks both. On every layout pass holes are rebuilt: the menu item's
 * bounds select actionItem, otherwise the overflow button's bounds select ellipsisItem, and with
 * neither the ellipsis text is centered without an arrow.
 */
package com.raldator.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.common.root.TLALogger;

public class ViewHintTextAndArrowAction extends ViewHintTextAndArrowBase {
	private ArrowTextItem ellipsisItem, actionItem;
	private int menuItemId;

	public ViewHintTextAndArrowAction(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ViewHintTextAndArrowAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ViewHintTextAndArrowAction(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
	}

	@Override
	public boolean prepareEnd() {
		if (!isForDialog()) {
			TLALogger.debug("ViewHintTextAndArrowAction::prepareEnd: only dialog is supported");
			return false;
		}
		if (menuItemId <= 0) {
			TLALogger.debug("ViewHintTextAndArrowAction::prepareEnd: no menu item ID");
			return false;
		}
		if (null == actionItem || null == ellipsisItem) {
			TLALogger.debug("ViewHintTextAndArrowAction::prepareEnd: no text set");
			return false;
		}
		return true;
	}

	public void setMenuItemId(int id) {
		menuItemId = id;
	}

	/**
	 * Both texts are required; neither is laid out here, since calcLayout runs in doLayout once
	 * the layout width is known.
	 */
	public boolean setTexts(final String actionText, final String ellipsisText) {
		if (TextUtils.isEmpty(actionText) || TextUtils.isEmpty(ellipsisText))
			return false;
		actionItem = new ArrowTextItem();
		actionItem.spike = new ItemText(actionText);
		ellipsisItem = new ArrowTextItem();
		ellipsisItem.spike = new ItemText(ellipsisText);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		doLayout();
	}

	/**
	 * Holes are cleared first, so an early false return leaves no holes and skips updatePath.
	 */
	private boolean doLayout() {
		holes.clear();
		Context context = getContext();
		if (!(context instanceof ActivityBase)) {
			TLALogger.debug("ViewHintTextAndArrowAction::doLayout: alien activity");
			return false;
		}
		ActivityBase activity = (ActivityBase) context;
		Rect menuItemRect = new Rect();
		ArrowTextItem item = null;
		if (activity.getActionBarMenuItemBounds(menuItemId, menuItemRect, true)) {
			item = actionItem;
		} else if (activity.getOverflowButtonBounds(menuItemRect, true)) {
			item = ellipsisItem;
		}
		if (null == item) {
			TLALogger.debug("ViewHintTextAndArrowAction::doLayout: neither action nor ellipsis rect");
			if (!ellipsisItem.spike.calcLayout(paints.textPaint, layout.size.x)) {
				TLALogger.debug("ViewHintTextAndArrowAction::doLayout: [hwmenu] text layout failed");
				return false;
			}
			ellipsisItem.centerSpike(layout.padding);
			holes.add(ellipsisItem);
		} else {
			int[] location = new int[2];
			getLocationOnScreen(location);
			// Screen bounds become view-local by subtracting this view's screen origin, e.g. item
			// at (900, 60) with the view at (0, 72) gives (900, -12).
			menuItemRect.offset(-location[0], -location[1]);
			Resources res = getResources();
			RectF menuItemRectF = new RectF(menuItemRect);
			// A negative inset widens the rect by hint_rect_pad on each side and keeps its height.
			menuItemRectF.inset(-res.getDimension(R.dimen.hint_rect_pad), 0);
			item.setRoundRectHole(menuItemRectF, res.getDimension(R.dimen.hint_rect_radius_action));
			// The arrow tip sits just below the highlighted item, moved by the arrow padding.
			item.setArrow(ArrowType.TOP_RIGHT, menuItemRectF.left - style.arrowPad.x, menuItemRectF.bottom + style.arrowPad.y, style);
			if (!item.spike.calcLayout(paints.textPaint, layout.size.x)) {
				TLALogger.debug("ViewHintTextAndArrowAction::doLayout: text layout failed");
				return false;
			}
			item.layoutSpike(layout.padding, res.getDimension(R.dimen.hint_text_pad_action));
			holes.add(item);
		}
		updatePath();
		return true;
	}
}
