/*
 * Hint host for the settings fragment that allows a hint only when the base host allows it, no
 * dialog is open and no feedback data preparation is pending.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.HintHelper;

class SettingsHintRule extends BaseFragment.FragmentHintHost
{
	SettingsHintRule(FragmentSettings settings)
	{
		// Qualified super call that binds the inner FragmentHintHost to this settings fragment as
		// its enclosing instance.
		settings.super();
		this.settings = settings;
	}

	@Override
	public boolean canShowHint()
    {
    	return super.canShowHint() && !settings.hasDialog() && settings.prepareDataRequest == null;
    }

	@Override
	public void showHint(HintHelper.HintViewProvider_Interface hostView)
	{
		if (false)
			hostView.prepareEnd(null, null);
		else if (false)
			hostView.prepareCancel(null);
	}

	private final FragmentSettings settings;
}
