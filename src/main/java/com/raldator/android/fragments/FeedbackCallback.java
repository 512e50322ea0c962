/*
 * Callback for the sign-up fragment's feedback-data task. When the task completes it logs the
 * result, clears the fragment's task reference, updates the progress display, and then passes the
 * collected logs to HelperFeedbackEmail.send.
 */
package com.raldator.android.fragments;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperFeedbackEmail;

class FeedbackCallback implements HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback {

    final FragmentSignUpBase signUpBase;

    FeedbackCallback(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onCompleted(boolean hint, HelperFeedbackEmail.FeedbackLogs logs) {
        TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback::onCompleted: ["+signUpBase.tag+"] succ="+hint+" has.d="+(logs!=null));
        signUpBase.feedbackTask=null;

        signUpBase.showProgressOrDismiss();

        HelperFeedbackEmail.send(signUpBase.getAppActivity(), logs);
    }
}
