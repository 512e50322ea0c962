/*
 * Completion callback for gathering feedback data: it clears the settings screen's pending prepare
 * request, refreshes its progress and then opens the feedback email.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperFeedbackEmail;

class ContactUsCallback implements HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback
{
	ContactUsCallback(FragmentSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public void onCompleted(boolean succ, HelperFeedbackEmail.FeedbackLogs data)
	{
		final String text = "FragmentSettings::doContactUs::onCompleted: succ=" + succ + " has.d=" + (data != null);
		TLALogger.debug(text);

		final FragmentSettings s = settings;
		// Clearing prepareDataRequest also lets SettingsHintRule.canShowHint pass again.
		s.prepareDataRequest = null;
		s.updateProgress();
		// The email is sent whatever succ is, and data may be null, as the logged has.d flag
		// shows.
		HelperFeedbackEmail.send(s.getAppActivity(), data);
	}

	private final FragmentSettings settings;
}
