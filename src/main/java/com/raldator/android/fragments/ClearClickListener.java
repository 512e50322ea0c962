/*
 * Click listener that switches to password entry, but only when no sign-up is in progress and
 * password entry is not already on. It then empties both password fields, refreshes them and
 * focuses the first one.
 */
package com.raldator.android.fragments;

import android.view.View;

class ClearClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    ClearClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        if (!signUpBase.isInProgress() && !signUpBase.setPassword) {
            signUpBase.setPassword = true;
            signUpBase.getPasswordView().setText(null);
            signUpBase.getPasswordConfirmationView().setText(null);
            signUpBase.updatePasswordViews();
            signUpBase.getPasswordView().requestFocus();
        }
    }
}
