/*
 * Handles a nubbin picked in the user nubbins dialog by logging the nubbin and showing a long
 * toast with its UUID.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLNubbin;

class NubbinSelectListener implements DialogUserNubbins.NubbinSelectedCallback
{
	final FragmentDebugMenu menu;
	NubbinSelectListener(FragmentDebugMenu fragmentDebugMenu)
	{
		this.menu = fragmentDebugMenu;
	}
	@Override
	public void onNubbinChosen(TLNubbin nubbin, Bitmap nubbinBmp,
		float nubbinCropSquare)
	{
		TLALogger.debug("FragmentDebugMenu::onListItemClick::nubbinsdlg::onNubbinSelected: selected[" + nubbin + "]");
		Toast.makeText(menu.getAppContext(),
			"Selected ["+(nubbin != null ? nubbin.mBrief.mUuid : null)+"]", Toast.LENGTH_LONG).show();
	}
}
