/*
 * Forwards every HelperLogin login task result unchanged to GoogleLogin.onGettingTokenCompleted,
 * behaving just like GoogleLoginHelperResultForwarder.
 */
package com.raldator.android.social.google;

import com.raldator.android.login.HelperLogin;

class GoogleLoginHelperResultListenerAdapter implements HelperLogin.LoginTask.LoginResultListener {

    final GoogleLogin login;

    GoogleLoginHelperResultListenerAdapter(GoogleLogin login) {
        this.login = login;
    }

    @Override
    public void onResult(HelperLogin.LoginResult result) {
        login.onGettingTokenCompleted(result);
    }
}
