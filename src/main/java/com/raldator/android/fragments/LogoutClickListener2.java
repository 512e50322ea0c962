/*
 * Click listener that logs the tap and asks the app's connector to log the user out; it holds the
 * settings fragment only to reach the app.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class LogoutClickListener2 implements android.view.View.OnClickListener
{
    LogoutClickListener2(FragmentSettings settings)
    {
       	this.settings = settings;
    }

	@Override
	public void onClick(View v)
	{
       	TLALogger.debug("FragmentSettings::onPrepareItem::Logout::onClick:");
        settings.getApp().getConnector().logout();
	}

    private final FragmentSettings settings;
}
