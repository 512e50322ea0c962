/*
 * Saves the login code at the clicked row as the simulated login code and redraws the menu. The
 * array must list the codes in the same order as the dialog rows.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.login.HelperLogin;

class LoginCodeListener implements DialogInterface.OnClickListener
{
	final FragmentDebugMenu menu;
	final HelperLogin.Code[] codes;
	LoginCodeListener(FragmentDebugMenu fragmentDebugMenu, HelperLogin.Code[] formCodes)
	{
		this.menu = fragmentDebugMenu;
		this.codes = formCodes;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Positions outside the array, including negative button values, are ignored.
		if (which >= 0 && which < codes.length)
		{
			menu.getApp().getPrefs().setSimLoginCode(codes[which]);
			menu.refreshItems();
		}
	}
}
