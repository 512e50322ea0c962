/*
 * Turns the index picked in a scene list dialog into a LayoutFooterViewerScene constant, stores
 * its name as the viewer footer layout preference and refreshes the menu.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

class SceneChoiceClickListener implements DialogInterface.OnClickListener
{
	// ***************************************************************************
	// Declaration
	
	final FragmentDebugMenu menu;
	
	// ***************************************************************************
	// Constructor
	
	SceneChoiceClickListener(FragmentDebugMenu menu)
	{
		this.menu = menu;
	}
	
	// ***************************************************************************
	// Implementation
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		LayoutFooterViewerScene[] scenes = LayoutFooterViewerScene.values();
		// The index is read against values() order; out-of-range values, such as the negative ids
		// Android uses for dialog buttons, are ignored.
		if (which >= 0 && which < scenes.length)
		{
			menu.getApp().getPrefs().setSceneViewerFooterLayout(scenes[which].name());
			menu.refreshItems();
		}
	}
}
