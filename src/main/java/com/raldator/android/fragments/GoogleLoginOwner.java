/*
 * Connects GoogleLogin to the first-run fragment. Activities and intent senders are launched
 * through the fragment, so their results come back to its onActivityResult, which passes them to
 * GoogleLogin. Token results go to the main activity's tryLogin as a Google account, and a sign-up
 * need opens the Google sign-up screen through the navigator. Errors are shown as a dialog only
 * while the fragment is activated.
 */
package com.raldator.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Pair;

import com.raldator.android.MainActivity;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.login.HelperLogin;
import com.raldator.android.login.LoginErrorDialog;
import com.raldator.android.social.google.GoogleLogin;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.root.Action;

class GoogleLoginOwner implements GoogleLogin.GoogleLoginHost {

    final FirstTimeUserFragment owner;

    GoogleLoginOwner(FirstTimeUserFragment owner) {
        this.owner = owner;
    }

    @Override
    public void refreshUi() {
        this.owner.refreshProgress();
    }

    @Override
    public void launchActivityForResult(Intent intent, int requestCode) {
        // Started from the fragment, so the result is delivered to the fragment rather than only
        // to the activity.
        this.owner.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
                                           int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        this.owner.startIntentSender(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public boolean isActivated() {
        return this.owner.isActivated();
    }

    @Override
    public Context getContext() {
        return this.owner.getAppContext();
    }

    @Override
    public Activity getActivity() {
        return this.owner.getActivity();
    }

    @Override
    public TLAApplication getTLApp() {
        return this.owner.getAppActivity().getTLAApplication();
    }

    @Override
    public HelperLogin.LoginError processTokenResult(HelperLogin.LoginResult params) {
        // The host activity must be a MainActivity; a returned error comes back to GoogleLogin.
        return ((MainActivity) this.owner.getAppActivity()).tryLogin(TLAAccountType.GOOGLE, params);
    }

    @Override
    public boolean startSignupScreen(TLApiTarget at, String googleId, String googleAccessToken) {
        // The target, Google id and access token are packed into the sign-up screen's params; the
        // navigator's result is returned as is.
        return this.owner.getAppActivity().getNavigator().go(FragmentSignUpWithGoogle.class, 0, FragmentSignUpWithGoogle.Params.create(at, googleId, googleAccessToken), null);
    }

    @Override
    public boolean usesFragments() {
        return true;
    }

    @Override
    public void showLoginError(String googleError, HelperLogin.LoginError result) {
        if (!this.owner.isActivated()) {
            TLALogger.debug("FragmentFtu::mGoogleLoginOwner::showErrorText: not activated");
        }
        else {
            // A null result passes a null code; createDialog returns the dialog with its action,
            // and a failure to create or to show it is only logged.
            Pair p = LoginErrorDialog.createDialog(googleError, result != null ? result.code : null, this.owner);
            if (p == null) {
                TLALogger.debug("FragmentFtu::mGoogleLoginOwner::showErrorText: createDialog failed");
            }
            else if (!this.owner.showDialog((Dialog) p.first, null, (Action) p.second)) {
                TLALogger.debug("FragmentFtu::mGoogleLoginOwner::showErrorText: showDialog failed");
            }
        }
    }
}
