/*
 * Click handler that schedules a new touch setting on the viewer object. It acts only while the
 * fragment is activated and the object's attributes include CAN_TOUCH.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.views.HelperViewObjectGenericViewerBase;

import java.util.EnumSet;

class ViewerSceneTouchListener implements View.OnClickListener
	{
	final ViewerSceneFragment viewerScene;

	ViewerSceneTouchListener(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public void onClick(View v)
		{
		if (viewerScene.isActivated())
			{
			final EnumSet<HelperViewObjectGenericViewerBase.ObjectAttr> attrs = viewerScene.objectViewer.getAttrs();

			if (attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CAN_TOUCH))
				{
				boolean doTouch = false;

				// SHOW_TOUCH_BACKEND schedules true. Otherwise SHOW_UNTOUCH_BACKEND schedules
				// false, and with neither flag the click does nothing. For example, attributes
				// {CAN_TOUCH, SHOW_UNTOUCH_BACKEND} lead to scheduleSetTouchData(false).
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

				viewerScene.objectViewer.scheduleSetTouchData(doTouch);
				}
			}
		}
	}
