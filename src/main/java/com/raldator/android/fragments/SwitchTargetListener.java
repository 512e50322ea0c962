/*
 * Flips the API target between PRODUCT and SANDBOX whenever the dialog is clicked, no matter which
 * position was clicked. It then asks the menu to switch to the new target and redraws the items.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiTarget;

class SwitchTargetListener implements DialogInterface.OnClickListener
{
	final FragmentDebugMenu menu;
	SwitchTargetListener(FragmentDebugMenu fragmentDebugMenu)
	{
		this.menu = fragmentDebugMenu;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// PRODUCT leads to SANDBOX, and any other current value leads to PRODUCT.
		TLApiTarget newTarget = menu.getApp().getDebugFeatures().api == TLApiTarget.PRODUCT ? TLApiTarget.SANDBOX : TLApiTarget.PRODUCT;
		TLALogger.debug("FragmentDebugMenu::onListItemClick::SWITCH_TARGET::onClick: will switch to " + newTarget.name());
		menu.switchToTarget(newTarget);
		menu.refreshItems();
	}
}
