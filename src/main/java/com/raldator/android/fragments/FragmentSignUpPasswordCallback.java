/*
 * Forwards a finished login task's result to FragmentSignUpPassword.onLoginResult, so the fragment
 * clears its task, updates progress and shows any error.
 */
package com.raldator.android.fragments;

import com.raldator.android.login.HelperLogin;

class FragmentSignUpPasswordCallback implements HelperLogin.LoginTask.LoginResultListener {
	final FragmentSignUpPassword owner;

	FragmentSignUpPasswordCallback(FragmentSignUpPassword owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(HelperLogin.LoginResult result) {
		owner.onLoginResult(result);
	}
}
