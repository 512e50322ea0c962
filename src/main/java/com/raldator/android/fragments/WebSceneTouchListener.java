/*
 * Click handler for the web scene's touch control. It schedules a new touch setting only while the
 * fragment is activated and the scene viewer's attributes contain CAN_TOUCH.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.views.HelperViewObjectGenericViewerBase;

import java.util.EnumSet;

class WebSceneTouchListener implements View.OnClickListener
	{
	final FragmentWebScene webScene;

	WebSceneTouchListener(FragmentWebScene host)
		{
		this.webScene = host;
		}

	@Override
	public void onClick(View v)
		{
		if (webScene.isActivated())
			{
			final EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = webScene.sceneViewer.getAttrs();

			if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH))
				{
				boolean doTouch = false;

				// With SHOW_TOUCH_BACKEND it schedules true, with only SHOW_UNTOUCH_BACKEND it
				// schedules false, and with neither it returns without scheduling. For example,
				// {CAN_TOUCH, SHOW_TOUCH_BACKEND} gives scheduleSetTouchData(true).
				if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_TOUCH_BACKEND))
					{
					doTouch = true;
					}
				else
					{
					if (!attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.SHOW_UNTOUCH_BACKEND))
						{
						return;
						}
					}

				webScene.sceneViewer.scheduleSetTouchData(doTouch);
				}
			}
		}
	}
