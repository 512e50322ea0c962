/*
 * Passes each result from a HelperLogin login task unchanged to
 * GoogleLogin.onGettingTokenCompleted, keeping no state besides the login reference.
 */
package com.raldator.android.social.google;

import com.raldator.android.login.HelperLogin;

class GoogleLoginHelperResultForwarder implements HelperLogin.LoginTask.LoginResultListener {

    final GoogleLogin login;

    GoogleLoginHelperResultForwarder(GoogleLogin login) {
        this.login = login;
    }

    @Override
    public void onResult(HelperLogin.LoginResult result) {
        login.onGettingTokenCompleted(result);
    }
}
