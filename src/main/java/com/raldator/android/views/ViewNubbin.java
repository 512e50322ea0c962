/*
 * A custom view that hands drawing and sizing to a NubbinElement created in every constructor.
 * Size changes become new renderer bounds, and each draw pass is forwarded to it.
 */
package com.raldator.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ViewNubbin extends View
{
	private NubbinElement renderer;
	
	public ViewNubbin(Context context)
	{
		super(context);
		initView(context, null, 0);
	}

	public ViewNubbin(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs, 0);
	}
	
	public ViewNubbin(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real size change resets the renderer's bounds, from the origin to the new width
		// and height.
		if (w != oldw || h != oldh)
		{
			renderer.setBounds(0, 0, w, h, true);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		renderer.draw(canvas);
	}
	
	private void initView(Context context, AttributeSet attrs, int defStyle)
	{
		renderer = new NubbinElement(new NubbinCallbacks(this));
	}
	
	public String getNubbin()
	{
		return renderer.getImageName();
	}
	
	
	
}
