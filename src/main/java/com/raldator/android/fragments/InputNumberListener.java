/*
 * Parses a number from the dialog's text field when the dialog is clicked. The number is saved as
 * the debug video length limit in the app preferences, and the menu items are redrawn.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

class InputNumberListener implements DialogInterface.OnClickListener
{
	final FragmentDebugMenu menu;
	final EditText text;
	InputNumberListener(FragmentDebugMenu fragmentDebugMenu, EditText input)
	{
		this.menu = fragmentDebugMenu;
		this.text = input;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Nothing is saved unless the menu reports that it is activated.
		if (menu.isActivated())
		{
			// unparsable input falls back to 0
			int numTouches = 0;
			try
			{
				// The input is trimmed first, so " 12 " stores 12.
				numTouches = Integer.parseInt(text.getText().toString().trim());
			}
			catch (NumberFormatException e)
			{
			}
			menu.getApp().getPrefs().setVideoLengthLimitDebug(numTouches);
			menu.refreshItems();
		}
	}
}
