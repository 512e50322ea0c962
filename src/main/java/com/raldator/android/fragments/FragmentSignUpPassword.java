/*
 * Runs the password sign-up screen. On activation it takes the API target from the app's debug
 * features and restores the last typed email; on deactivation it stores the email unless the
 * connector reports a logged-in session. onSignUp builds a SignUpPwdRequest from the collected
 * form info and runs it as a HelperLogin.LoginTask on a shared static executor. The task reports
 * back through FragmentSignUpPasswordCallback into onLoginResult. The loginTask field is the only
 * progress state: non-null means a request is running, and it is cleared on a result or on
 * cancellation.
 */
package com.raldator.android.fragments;

import android.os.Bundle;
import android.widget.EditText;

import com.raldator.android.R;
import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.AppPreferences;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.SignUpPwdRequest;
import com.raldator.common.protocol.TLApiTarget;

import java.util.concurrent.Executor;

public class FragmentSignUpPassword extends FragmentSignUpBase {
	private static final Executor executor = ExecutorFactory.create(FragmentSignUpPassword.class.getName(), 1, 1);
	
	/**
	 * Used until onActivate replaces it with the debug-features target; each request takes the
	 * value current at onSignUp.
	 */
	private TLApiTarget apiTarget = TLApiTarget.SANDBOX;
	private HelperLogin.LoginTask loginTask;
	
	public FragmentSignUpPassword(){
		super(TLAAccountType.NATIVE, 5, R.string.signup_progress_signup, "email");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar.setTitleRes(R.string.screen_signup_title);
	}

	@Override
	public void onActivate(Class from, Object data) {
		super.onActivate(from, data);

		apiTarget = getApp().getDebugFeatures().api;

		syncSendStats();

		// A null source screen skips restoring the email and leaves the field as it is.
		if (from != null) {
			AppPreferences data2 = getApp().getPrefs();
			EditText view = getEmailView();

			view.setText(data2.getLastEmail());
			// Moves the caret to the end of the restored text.
			view.setSelection(view.length());
		}
	}

	@Override
	public void onDeactivate(Class to) {
		// The email is saved only when leaving for another screen while no session is logged in,
		// so the next activation can refill the field.
		if (to != null && !getApp().getConnector().isLoggedIn(false)) {
			String email = getEmailView().getText().toString().trim();
			getApp().getPrefs().setLastEmail(email);
		}
		
		super.onDeactivate(to);
	}

	void onLoginResult(HelperLogin.LoginResult result) {
		TLALogger.debug("FragmentSignUpPassword::onRequestCompleted: code[" + result.completion + "]");
		// Cleared before showProgressOrDismiss so isInProgress reports false and the progress
		// indicator can be dismissed.
		loginTask = null;
		showProgressOrDismiss();
		HelperLogin.LoginError error = createLoginHelper(result);
		if (error.isSucceeded()) {
			TLALogger.debug("FragmentSignUpPassword::onRequestCompleted: succeeded");
		} else {
			TLALogger.debug("FragmentSignUpPassword::onRequestCompleted: failed: " + error);
			showError(error.code, error.message, getViewForResult(error), "onRequestCompleted");
		}
	}

	@Override
	protected void onSignUp() {
		TLALogger.debug("FragmentSignUpPassword::tryLogin: target:" + apiTarget + " mcc=" + getResources().getConfiguration().mcc);
		
		SignUpInfo info = collectSignupInfo();
		// A null info means the form gave nothing valid; no task starts, and the progress call
		// below then sees no running task.
		if (info == null) {
			TLALogger.debug("FragmentSignUpPassword::tryLogin: no valid info");
		} else {
			TLALogger.debug("FragmentSignUpPassword::tryLogin: will start task");
			
			SignUpPwdRequest request = new SignUpPwdRequest(getApp().getConnector().api, apiTarget);
			request.setExtraFlags(ApiCallCounter.tokenCounts);
			request.setEmail(info.email);
			request.setPassword(info.password);
			request.setName(info.username);
			request.setInviteCode(info.inviteCode);
			request.setRole(info.userRole);
			
			// The callback wrapper routes the task's result back to onLoginResult on this
			// fragment.
			loginTask = new HelperLogin.LoginTask(new FragmentSignUpPasswordCallback(this), getApp(), apiTarget, true, request, info.sendStats, true);
			loginTask.execute(executor, new Void[0]);
		}
		
		// Runs in both branches: when a task was started, isInProgress is true and progress is
		// shown.
		showProgressOrDismiss();
	}

	@Override
	protected boolean isInProgress() {
		return loginTask != null;
	}
	
	// Cancels a running sign-up task; returns whether one was running.
	@Override
	protected boolean hasPendingWork() {
		boolean result = false;
		
		// The task is detached and cancelled, then dropped so isInProgress turns false.
		if (loginTask != null){
			loginTask.detach();
			loginTask.cancel();
			loginTask = null;
			
			result = true;
		}
		
		return result;
	}

	@Override
	protected void onStopSignUp(){
		// Stopping the sign-up cancels any running task; whether one was running does not matter
		// here.
		hasPendingWork();
	}
}
