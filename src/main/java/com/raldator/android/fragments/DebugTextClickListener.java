package com.raldator.android.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

class DebugTextClickListener implements DialogInterface.OnClickListener
{
	// ***************************************************************************
	// Delcaration
	
	final FragmentDebugMenu menu;
	final EditText text;
	
	// ***************************************************************************
	// Constructor
	
	DebugTextClickListener(FragmentDebugMenu menu, EditText text)
	{
		this.menu = menu;
		this.text = text;
	}
	
	// ***************************************************************************
	// Implementation
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Applies only while the menu still has its dialog, so a late callback does nothing.
		if (menu.hasDialog())
		{
			int millis = 0;
			try
			{
				// Empty or non-numeric input leaves millis at 0, so the limit is reset instead of
				// the error being reported.
				millis = Integer.parseInt(text.getText().toString().trim());
			} catch (NumberFormatException excp)
			{}
			menu.getApp().getPrefs().setTagTextLengthMaxDebug(millis);
			menu.refreshItems();
		}
	}
	
}
