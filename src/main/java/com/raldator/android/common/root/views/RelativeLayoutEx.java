/*
 * A RelativeLayout that reports each size change to one optional listener, reusing the
 * click-listener interface as the callback and passing the layout itself as the clicked view.
 */
package com.raldator.android.common.root.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutEx
	extends RelativeLayout
{

	public RelativeLayoutEx(Context context) {
		super(context);
	}

	public RelativeLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Replaces any earlier listener; passing null turns the notification off.
	 */
	public void setOnSizeChangedListener(View.OnClickListener listener) {
		sizeChangedListener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The framework calls this whenever width or height changes, including the first layout,
		// where the old values are 0; the superclass handler runs before the listener is told.
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onClick(this);
		}
	}
	
	private View.OnClickListener sizeChangedListener;
}
