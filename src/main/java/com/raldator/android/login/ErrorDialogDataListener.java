/*
 * Receives the result of log collection for the login error dialog. It clears the controller's
 * pending task so later clicks are accepted again, then opens the support email with whatever logs
 * were gathered.
 */
package com.raldator.android.login;

import com.raldator.android.common.root.TLALogger;

class ErrorDialogDataListener implements HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback {

    final LoginErrorDialog.ErrorDialogController controller;

    ErrorDialogDataListener(LoginErrorDialog.ErrorDialogController dc) {
        this.controller = dc;
    }

    @Override
    public void onCompleted(boolean succ, HelperFeedbackEmail.FeedbackLogs result) {

        TLALogger.debug("DialogLoginError::Controller::onClick::onCompleted: succ=" + succ + " has.d=" + (result != null));

        controller.task = null;

        HelperFeedbackEmail.send(controller.activity, result);
    }
}
