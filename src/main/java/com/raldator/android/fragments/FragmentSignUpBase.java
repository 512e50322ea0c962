/*
 * Builds a sign-up form (username, email, an optional password pair, an invite-code choice, a
 * user-role choice and a send-stats toggle) and turns it into a checked SignUpInfo for subclasses
 * to submit. The current step lives in the mode field, which click listeners move from
 * ASK_INVITE_CODE to TYPE_INVITE_CODE or ASK_USER_ROLE; each move reruns updateModeViews, which
 * also refreshes the password, stats and keyboard-action views. Subclasses supply isInProgress,
 * hasPendingWork, onStopSignUp and onSignUp, and keyboard actions reach onSignUp.
 * collectSignupInfo returns null after placing an error next to the field at fault. Tapping that
 * error can start a feedback-mail task held in feedbackTask, and both kinds of work drive one
 * shared progress message, while mode, role and stats choices survive recreation through the
 * saved-instance bundle.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.raldator.android.LoginExemptFragment;
import com.raldator.android.MainActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.login.HelperFeedbackEmail;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.TLUserRole;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;

public abstract class FragmentSignUpBase extends BaseFragment implements LoginExemptFragment {

    /**
     * The class name plus '#' is put in front of every bundle key, so these keys cannot clash with
     * keys that other classes write into the same saved-state bundle.
     */
    private static final String KEY_PREFIX = FragmentSignUpBase.class
	    .getName() + '#';

    private static final String KEY_SEND_STATS = KEY_PREFIX + "sendstats",
	    KEY_SEND_STATS_USER = KEY_PREFIX + "sendstats_user",
	    KEY_SET_PASSWORD = KEY_PREFIX + "setpassword",
	    KEY_MODE = KEY_PREFIX + "mode",
	    KEY_USER_ROLE = KEY_PREFIX + "user_role";

    /**
     * The steps of the form. ASK_INVITE_CODE is the starting step, and while it is current the
     * stats row, the password views and the login button stay hidden.
     */
    protected enum Mode {
	ASK_INVITE_CODE, TYPE_INVITE_CODE, ASK_USER_ROLE;
    }

    /**
     * A snapshot filled only by collectSignupInfo. The fields password, inviteCode and userRole
     * are null whenever their matching hasPassword, hasInviteCode or askUserRole flag is false.
     */
    protected static class SignUpInfo {
	public String username;
	public String email;
	public boolean hasPassword;
	public String password;
	public Mode mode;
	public boolean hasInviteCode;
	public String inviteCode;
	public boolean askUserRole;
	public TLUserRole userRole;
	public boolean sendStats;
    }

    /**
     * Handed to MainActivity.tryLogin by createLoginHelper.
     */
    private final TLAAccountType accountType;

    // bit 1: password fields, bit 2: username field, bit 4: editable email
    protected final int flags;
    /**
     * Shown by showProgressOrDismiss as the progress message while isInProgress returns true.
     */
    private final int errorRes;

    /**
     * Added to every log line so that the output of different subclasses can be told apart.
     */
    final String tag;

    public FragmentSignUpBase(TLAAccountType accountType, int flags,
	    @StringRes int errorRes, String tag) {
	super(false);
	this.accountType = accountType;
	this.flags = flags;
	this.errorRes = errorRes;
	this.tag = tag;

	setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    /**
     * sendStats is the checkbox value. sendStatsUser turns true once the user taps the checkbox,
     * and from then on syncSendStats leaves the value alone. setPassword decides whether the two
     * password fields are shown instead of the set-password link frame.
     */
    boolean sendStats, sendStatsUser, setPassword;
    /**
     * Null only until onCreate finishes, which falls back to ASK_INVITE_CODE.
     */
    Mode mode;
    /**
     * Stays null until a role row is tapped; collectSignupInfo refuses ASK_USER_ROLE while it is
     * null.
     */
    TLUserRole userRole;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	if (savedInstanceState != null) {
	    sendStats = savedInstanceState.getBoolean(KEY_SEND_STATS);
	    sendStatsUser = savedInstanceState.getBoolean(KEY_SEND_STATS_USER);
	    setPassword = savedInstanceState.getBoolean(KEY_SET_PASSWORD);

	    // The mode is stored as its ordinal. A bundle without the key yields 0, which maps to
	    // ASK_INVITE_CODE.
	    mode = Mode.values()[savedInstanceState.getInt(KEY_MODE)];

	    // stored as ordinal + 1, 0 means no role
	    int roleIndex = savedInstanceState.getInt(KEY_USER_ROLE);
	    // For example, a stored 2 becomes TLUserRole.values()[1], while a stored 0 leaves userRole
	    // null.
	    if (roleIndex > 0)
		userRole = TLUserRole.values()[roleIndex - 1];
	}

	// A first creation has no bundle, so the form starts by asking about the invite code.
	if (mode == null)
	    mode = Mode.ASK_INVITE_CODE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    /**
     * Reports the subclass's own sign-up work. It feeds isTaskBusy and the progress text, and it
     * stops syncSendStats.
     */
    protected abstract boolean isInProgress();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// Only the outer layout is inflated here; the form content is added to the titled content in
	// setupViews, which runs from onViewCreated.
	return registerView(inflater.inflate(
		R.layout.fragment_signup_password, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	// Tapping the background of the content closes the soft keyboard.
	ViewUtils.setClickListenerCompat(getTitledContent(),
		new HideKeyboardClickListener(this));

	setupViews();
    }

    /**
     * Called when mode leaves ASK_INVITE_CODE. It sets the stats default from the activity's
     * isOutsideEuByMcc, but only if no sign-up is running and the user has not toggled the box
     * yet. The activity must be a TLActivityBase for the cast to work.
     */
    protected void syncSendStats() {
	if (!isInProgress() && !sendStatsUser) {

	    sendStats = ((TLActivityBase) getAppActivity())
		    .isOutsideEuByMcc();
	    updateSendStatsView();
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	outState.putBoolean(KEY_SEND_STATS, sendStats);
	outState.putBoolean(KEY_SEND_STATS_USER, sendStatsUser);
	outState.putBoolean(KEY_SET_PASSWORD, setPassword);

	// Written as an ordinal, the reverse of the read in onCreate; a null mode is written as 0, the
	// same as ASK_INVITE_CODE.
	outState.putInt(KEY_MODE, mode != null ? mode.ordinal() : 0);
	// The role is saved as its ordinal plus one, so that 0 can stand for no role.
	outState.putInt(KEY_USER_ROLE,
		userRole != null ? userRole.ordinal() + 1 : 0);
    }

    @Override
    public void onDestroyView() {
	// Detaches the editor listeners before the views go away. Clearing a listener that was never
	// set, such as the email one when flag 4 is off, does nothing.
	getEmailView().setOnEditorActionListener(null);
	getPasswordView().setOnEditorActionListener(null);

	getInviteCodeView().setOnEditorActionListener(null);

	super.onDestroyView();
    }

    protected abstract boolean hasPendingWork();

    /**
     * While hasPendingWork is true, back is consumed and only refreshes the progress display;
     * otherwise the base class decides.
     */
    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
	boolean handled = false;
	if (hasPendingWork()) {
	    showProgressOrDismiss();
	    handled = true;
	}

	if (!handled)
	    handled = super.handleGoBack(source);

	return handled;
    }

    protected abstract void onStopSignUp();

    @Override
    protected void stopAllTasks() {
	cancelFeedbackTask();
	onStopSignUp();

	super.stopAllTasks();
    }

    final protected EditText getUsernameView() {
	return (EditText) findChildView(R.id.username);
    }

    final protected EditText getEmailView() {
	return (EditText) findChildView(R.id.email);
    }

    final TextView getErrorView() {
	return (TextView) findChildView(R.id.error);
    }

    private Button getLoginButton() {
	return (Button) findChildView(R.id.btn_login);
    }

    private View getSendStatsView() {
	return findChildView(R.id.sendstats);
    }

    private TextView getSendStatsCheck() {
	return (TextView) findChildView(R.id.sendstats_check);
    }

    private View getSetPasswordFrame() {
	return findChildView(R.id.setpassword_frame);
    }

    final EditText getPasswordView() {
	return (EditText) findChildView(R.id.password);
    }

    final EditText getPasswordConfirmationView() {
	return (EditText) findChildView(R.id.password_confirmation);
    }

    private View getSetInviteCodeFrame() {
	return findChildView(R.id.setinvitecode_frame);
    }

    private TextView getSetInviteCodeView() {
	return (TextView) findChildView(R.id.setinvitecode);
    }

    final EditText getInviteCodeView() {
	return (EditText) findChildView(R.id.invitecode);
    }

    private View getSkipInviteCodeFrame() {
	return findChildView(R.id.skipinvitecode_frame);
    }

    private TextView getSkipInviteCodeView() {
	return (TextView) findChildView(R.id.skipinvitecode);
    }

    private View getChooseRoleFrame() {
	return findChildView(R.id.chooserole_frame);
    }

    private View getRoleStudentView() {
	return findChildView(R.id.role_student);
    }

    private TextView getRoleStudentCheck() {
	return (TextView) findChildView(R.id.role_student_check);
    }

    private View getRoleTeacherView() {
	return findChildView(R.id.role_teacher);
    }

    private TextView getRoleTeacherCheck() {
	return (TextView) findChildView(R.id.role_teacher_check);
    }

    private View getRoleGenericView() {
	return findChildView(R.id.role_generic);
    }

    private TextView getRoleGenericCheck() {
	return (TextView) findChildView(R.id.role_generic_check);
    }

    /**
     * The stats row is shown only after the invite-code question has been answered; its check text
     * mirrors sendStats.
     */
    final void updateSendStatsView() {
	getSendStatsView().setVisibility(
		mode != null && mode != Mode.ASK_INVITE_CODE ? View.VISIBLE
			: View.GONE);
	getSendStatsCheck().setText(
		sendStats ? R.string.ftu_check_checked
			: R.string.ftu_check_unchecked);
    }

    /**
     * With flag 1 set and mode past ASK_INVITE_CODE, it shows either the set-password link frame
     * or the two password fields, never both. It ends by refreshing the keyboard actions, because
     * those depend on which of the two is shown.
     */
    final void updatePasswordViews() {
	final boolean showPasswords = (flags & 1) != 0
		&& mode != null && mode != Mode.ASK_INVITE_CODE;

	getSetPasswordFrame().setVisibility(
		showPasswords && !setPassword ? View.VISIBLE : View.GONE);

	getPasswordView().setVisibility(
		showPasswords && setPassword ? View.VISIBLE : View.GONE);
	getPasswordConfirmationView().setVisibility(
		showPasswords && setPassword ? View.VISIBLE : View.GONE);

	updateInputHints();
    }

    /**
     * Maps the current mode to the visibility of each form group. mode must be non-null, since a
     * switch on null throws, and onCreate makes sure of that.
     */
    final void updateModeViews() {
	final boolean showSetInviteCode, showInviteCode, showSkipInviteCode, showChooseRole, showLogin;
	switch (mode) {
	case ASK_INVITE_CODE:
	    showChooseRole = showLogin = false;

	    showSetInviteCode = showSkipInviteCode = true;
	    showInviteCode = false;
	    break;
	case ASK_USER_ROLE:
	    showSetInviteCode = showSkipInviteCode = showInviteCode = false;

	    showChooseRole = true;
	    showLogin = true;
	    break;
	// This branch is TYPE_INVITE_CODE: the code field and the login button are shown, and the
	// choice links are hidden.
	default:
	    showSetInviteCode = showSkipInviteCode = showChooseRole = false;
	    showInviteCode = showLogin = true;
	    break;
	}

	getSetInviteCodeFrame().setVisibility(
		showSetInviteCode ? View.VISIBLE : View.GONE);
	getInviteCodeView().setVisibility(
		showInviteCode ? View.VISIBLE : View.GONE);
	getSkipInviteCodeFrame().setVisibility(
		showSkipInviteCode ? View.VISIBLE : View.GONE);

	getChooseRoleFrame()
		.setVisibility(showChooseRole ? View.VISIBLE : View.GONE);
	getRoleStudentView().setVisibility(
		showChooseRole ? View.VISIBLE : View.GONE);
	getRoleTeacherView().setVisibility(
		showChooseRole ? View.VISIBLE : View.GONE);
	getRoleGenericView().setVisibility(
		showChooseRole ? View.VISIBLE : View.GONE);

	getLoginButton().setVisibility(showLogin ? View.VISIBLE : View.GONE);

	// The password and stats rows depend on mode too, so they are refreshed on every mode change.
	updatePasswordViews();
	updateSendStatsView();
	updateInputHints();
    }

    /**
     * At most one role shows as checked, and none is checked while userRole is null.
     */
    final void updateRoleChecks() {
	getRoleStudentCheck().setText(
		userRole == TLUserRole.STUDENT ? R.string.ftu_check_checked
			: R.string.ftu_check_unchecked);
	getRoleTeacherCheck().setText(
		userRole == TLUserRole.TEACHER ? R.string.ftu_check_checked
			: R.string.ftu_check_unchecked);
	getRoleGenericCheck().setText(
		userRole == TLUserRole.GENERIC ? R.string.ftu_check_checked
			: R.string.ftu_check_unchecked);
    }

    /**
     * Chooses the keyboard action of the email and invite-code fields. For example, with flags 1,
     * TYPE_INVITE_CODE and setPassword true, both fields get Next. With flags 0 and
     * TYPE_INVITE_CODE, email gets Next and the code gets Go. With ASK_USER_ROLE and no passwords,
     * email gets Go.
     */
    private void updateInputHints() {
	final boolean askingInviteCode = mode == Mode.TYPE_INVITE_CODE;
	final boolean settingPassword = (flags & 1) != 0
		&& mode != null && mode != Mode.ASK_INVITE_CODE
		&& setPassword;

	if (settingPassword)
	    // when editing email, allow next
	    ViewUtils.setImeAction(getEmailView(), EditorInfo.IME_ACTION_NEXT);
	else
	    // when editing email, allow sign up
	    ViewUtils.setImeAction(getEmailView(),
		    askingInviteCode ? EditorInfo.IME_ACTION_NEXT
			    : EditorInfo.IME_ACTION_GO);

	// when editing invite code, allow next or sign up
	ViewUtils.setImeAction(getInviteCodeView(),
		settingPassword ? EditorInfo.IME_ACTION_NEXT
			: EditorInfo.IME_ACTION_GO);
    }

    /**
     * True while a subclass sign-up or a feedback task is running. Both collectSignupInfo and
     * sendFeedback refuse to start anything in that case.
     */
    protected final boolean isTaskBusy() {
	return isInProgress() || feedbackTask != null;
    }

    /**
     * With sign-up or feedback running it sets that progress message, otherwise it hides the
     * progress.
     */
    protected final void showProgressOrDismiss() {
	final int resId;
	boolean hasProgress = true;
	boolean preparingData = false;

	// Sign-up progress takes priority over feedback preparation when both are running.
	if (isInProgress()) {
	    resId = this.errorRes;
	} else if (feedbackTask != null) {
	    resId = R.string.progress_preparing_data;
	    preparingData = true;
	} else {
	    resId = 0;
	    hasProgress = false;
	}

	if (hasProgress)
	    setProgressMessage(getString(resId), preparingData);
	else
	    hideProgress();
    }

    /**
     * Returns whether the email is valid, plus a string resource id that is 0 on success. As
     * written, only an empty or null email is rejected, with error_signup_email_empty.
     */
    public static Pair<Boolean, Integer> validateEmail(String email, String tag) {
	boolean valid = false;
	int errorResId = 0;
	if (CommonUtils.isEmpty(email)) {
	    TLALogger.debug("FragmentSignUpBase::isValidEmail: [" + tag
		    + "] empty string");
	    errorResId = R.string.error_signup_email_empty;
	} else {
	    valid = true;
	}

	if (!valid && errorResId <= 0)
	    errorResId = R.string.error_signup_email_invalid;

	return Pair.create(valid, errorResId);
    }

    /**
     * Returns whether the code is valid, plus a message already resolved from res, which is null
     * on success. The checks run in this order: empty, then shorter than
     * signup_invitecode_len_min, then, unless extended support is on, anything other than ASCII
     * letters and digits. For example, with a minimum of 6, "abc12" gets the too-short message,
     * and "abc-123" gets the invalid-characters message when extended support is off.
     */
    public static Pair<Boolean, String> validateInviteCode(String inviteCode,
	    String tag, Resources res, boolean hasExtendedInviteCodeSupport) {
	boolean valid = false;
	int errorResId = 0;
	String error = null;
	if (CommonUtils.isEmpty(inviteCode)) {
	    TLALogger.debug("FragmentSignUpBase::isValidInviteCode: [" + tag
		    + "] no invite code");
	    errorResId = R.string.error_signup_invitecode_empty;
	} else {
	    int minLength = res
		    .getInteger(R.integer.signup_invitecode_len_min);
	    int length = inviteCode.length();
	    if (length < minLength) {
		TLALogger.debug("FragmentSignUpBase::isValidInviteCode: [" + tag
			+ "] too short invite code(len=" + length + ", min="
			+ minLength + ")");

		// minLength serves both as the plural quantity and as the format argument, so the message
		// shows the required length.
		error = res.getQuantityString(
			R.plurals.error_signup_invitecode_too_short_n,
			minLength, minLength);
	    } else if (!hasExtendedInviteCodeSupport
		    && !inviteCode.matches("[A-Za-z0-9]+")) {
		TLALogger.debug("FragmentSignUpBase::isValidInviteCode: [" + tag
			+ "] do not match[[A-Za-z0-9]+]");
		errorResId = R.string.error_signup_invitecode_invalid_chars;
	    } else {
		valid = true;
	    }
	}

	// A message built from plurals takes priority; only a plain resource id is resolved here.
	if (error == null && errorResId > 0)
	    error = res.getString(errorResId);

	return Pair.create(valid, error);
    }

    @TargetApi(11)
    final protected SignUpInfo collectSignupInfo() {
	SignUpInfo signupInfo = null;

	int errorResId = 0;
	String error = null;
	View errorViewToFocus = null;

	do {
	    // The first four exits set no error, so showError just clears the error text while
	    // returning null.
	    if (!isActivated()) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] not activated");
		break;
	    }

	    if (isTaskBusy()) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] modal task is executing");
		break;
	    }

	    if (isInProgress()) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] in progress");
		break;
	    }

	    if (getView() == null) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] no view");
		break;
	    }

	    // All text fields are trimmed, so text that is only spaces counts as empty.
	    signupInfo = new SignUpInfo();
	    signupInfo.username = getUsernameView().getText().toString().trim();
	    signupInfo.email = getEmailView().getText().toString().trim();

	    String passwordConfirmation;
	    // Password fields count only when flag 1 is set and the user opened them through the
	    // set-password frame.
	    signupInfo.hasPassword = (flags & 1) != 0
		    && setPassword;
	    signupInfo.password = signupInfo.hasPassword ? getPasswordView()
		    .getText().toString().trim() : null;
	    passwordConfirmation = signupInfo.hasPassword ? getPasswordConfirmationView()
		    .getText().toString().trim() : null;

	    signupInfo.mode = mode;
	    signupInfo.hasInviteCode = signupInfo.mode == Mode.TYPE_INVITE_CODE;
	    signupInfo.inviteCode = signupInfo.hasInviteCode ? getInviteCodeView()
		    .getText().toString().trim() : null;
	    signupInfo.askUserRole = signupInfo.mode == Mode.ASK_USER_ROLE;
	    signupInfo.userRole = signupInfo.askUserRole ? userRole : null;

	    signupInfo.sendStats = sendStats;

	    // With flag 2, a username is required. Without it, an empty name is replaced by
	    // signup_username_default.
	    if ((flags & 2) != 0) {
		if (TextUtils.isEmpty(signupInfo.username)) {
		    TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: ["
			    + tag + "] no username");
		    errorViewToFocus = getUsernameView();
		    errorResId = R.string.error_signup_username_empty;
		    signupInfo = null;
		    break;
		}
	    } else if (TextUtils.isEmpty(signupInfo.username)) {
		signupInfo.username = getString(R.string.signup_username_default);
	    }

	    final Pair<Boolean, Integer> emailValidation = validateEmail(
		    signupInfo.email, tag);
	    if (!emailValidation.first) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] invalid email");
		errorViewToFocus = getEmailView();
		errorResId = emailValidation.second;
		signupInfo = null;
		break;
	    }

	    // The invite-code question must be answered first; focus goes to the skip link.
	    if (signupInfo.mode == Mode.ASK_INVITE_CODE
		    || signupInfo.mode == null) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] no answer about invite code");
		errorViewToFocus = getSkipInviteCodeFrame();
		errorResId = R.string.error_signup_mode_askinvitecode;
		signupInfo = null;
		break;
	    }

	    if (signupInfo.hasInviteCode) {
		// Because the preference is negated, the character check runs only when
		// isSignupValidateInviteCode returns true.
		final Pair<Boolean, String> inviteValidation = validateInviteCode(
			signupInfo.inviteCode, tag, this.getResources(), !this
				.getApp().getPrefs().isSignupValidateInviteCode());
		if (!inviteValidation.first) {
		    TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: ["
			    + tag + "] invalid invite code");
		    errorViewToFocus = getInviteCodeView();
		    // validateInviteCode already returns text, so error is set here rather than
		    // errorResId.
		    error = inviteValidation.second;
		    signupInfo = null;
		    break;
		}
	    }

	    if (signupInfo.askUserRole && signupInfo.userRole == null) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] no user role");
		errorResId = R.string.error_signup_role_none;
		// No role is chosen yet, so focus goes to the generic role row.
		errorViewToFocus = getRoleGenericView();
		signupInfo = null;
		break;
	    }

	    if (signupInfo.hasPassword) {
		final boolean hasPassword = !TextUtils
			.isEmpty(signupInfo.password);
		final boolean hasPasswordConfirmation = !TextUtils
			.isEmpty(passwordConfirmation);

		// If both password fields are left empty, the info is still accepted, with password "" and
		// hasPassword true; the length and match checks run only once either field has text.
		if (hasPassword || hasPasswordConfirmation) {

		    if (!hasPassword) {
			TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: ["
				+ tag + "] no password");
			errorViewToFocus = getPasswordView();
			errorResId = R.string.error_signup_password_empty;
			signupInfo = null;
			break;
		    }

		    // For example, with a minimum of 8, "secret1" (length 7) fails with the plural message
		    // for 8.
		    int minLength = getResources().getInteger(
			    R.integer.signup_password_len_min);
		    final int length = signupInfo.password.length();
		    if (length < minLength) {
			TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: ["
				+ tag + "] too short password(len=" + length
				+ ", min=" + minLength + ")");

			error = getResources()
				.getQuantityString(
					R.plurals.error_signup_password_too_short_n,
					minLength, minLength);

			errorViewToFocus = getPasswordView();
			signupInfo = null;
			break;
		    }

		    if (!hasPasswordConfirmation) {
			TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: ["
				+ tag + "] no password confirmation");
			errorViewToFocus = getPasswordConfirmationView();
			errorResId = R.string.error_signup_password_confirmation_empty;
			signupInfo = null;
			break;
		    }

		    if (!TextUtils.equals(signupInfo.password,
			    passwordConfirmation)) {
			TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: ["
				+ tag + "] passwords do not match");
			errorViewToFocus = getPasswordConfirmationView();
			errorResId = R.string.error_signup_password_confirmation_invalid;
			signupInfo = null;
			break;
		    }
		}
	    }

	    // refuse sign-up from monkey and test harness runs
	    if (ActivityManager.isUserAMonkey()) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] monkey tries to sign up");
		Toast.makeText(getAppContext(),
			"Monkeys are not allowed to sign up, so sorry!",
			Toast.LENGTH_LONG).show();
		signupInfo = null;
		break;
	    }

	    // isRunningInTestHarness exists only from API 11, which explains the version check and the
	    // TargetApi annotation. This exit shows no message, so the error text is cleared.
	    if (Build.VERSION.SDK_INT >= 11
		    && ActivityManager.isRunningInTestHarness()) {
		TLALogger.debug("FragmentSignUpBase::getValidSignupInfo: [" + tag
			+ "] test tries to sign up");

		signupInfo = null;
		break;
	    }
	} while (false);

	// A prepared message string wins; otherwise the resource id is resolved, and 0 yields null,
	// which clears the error.
	if (CommonUtils.isEmpty(error))
	    error = errorResId > 0 ? getString(errorResId) : null;

	showError(null, error, errorViewToFocus, "tryLogin");

	return signupInfo;
    }

    /**
     * Hands the login result to the activity, which must be a MainActivity.
     */
    final protected HelperLogin.LoginError createLoginHelper(HelperLogin.LoginResult result) {
	return ((MainActivity) getAppActivity()).tryLogin(accountType, result);
    }

    /**
     * Maps the field named in a login error to its view. EMAIL and LOGIN both point to the email
     * field; a null or unmapped type gives null.
     */
    final protected View getViewForInfo(HelperLogin.InfoType type) {
	View view = null;
	if (type != null) {
	    switch (type) {
	    case EMAIL:
	    case LOGIN:
		view = getEmailView();
		break;
	    case NAME:
		view = getUsernameView();
		break;
	    case PASSWORD:
		view = getPasswordView();
		break;
	    case INVITE_CODE:
		view = getInviteCodeView();
		break;
	    default:
		break;
	    }
	}

	return view;
    }

    final protected View getViewForResult(HelperLogin.LoginError result) {
	return result != null ? getViewForInfo(result.info) : null;
    }

    /**
     * Shows an error, or clears it when the text is empty. It moves the error text right below the
     * view to focus, stores the code on the error view, and focuses that view last, once the
     * layout order is final.
     */
    final protected void showError(HelperLogin.Code code, String error, View nextToFocus,
	    String src) {
	TLALogger.debug("FragmentSignUpBase::showError: [" + tag + "] - [" + src
		+ "]: code:" + code + " text[" + error + "]");

	// A hidden or disabled target cannot take focus, so it is dropped and the fallback below
	// applies.
	if (nextToFocus != null
		&& (nextToFocus.getVisibility() != View.VISIBLE || !nextToFocus
			.isEnabled())) {
	    nextToFocus = null;
	}

	final TextView errorView = getErrorView();
	// Clearing marks the code SUCCEEDED and leaves the error view where it is.
	if (CommonUtils.isEmpty(error)) {
	    code = HelperLogin.Code.SUCCEEDED;
	    errorView.setText(null);
	} else {
	    if (code == null)
		code = HelperLogin.Code.GENERIC;
	    errorView.setText(HelperFeedbackEmail
		    .underlineSupportEmail(error));

	    // move the error text right below the view to focus
	    final ViewGroup parent = (ViewGroup) errorView.getParent();
	    final int errorIndex = parent.indexOfChild(errorView);
	    final int nextToFocusIndex = parent.indexOfChild(nextToFocus);
	    final int errorNewIndex;

	    // If the target is not a sibling of the error view, the login button is used when it is
	    // visible and enabled, and the error goes just above it. If neither yields an index,
	    // errorNewIndex is -1, and addView with -1 appends the error at the end of the parent.
	    if (nextToFocusIndex < 0) {
		final View go = getLoginButton();
		if (go == null
			|| (go.getVisibility() == View.VISIBLE && go
				.isEnabled())) {
		    nextToFocus = go;
		} else {
		    nextToFocus = null;
		}

		errorNewIndex = parent.indexOfChild(nextToFocus);
	    } else {
		errorNewIndex = nextToFocusIndex + 1;
	    }

	    // Removing the error first shifts every later child down by one. For example, with the
	    // error at 2 and the target at 5, errorNewIndex is 6 and the error is re-added at 5, right
	    // after the target, which now sits at 4. With the target at 0, it goes to 1.
	    final int moveToIndex = errorNewIndex > errorIndex ? errorNewIndex - 1
		    : errorNewIndex;

	    if (moveToIndex != errorIndex) {
		parent.removeViewAt(errorIndex);
		parent.addView(errorView, moveToIndex);
	    }

	}

	// Runs on both paths, so a cleared error also has its stored code and click listener reset.
	setErrorCode(errorView, code, clickListener);

	if (nextToFocus != null && nextToFocus.getVisibility() == View.VISIBLE
		&& nextToFocus.isEnabled()) {
	    nextToFocus.requestFocus();
	}
    }

    /**
     * Reads the code stored by setErrorCode; it returns null when the view is null, no tag is set,
     * or the tag holds another type.
     */
    public static HelperLogin.Code getErrorCode(TextView errorView) {
	HelperLogin.Code code = null;
	if (errorView != null) {
	    final Object details = errorView
		    .getTag(R.id.error_details);
	    code = details instanceof HelperLogin.Code ? (HelperLogin.Code) details
		    : null;
	}
	return code;
    }

    /**
     * Stores the code as a view tag and makes the error text clickable only when
     * HelperLogin.Code.hasBrief is true for that code.
     */
    public static void setErrorCode(TextView errorView, HelperLogin.Code code,
	    View.OnClickListener clickListener) {
	if (errorView != null) {
	    errorView.setTag(R.id.error_details, code);

	    ViewUtils.setClickListenerCompat(errorView,
		    !HelperLogin.Code.hasBrief(code) ? null : clickListener);
	}
    }

    /**
     * Adds the form to the titled content and wires its listeners. It ends with a full refresh, so
     * state restored in onCreate shows at once.
     */
    private void setupViews() {
	registerView(View.inflate(getActivity(),
		R.layout.fragment_signup_password_content,
		(ViewGroup) getTitledContent()));

	final Resources resources = getResources();
	final DisplayMetrics metrics = resources.getDisplayMetrics();
	// Fields use the shorter screen side minus the horizontal padding on both sides, so their
	// width does not change with rotation. For example, on a 1080x1920 screen with a 48px pad, the
	// width is 1080 - 96 = 984.
	final int width = Math.min(metrics.widthPixels, metrics.heightPixels)
		- resources
			.getDimensionPixelOffset(R.dimen.ftu_edit_pad_horz) * 2;

	final EditText usernameView = getUsernameView();
	usernameView.getLayoutParams().width = width;
	usernameView
		.setVisibility((flags & 2) != 0 ? View.VISIBLE
			: View.GONE);

	final EditText emailView = getEmailView();
	emailView.getLayoutParams().width = width;
	// Flag 4 makes the email editable and lets it submit from the keyboard; otherwise the field is
	// disabled.
	if ((flags & 4) != 0)
	    emailView.setOnEditorActionListener(editorActionListener);
	else
	    emailView.setEnabled(false);

	final EditText passwordView = getPasswordView();
	passwordView.getLayoutParams().width = width;

	final EditText passwordConfirmationView = getPasswordConfirmationView();
	passwordConfirmationView.getLayoutParams().width = width;

	passwordConfirmationView
		.setOnEditorActionListener(editorActionListener);

	final EditText inviteView = getInviteCodeView();
	inviteView.getLayoutParams().width = width;

	inviteView.setOnEditorActionListener(editorActionListener);

	final Button loginBtn = getLoginButton();
	ViewUtils.setClickListenerCompat(loginBtn, new BackClickListener(this));

	final View sendStatsView = getSendStatsView();
	updateSendStatsView();

	ViewUtils.setClickListenerCompat(sendStatsView,
		new ToggleClickListener(this));

	final View setPasswordFrame = getSetPasswordFrame();
	setPasswordFrame.getLayoutParams().width = width;

	updatePasswordViews();
	ViewUtils.setClickListenerCompat(setPasswordFrame,
		new ClearClickListener(this));

	final View setInviteCodeFrame = getSetInviteCodeFrame();
	setInviteCodeFrame.getLayoutParams().width = width;
	// The set-invite-code link switches to TYPE_INVITE_CODE.
	ViewUtils.setClickListenerCompat(setInviteCodeFrame,
		new InviteCodeModeClickListener(this));

	getSetInviteCodeView().setText(
		ViewUtils.underlineHtml(getString(R.string.signup_link_setinvitecode)));

	final View skipInviteCodeFrame = getSkipInviteCodeFrame();
	skipInviteCodeFrame.getLayoutParams().width = width;

	// The skip link switches to ASK_USER_ROLE.
	ViewUtils.setClickListenerCompat(skipInviteCodeFrame,
		new UserRoleModeClickListener(this));

	getSkipInviteCodeView().setText(
		ViewUtils
			.underlineHtml(getString(R.string.signup_link_skipinvitecode)));

	getChooseRoleFrame().getLayoutParams().width = width;

	final View roleStudentView = getRoleStudentView();
	roleStudentView.getLayoutParams().width = width;

	ViewUtils.setClickListenerCompat(roleStudentView,
		new StudentRoleClickListener(this));

	final View roleTeacherView = getRoleTeacherView();
	roleTeacherView.getLayoutParams().width = width;

	ViewUtils.setClickListenerCompat(roleTeacherView,
		new TeacherRoleClickListener(this));

	final View roleGenericView = getRoleGenericView();
	roleGenericView.getLayoutParams().width = width;

	ViewUtils.setClickListenerCompat(roleGenericView,
		new GenericRoleClickListener(this));

	updateRoleChecks();
	updateModeViews();
    }

    /**
     * Attached to the error text through setErrorCode; tapping it starts the feedback mail.
     */
    private final View.OnClickListener clickListener = new ErrorClickListener2(
	    this);

    /**
     * One listener is shared by the email, password-confirmation and invite-code fields.
     */
    private final TextView.OnEditorActionListener editorActionListener = new SignUpEditorActionListener(
	    this);

    /**
     * Non-null while feedback data is being prepared. cancelFeedbackTask runs this Action and
     * clears the field, and FeedbackCallback checks for null to drop results that arrive after a
     * cancel.
     */
    Action feedbackTask;

    private void cancelFeedbackTask() {
	if (feedbackTask != null) {
	    feedbackTask.run();
	    feedbackTask = null;
	}
    }

    /**
     * Starts at most one feedback task, and only while nothing else is busy. If start returns
     * null, the data was not prepared in the background, so the mail is sent at once with whatever
     * getResult holds. The final showProgressOrDismiss runs on every branch.
     */
    private void sendFeedback(String brief) {
	TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback: [" + tag
		+ "] brief[" + brief + "]");

	if (!isActivated()) {
	    TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback: [" + tag
		    + "] not activated");
	} else if (isTaskBusy()) {
	    TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback: [" + tag
		    + "] modal task is executing");
	} else if (feedbackTask != null) {
	    TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback: [" + tag
		    + "] already sending feedback");
	} else {
	    final HelperFeedbackEmail.FeedbackDataTask feedbackData = new HelperFeedbackEmail.FeedbackDataTask(
		    new FragmentSignUpBase.FeedbackCallback(this), getApp());

	    feedbackTask = feedbackData.start(brief);

	    showProgressOrDismiss();

	    if (feedbackTask != null) {
		TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback: ["
			+ tag + "] started prepading data");
	    } else {
		TLALogger.debug("FragmentSignUpBase::scheduleSendingFeedback: ["
			+ tag + "] prepading data failed");

		HelperFeedbackEmail.send(getAppActivity(),
			feedbackData.getResult());
	    }
	}

	showProgressOrDismiss();
    }

    protected abstract void onSignUp();

    /**
     * True only while the weakly held fragment still exists and is attached to an activity.
     */
    private static boolean assertLowLifecycle(FragmentSignUpBase fragment) {
	return fragment != null && fragment.isAdded();
    }

    /**
     * Every nested listener holds the fragment weakly and checks its lifecycle first, so a listener
     * kept alive by a view does not hold the fragment or act on one that is gone.
     */
    private static class ToggleClickListener implements View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public ToggleClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// Marking the choice as the user's own stops syncSendStats from overwriting it later.
		fragment.sendStats = !fragment.sendStats;
		fragment.sendStatsUser = true;
		fragment.updateSendStatsView();
	    }
	}

    }

    private static class InviteCodeModeClickListener implements
	    View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public InviteCodeModeClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// The mode is changed and the views redrawn before focus is requested, because a field
		// that is still hidden cannot take focus.
		fragment.mode = Mode.TYPE_INVITE_CODE;
		fragment.updateModeViews();

		fragment.getInviteCodeView().requestFocus();

		fragment.syncSendStats();
	    }
	}

    }

    private static class UserRoleModeClickListener implements
	    View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public UserRoleModeClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// Switching steps is also when the default for send-stats is set.
		fragment.mode = Mode.ASK_USER_ROLE;
		fragment.updateModeViews();

		fragment.syncSendStats();
	    }
	}

    }

    private static class StudentRoleClickListener implements
	    View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public StudentRoleClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// Picking a role only redraws the checks; the mode stays as it is.
		fragment.userRole = TLUserRole.STUDENT;
		fragment.updateRoleChecks();
	    }
	}

    }

    private static class TeacherRoleClickListener implements
	    View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public TeacherRoleClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		fragment.userRole = TLUserRole.TEACHER;
		fragment.updateRoleChecks();
	    }
	}

    }

    private static class GenericRoleClickListener implements
	    View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public GenericRoleClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		fragment.userRole = TLUserRole.GENERIC;
		fragment.updateRoleChecks();
	    }
	}

    }

    private static class ErrorClickListener2 implements View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public ErrorClickListener2(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// v is the error TextView whose tag holds the code. For GENERIC the feedback brief is
		// null; otherwise the brief names the code's mBrief string, or the text "null" when no
		// code is stored.
		final HelperLogin.Code code = getErrorCode((TextView) v);
		String message = null;
		if (code != HelperLogin.Code.GENERIC) {
		    message = fragment.getResources().getString(
			    R.string.feedback_from_signup_errordetails,
			    code != null ? fragment.getResources().getString(
				    code.mBrief) : "null");
		}

		fragment.sendFeedback(message);
	    }
	}

    }

    private static class HideKeyboardClickListener implements
	    View.OnClickListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public HideKeyboardClickListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onClick(View v) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// Passes the invite-code field to ViewUtils.hideKeyboard, whichever field has focus.
		ViewUtils.hideKeyboard(fragment.getInviteCodeView());
	    }
	}

    }

    private static class FeedbackCallback implements HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public FeedbackCallback(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public void onCompleted(boolean succ, HelperFeedbackEmail.FeedbackLogs result) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    // A null feedbackTask means the task was cancelled, so a late result is ignored instead of
	    // sending mail.
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)
		    && fragment.feedbackTask != null) {
		fragment.feedbackTask = null;

		fragment.showProgressOrDismiss();

		HelperFeedbackEmail.send(fragment.getAppActivity(),
			result);
	    }
	}

    }

    private static class SignUpEditorActionListener implements
	    TextView.OnEditorActionListener {

	private final WeakReference<FragmentSignUpBase> fragmentRef;

	public SignUpEditorActionListener(FragmentSignUpBase fragment) {
	    this.fragmentRef = new WeakReference<FragmentSignUpBase>(fragment);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    final FragmentSignUpBase fragment = fragmentRef.get();
	    if (FragmentSignUpBase.assertLowLifecycle(fragment)) {
		// Next, Go and a hardware Enter press all submit; only ACTION_DOWN counts so one key press
		// does not submit twice. Next in the e-mail field moves on to the password fields when
		// they are shown.
		if (actionId == EditorInfo.IME_ACTION_NEXT && v == fragment.getEmailView()
			&& fragment.getPasswordView().getVisibility() == View.VISIBLE) {
		    // Returning false lets the default Next handling move focus to the password field.
		    return false;
		} else if (actionId == EditorInfo.IME_ACTION_GO
			|| actionId == EditorInfo.IME_ACTION_NEXT
			|| ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event
				.getAction() == KeyEvent.ACTION_DOWN))) {
		    // Submission is left to the subclass, which still has to pass collectSignupInfo.
		    fragment.onSignUp();
		    return true;
		} else {
		    return false;
		}
	    } else {
		return false;
	    }
	}

    }

}
