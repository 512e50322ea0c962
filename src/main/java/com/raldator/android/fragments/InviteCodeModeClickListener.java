/*
 * Click listener that switches sign-up into invite-code mode, only when no sign-up is in progress
 * and that mode is not already active.
 */
package com.raldator.android.fragments;

import android.view.View;

class InviteCodeModeClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    InviteCodeModeClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        if (!signUpBase.isInProgress() && signUpBase.mode != FragmentSignUpBase.Mode.TYPE_INVITE_CODE) {
            signUpBase.mode = FragmentSignUpBase.Mode.TYPE_INVITE_CODE;
            // Mode is assigned first so that the reason string passed to showError names the new
            // mode. The field is emptied and focused after that.
            signUpBase.showError(null, null, null, "go " + signUpBase.mode);
            signUpBase.getInviteCodeView().setText(null);
            signUpBase.updateModeViews();
            signUpBase.getInviteCodeView().requestFocus();
        }
    }
}
