/*
 * Forwards account changes from the connector to the settings screen, refreshing its profile view
 * only for a PROFILE change; every other kind of change is ignored.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.protocol.TLAConnector;

class AccountChangeListener implements TLAConnector.AccountListener
{
	AccountChangeListener(FragmentSettings settings)
	{
		this.settings = settings;
	}

	@Override
    public void onAccountChanged(TLAConnector.AccountChange change)
    {
    	if (change == TLAConnector.AccountChange.PROFILE)
    		settings.refreshProfileView();
    }

	private final FragmentSettings settings;
}
