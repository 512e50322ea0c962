/*
 * Forwards the login task's result to LoginPasswordFragment.onLoginResult, which clears the
 * running task and applies or reports the outcome.
 */
package com.raldator.android.fragments;

import com.raldator.android.login.HelperLogin;

class LoginCallback implements HelperLogin.LoginTask.LoginResultListener {
    final LoginPasswordFragment fragment;

    LoginCallback(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(HelperLogin.LoginResult res) {
        fragment.onLoginResult(res);
    }
}
