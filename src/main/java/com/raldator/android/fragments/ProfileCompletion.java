/*
 * Receives the results of the settings screen's profile request and passes each response to
 * FragmentSettings.onUserLoaded; a non-null completion code marks the request as finished.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ProfileCompletion implements Sender
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

	ProfileCompletion(FragmentSettings settings)
	{
		this.settings = settings;
	}

	//-------------------------------------
	//	Sender
	//-------------------------------------

	@Override
	public void send(TLRequestCompletion completion, Response state)
	{
		settings.onUserLoaded(state);

		// A null completion only delivers data. A non-null one clears settings.profileRequest and
		// logs the code unless it is SUCCESS.
		if (completion != null)
		{
			settings.profileRequest = null;
			if (completion != TLRequestCompletion.SUCCESS)
	    		TLALogger.debug("FragmentSettings::scheduleGettingProfile::onData: failed code=" + completion);
		}
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

	private final FragmentSettings settings;
}
