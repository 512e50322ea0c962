/*
 * Starts a login attempt through LoginPasswordFragment.tryLogin when the login button is clicked.
 */
package com.raldator.android.fragments;

import android.view.View;

class LoginClickListener2 implements View.OnClickListener {
    final LoginPasswordFragment fragment;

    LoginClickListener2(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.tryLogin();
    }
}
