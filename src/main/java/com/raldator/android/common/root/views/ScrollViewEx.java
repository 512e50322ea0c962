/*
 * A ScrollView that reports each size change to one optional listener through the click-listener
 * interface, passing the scroll view itself as the clicked view.
 */
package com.raldator.android.common.root.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewEx
	extends ScrollView
{
	public ScrollViewEx(Context context) {
		super(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Replaces any earlier listener; null turns the notification off.
	 */
	public void setOnSizeChangedListener(View.OnClickListener listener) {
		sizeChangedListener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Called on every change of width or height, including the first layout from 0 by 0; the
		// superclass handler runs before the listener.
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onClick(this);
		}
	}
	
	private View.OnClickListener sizeChangedListener;
}
