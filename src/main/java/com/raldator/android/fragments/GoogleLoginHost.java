/*
 * Adapts FragmentSignUpWithGoogle to the GoogleLogin.GoogleLoginHost interface. The Google login
 * flow can then start activities and intent senders through the fragment, refresh its progress UI,
 * show errors and turn token results into login errors. Most methods forward to the owner fragment
 * or its activity and application. The sign-up screen request is always declined, and
 * usesFragments always reports true.
 */
package com.raldator.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.login.HelperLogin;
import com.raldator.android.social.google.GoogleLogin;
import com.raldator.common.protocol.TLApiTarget;

class GoogleLoginHost implements GoogleLogin.GoogleLoginHost {
	final FragmentSignUpWithGoogle owner;
	
	GoogleLoginHost(FragmentSignUpWithGoogle owner){
		this.owner = owner;
	}
	
	@Override
	public void refreshUi() {
		owner.showProgressOrDismiss();
	}
	
	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		owner.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException{
		owner.startIntentSender(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}
	
	@Override
	public boolean isActivated() {
		return owner.isActivated();
	}
	
	@Override
	public void showLoginError(String operation, HelperLogin.LoginError error) {
		// A null error gives a null code; the operation name is shown as the message.
		owner.showError(error != null ? error.code : null, operation, owner.getViewForResult(error), "google");
	}

	@Override
	public boolean startSignupScreen(TLApiTarget currentTarget, String user, String profile) {
		// Never opens a sign-up screen, whatever target, user or profile is passed.
		return false;
	}

	@Override
	public boolean usesFragments() {
		return true;
	}
	
	@Override
	public Context getContext(){
		return owner.getAppContext();
	}
	
	@Override
	public Activity getActivity(){
		return owner.getActivity();
	}
	
	@Override
	public TLAApplication getTLApp(){
		return owner.getAppActivity().getTLAApplication();
	}
	
	@Override
	public HelperLogin.LoginError processTokenResult(HelperLogin.LoginResult result) {
		// Reuses the fragment's own result conversion, so token results are judged the same way as
		// the fragment's other login results.
		return owner.createLoginHelper(result);
	}
}
