/*
 * A footer that shows a progress child while loading and a retry text child on RETRY, hiding both
 * on NONE. Both children are looked up by id, so the layout inflated into it must supply them
 * before the state first changes.
 */
package com.raldator.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.raldator.android.R;

public class ViewLoadMore extends RelativeLayout
{
	private State state = State.NONE;
	
	public ViewLoadMore(Context context)
	{
		super(context);
		initView(context, null, 0);
	}

	public ViewLoadMore(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs, 0);
	}
	
	public ViewLoadMore(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}
	
	public State getState()
	{
		return state;
	}
	
	public void setState(State state)
	{
		// Null is ignored, and setting the current state again does no child lookups.
		if (state != null && this.state != state)
		{
			this.state = state;
			updateVisibility();
		}
	}
	
	private void initView(Context context, AttributeSet attrs, int defStyle)
	{
		
	}
	
	private View getViewProgress()
	{
		return findViewById(R.id.loadmore_progress);
	}
	private View getViewText()
	{
		return findViewById(R.id.loadmore_text);
	}

	private void updateVisibility()
	{
		// Each child is visible in exactly one state and GONE otherwise, so NONE takes up no space
		// for either.
		getViewProgress().setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
		getViewText().setVisibility(state == State.RETRY ? View.VISIBLE : View.GONE);
	}


	public enum State
	{
		/*
		 * In this state, progress and retry messages are invisible
		 */
		NONE,
		/*
		 * In this state, progress indicator is shown
		 */
		LOADING,
		/*
		 * In this state, retry message is shown
		 */
		RETRY,
		
	}
	
	
}
