/*
 * Handles taps on the login screen's error label. It first checks that the fragment is active and
 * not running a task, then reads the error code stored on the label. When that code has a brief
 * text, it asks the fragment to prepare and send a feedback email carrying that brief.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperLogin;

class ErrorClickListener implements View.OnClickListener {
    final LoginPasswordFragment fragment;

    ErrorClickListener(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // not activated - we're probably out of sync with flow
        if (!fragment.isActivated()) {
            TLALogger.debug("FragmentLoginPassword::mOnErrorClick::onClick: not activated");
        }
        // already executing modal task
        else if (fragment.isBusy()) {
            TLALogger.debug("FragmentLoginPassword::mOnErrorClick::onClick: modal task is executing");
        }
        // check if we have something to report
        else {
            // The code was stored on the label by showError through
            // FragmentSignUpBase.setErrorCode; a cleared label holds SUCCEEDED.
            HelperLogin.Code errorCode = FragmentSignUpBase.getErrorCode(fragment.getErrorView());
            TLALogger.debug("FragmentLoginPassword::mOnErrorClick::onClick: code:" + errorCode);

            // Codes without a brief, such as the SUCCEEDED of a cleared label, only log, so
            // tapping an empty label does nothing.
            if (!HelperLogin.Code.hasBrief(errorCode)) {
                TLALogger.debug("FragmentLoginPassword::mOnErrorClick::onClick: no brief for code:" + errorCode);
            }
            else {
                fragment.scheduleSendingFeedback(
                    fragment.getString(errorCode.mBrief)
                );
            }
        }
    }
}
