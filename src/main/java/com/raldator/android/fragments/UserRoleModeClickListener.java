/*
 * Click listener that switches sign-up to the ask-user-role mode, only when no sign-up is in
 * progress and that mode is not already active. It clears any chosen role, hides the keyboard and
 * refreshes the mode views.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;

class UserRoleModeClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    UserRoleModeClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        if (!signUpBase.isInProgress() && signUpBase.mode != FragmentSignUpBase.Mode.ASK_USER_ROLE) {
            signUpBase.mode = FragmentSignUpBase.Mode.ASK_USER_ROLE;
            // Mode is assigned first so that the reason string passed to showError names the new
            // mode.
            signUpBase.showError(null, null, null, "go " + signUpBase.mode);
            signUpBase.userRole = null;
            signUpBase.updateRoleChecks();
            ViewUtils.hideKeyboard(signUpBase.getView());
            signUpBase.updateModeViews();
        }

    }
}
