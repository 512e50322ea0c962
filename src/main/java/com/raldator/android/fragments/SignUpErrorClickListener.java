/*
 * Click handler for the sign-up error view. Taps are ignored while the fragment is not activated
 * or while a modal task is running. Otherwise it reads the error code shown on the view and, when
 * that code has a brief, asks the fragment for the matching view and shows it.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperLogin;

class SignUpErrorClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    SignUpErrorClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {

        if (!signUpBase.isActivated()) {
            TLALogger.debug("FragmentSignUpBase::mOnErrorClick::onClick:[" + signUpBase.tag + "] not activated");
            return;
        }

        if (signUpBase.isTaskBusy()) {
            TLALogger.debug("FragmentSignUpBase::mOnErrorClick::onClick: modal task is executing");
            return;
        }

        HelperLogin.Code code = FragmentSignUpBase.getErrorCode(signUpBase.getErrorView());
        TLALogger.debug("FragmentSignUpBase::mOnErrorClick::onClick: code:" + code);

        // This check guards the mBrief read below. A code without a brief ends the tap after it is
        // logged.
        if (!HelperLogin.Code.hasBrief(code)) {
            TLALogger.debug("FragmentSignUpBase::mOnErrorClick::onClick: no brief for code:" + code);
            return;
        }

        View viewToShow = signUpBase.getViewForResult(code.mBrief);
        signUpBase.showViewForError(viewToShow);
    }
}
