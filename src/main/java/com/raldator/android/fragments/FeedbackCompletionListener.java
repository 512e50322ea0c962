/*
 * Receives the end of the feedback-data preparation that
 * LoginPasswordFragment.scheduleSendingFeedback started. It clears the fragment's pending task so
 * isBusy turns false, refreshes the progress display and hands the gathered logs to the feedback
 * email sender.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperFeedbackEmail;

class FeedbackCompletionListener implements HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback {
    final LoginPasswordFragment fragment;

    FeedbackCompletionListener(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(boolean succ, HelperFeedbackEmail.FeedbackLogs logs) {
        TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback::onCompleted: succ=" + succ
            + " has.d=" + (null != logs)
        );

        // Clearing before updateProgress lets it hide the preparing-data overlay; the logs are
        // sent whatever succ says.
        fragment.feedbackTask = null;
        fragment.updateProgress();

        HelperFeedbackEmail.send(fragment.getAppActivity(), logs);
    }
}
