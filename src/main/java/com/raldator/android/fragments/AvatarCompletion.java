/*
 * Receives the results of the settings screen's avatar request and passes each response to
 * FragmentSettings.onAvatarLoaded; a non-null completion code marks the request as over.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class AvatarCompletion implements Sender
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

	AvatarCompletion(FragmentSettings settings)
	{
		this.settings = settings;
	}

	//-------------------------------------
	//	Sender
	//-------------------------------------

	@Override
	public void send(TLRequestCompletion completion, Response state)
	{
		settings.onAvatarLoaded(state);

		// A null completion only delivers data. A non-null one clears settings.avatarRequest and
		// logs any code other than SUCCESS.
		if (completion != null)
		{
			settings.avatarRequest = null;
			if (completion != TLRequestCompletion.SUCCESS)
	    		TLALogger.debug("FragmentSettings::scheduleGettingAvatar::onData: failed code=" + completion);
		}
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

	private final FragmentSettings settings;
}
