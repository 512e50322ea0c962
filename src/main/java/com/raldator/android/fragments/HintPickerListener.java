/*
 * Restores a hint when a row is clicked in a hint list dialog, picking the hint at the same
 * position in the hint enum.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.hints.Hint;

class HintPickerListener implements DialogInterface.OnClickListener
{
	final FragmentDebugMenu menu;
	HintPickerListener(FragmentDebugMenu fragmentDebugMenu)
	{
		this.menu = fragmentDebugMenu;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Hint[] allHints = Hint.values();
		// Positions outside the enum are ignored, such as the negative values that dialog buttons
		// report.
		if (which >= 0 && which < allHints.length)
		{
			menu.getApp().getHintsManager().restoreHint(allHints[which]);
		}
	}
}
