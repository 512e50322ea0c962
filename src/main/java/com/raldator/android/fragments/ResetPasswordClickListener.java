/*
 * Opens the reset-password dialog through tryResetPassword when the reset button is clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class ResetPasswordClickListener implements View.OnClickListener {
    final LoginPasswordFragment fragment;

    ResetPasswordClickListener(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.tryResetPassword();
    }
}
