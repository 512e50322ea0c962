package com.raldator.android.fragments;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.HintHelper;

/**
 * Blocks hints while a dialog is open or the contact data request is still running.
 */
class SettingsHintRule extends BaseFragment.FragmentHintHost
{
	SettingsHintRule(FragmentSettings settings)
	{
		// The host is an inner class of BaseFragment, so it must be bound to the settings fragment
		// instance.
		settings.super();
		this.settings = settings;
	}

	@Override
	public boolean canShowHints()
    {
    	return super.canShowHints() && !settings.hasDialog() && settings.prepareDataRequest == null;
    }

	@Override
	public void prepareHints(HintHelper.HintViewProvider_Interface hostView)
	{
		// Both branches are always false, so no hint is ever shown.
		if (false)
			hostView.showHint(null, null);
		else if (false)
			hostView.showHint(null);
	}

	private final FragmentSettings settings;
}
