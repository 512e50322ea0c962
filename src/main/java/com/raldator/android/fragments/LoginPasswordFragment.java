/*
 * Drives the email-and-password login screen. Clicks, the Go key and dialog buttons reach it
 * through small listener classes that call its package-visible methods. tryLogin validates input
 * and starts a HelperLogin.LoginTask; onLoginResult hands the result to MainActivity and turns a
 * failure into a message next to the relevant field. Two tasks share the screen's modal state, the
 * login task and a feedback-data preparation started from the error label, and isBusy refuses new
 * work while either is set. updateProgress is called after either field changes so the progress
 * display matches.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.LoginExemptFragment;
import com.raldator.android.MainActivity;
import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.login.HelperFeedbackEmail;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.PasswordTokenRequest;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;

import java.util.concurrent.Executor;

/**
 * Views are looked up through findChildView on each access, so the field getters only work once
 * onCreateView has registered the layout.
 */
public class LoginPasswordFragment extends BaseFragment implements LoginExemptFragment {
    /***************************************************************************************************************************
     * members
     ***************************************************************************************************************************/
    private static final Executor taskExecutor = ExecutorFactory.create(LoginPasswordFragment.class.getName(), 1, 1);

    /**
     * Attached to the password field in setupViews and detached again in onDestroyView.
     */
    private final TextView.OnEditorActionListener editorActionListener = new PasswordEditorActionListener(this);
    /**
     * Passed with every error code to FragmentSignUpBase.setErrorCode, so taps on the error label
     * can start a feedback email.
     */
    private final View.OnClickListener clickListener = new ErrorClickListener(this);

    /**
     * API target for login and reset requests. It is SANDBOX until onActivate replaces it with the
     * debug features' api value, and ResetPasswordDialogClickListener reads it directly.
     */
    TLApiTarget target = TLApiTarget.SANDBOX;

    /**
     * Non-null from the moment tryLogin starts a task until onLoginResult or cancelLogin clears
     * it; isBusy and handleGoBack depend on this.
     */
    private HelperLogin.LoginTask loginTask;
    /**
     * Handle returned by FeedbackDataTask.start, non-null while feedback data is being prepared.
     * FeedbackCompletionListener clears it, and so does cancelFeedback after running it.
     */
    Action feedbackTask;

    /***************************************************************************************************************************
     * methods
     ***************************************************************************************************************************/
    public LoginPasswordFragment() {
        super(false);

        this.setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    /***************************************************************************************************************************
     * life cycle
     ***************************************************************************************************************************/
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.actionBar.setTitleRes(R.string.screen_password_login_title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returned without attaching to the container, since the fragment system attaches the view
        // itself.
        return this.registerView(inflater.inflate(R.layout.fragment_login_password, container, /* attachToRoot: */ false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clicks on the titled content background hide the keyboard.
        ViewUtils.setClickListenerCompat(
            getTitledContent(),
            new KeyboardDismissClickListener(this)
        );

        // Inflates the form into the titled content area and wires its fields and buttons.
        setupViews();
    }

    @Override
    public void onActivate(Class prev, Object data) {
        super.onActivate(prev, data);

        // Refreshed on every activation, so a changed debug api setting applies to the next login
        // or reset.
        this.target = getApp().getDebugFeatures().api;

        // The saved email is restored, with the cursor at its end, only when arriving from another
        // screen; a null prev leaves the field untouched.
        if (prev != null) {
            EditText edit = getEmailField();
            edit.setText(getApp().getPrefs().getLastEmail());
            edit.setSelection(edit.length());
        }
    }

    @Override
    public void onDeactivate(Class next) {
        // remember entered email
        if ((next != null) && !getApp().getConnector().isLoggedIn(false)) {
            // The trimmed email is saved only when leaving for another screen while not logged in;
            // onActivate restores it later.
            getApp().getPrefs().setLastEmail(getEmailField().getText().toString().trim());
        }

        super.onDeactivate(next);
    }

    @Override
    public void onDestroyView() {
        // The editor listener is removed before the view hierarchy is torn down.
        getPasswordField().setOnEditorActionListener(null);

        super.onDestroyView();
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
        boolean gobackHandled = false;

        // A back press during a login cancels it and keeps this screen. Otherwise the base class
        // handles navigation, so a running feedback preparation does not block back.
        if (null != loginTask) {
            this.cancelLogin();
            this.updateProgress();

            gobackHandled = true;
        }

        // Returns true when a login was cancelled, otherwise whatever the base class decides.
        return !gobackHandled ? super.handleGoBack(source) : gobackHandled;
    }

    @Override
    protected void stopAllTasks() {
        // Both of this screen's tasks are cancelled before the base class stops its own.
        this.cancelFeedback();
        this.cancelLogin();

        super.stopAllTasks();
    }

    /***************************************************************************************************************************
     * views
     ***************************************************************************************************************************/
    private EditText getEmailField() {
        return (EditText) this.findChildView(R.id.email);
    }
    private EditText getPasswordField() {
        return (EditText) this.findChildView(R.id.password);
    }

    /**
     * Package-visible for ErrorClickListener, which reads the stored error code from this label.
     */
    final TextView getErrorView() {
        return (TextView) this.findChildView(R.id.error);
    }
    private Button getLoginButton() {
        return (Button) this.findChildView(R.id.btn_login);
    }

    private TextView getResetPasswordButton() {
        return (TextView) this.findChildView(R.id.btn_reset_password);
    }


    /***************************************************************************************************************************
     * tasks & progress
     ***************************************************************************************************************************/
    final boolean isBusy() {
        // Either running task makes the screen busy; tryLogin, tryResetPassword and
        // scheduleSendingFeedback all refuse to start while this is true.
        return (null != loginTask) || (null != feedbackTask);
    }
    final void updateProgress() {
        boolean show = false;
        boolean overlay = false;
        int msgId = 0;

        // Login wins when both tasks are set. It shows its message without an overlay, while
        // feedback preparation shows the preparing-data message as an overlay.
        if (null != loginTask) {
            show = true;
            msgId = R.string.signup_progress_login;
        }
        else if (null != feedbackTask) {
            show = true;
            overlay = true;
            msgId = R.string.progress_preparing_data;
        }

        // update progress'es
        if (show) {
            String text = this.getString(msgId);
            this.setProgressMessage(text, overlay);
        }
        else {
            this.hideProgress();
        }
    }

    private void cancelLogin() {
        if (loginTask != null) {
            // After detach and cancel, the reference is dropped so isBusy turns false; callers
            // refresh progress themselves.
            loginTask.detach();
            loginTask.cancel();
            loginTask = null;
        }
    }
    final void tryLogin() {
        // Runs on every login click or Go action. If the screen is inactive or busy it only logs.
        // Otherwise the trimmed email must pass validateEmail and the trimmed password must be
        // non-empty before a token request is sent. Every path ends by refreshing progress and
        // calling showError.
        TLALogger.debug("FragmentLoginPassword::tryLogin: target:" + target);

        String email = null;
        String pwd = null;
        int errResId = 0;
        EditText viewToFix = null;

        // not activated - we're probably out of sync with flow
        if (!this.isActivated()) {
            TLALogger.debug("FragmentLoginPassword::tryLogin: not activated");
        }
        // already executing modal task
        else if (this.isBusy()) {
            TLALogger.debug("FragmentLoginPassword::tryLogin: modal task is executing");
        }
        // progress
        else if (null != loginTask) {
            TLALogger.debug("FragmentLoginPassword::tryLogin: login is in progress");
        }
        // normal flow
        else {
            // Both values are trimmed, so a password made only of spaces counts as empty.
            email = getEmailField().getText().toString().trim();
            pwd = getPasswordField().getText().toString().trim();

            // The pair holds validity in first and, on failure, the message resource id in second.
            Pair<Boolean, Integer> r = FragmentSignUpBase.validateEmail(email, "loginpwd");
            if (!r.first) {
                TLALogger.debug("FragmentLoginPassword::tryLogin: invalid email");
                errResId = r.second;
                viewToFix = getEmailField();
            }
            else if (TextUtils.isEmpty(pwd)) {
                TLALogger.debug("FragmentLoginPassword::tryLogin: no password");
                errResId = R.string.error_signup_password_empty;
                viewToFix = getPasswordField();
            }
            else {
                TLALogger.debug("FragmentLoginPassword::tryLogin: will start task");

                // The credentials go into a token request for the current target, with the shared
                // token call counters as extra flags.
                PasswordTokenRequest tokenRequest = new PasswordTokenRequest(this.getApp().getConnector().api, target);
                tokenRequest.setExtraFlags(ApiCallCounter.tokenCounts);
                tokenRequest.setCredentials(email, pwd);

                LoginCallback completionListener = new LoginCallback(this);
                // LoginCallback routes the task's result back to onLoginResult.
                loginTask = new HelperLogin.LoginTask(completionListener, this.getApp(), target, false, tokenRequest, false, false);
                // Every instance submits to the one static executor.
                loginTask.execute(taskExecutor, new Void[0]);
            }
        }

        // Called on every path so a newly started login shows its progress message at once.
        this.updateProgress();
        // errResId stays 0 unless validation failed. Then the null text makes showError clear the
        // label, so a started login also removes any earlier error.
        this.showError(null, (errResId > 0) ? getString(errResId) : null, viewToFix, "tryLogin");
    }
    void onLoginResult(HelperLogin.LoginResult res) {
        // The task is cleared first so isBusy is false and progress is hidden before
        // MainActivity.tryLogin applies the result as a native account login.
        TLALogger.debug("FragmentLoginPassword::onRequestCompleted: res:" + res);

        loginTask = null;
        this.updateProgress();

        // try login
        HelperLogin.LoginError error = ((MainActivity) this.getAppActivity()).tryLogin(TLAAccountType.NATIVE, res);
        if (error.isSucceeded()) {
            TLALogger.debug("FragmentLoginPassword::onRequestCompleted: succeeded");
        }
        else {
            TLALogger.debug("FragmentLoginPassword::onRequestCompleted: failed: " + error);

            EditText viewToFix = null;
            // EMAIL and LOGIN errors focus the email field and PASSWORD errors the password field.
            // Missing or other info leaves no field, so showError places the label by the login
            // button.
            if (null != error.info) {
                switch (error.info) {
                    case EMAIL:
                    case LOGIN:
                        viewToFix = getEmailField();
                        break;
                    case PASSWORD:
                        viewToFix = getPasswordField();
                        break;
                }
            }

            // The error's code goes along with the message, so the label can offer feedback when
            // that code has a brief.
            this.showError(error.code, error.message, viewToFix, "onRequestCompleted");
        }
    }

    @SuppressLint("InflateParams")
    final void tryResetPassword() {
        // Any open dialog is dismissed first. Then, unless the screen is busy, a reset dialog
        // opens with its email prefilled from the login form.
        TLALogger.debug("FragmentLoginPassword::tryResetPassword:");

        this.dismissDialog();

        // already executing modal task
        if (this.isBusy()) {
            TLALogger.debug("FragmentLoginPassword::tryResetPassword: modal task is executing");
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(R.string.screen_reset_password_title);
            builder.setMessage(R.string.screen_reset_password_msg);
            // The positive button gets no listener here; its real handler is installed once the
            // dialog is shown.
            builder.setPositiveButton(R.string.reset, null);
            builder.setNegativeButton(R.string.cancel, null);

            AlertDialog dialog = builder.create();

            LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
            // Inflated with the dialog's context and no parent, which is what the InflateParams
            // suppression covers.
            View v = inflater.inflate(R.layout.dialog_forgot_password, null, false);

            dialog.setView(v);

            EditText emailView = findEmailField(v);
            emailView.setHint(R.string.signup_edit_email_hint);
            emailView.setText(getEmailField().getText().toString().trim());
            emailView.setSelection(emailView.length());
            // Typing in the dialog field clears its inline error.
            emailView.addTextChangedListener(new EmailErrorClearWatcher(this, emailView));

            // own click handler for the reset button
            if (this.showDialog(dialog)) {
                // AlertDialog.getButton only returns the button after the dialog is shown, hence
                // the showDialog check. A listener set directly on the button decides for itself
                // when to dismiss, so an invalid email keeps the dialog open.
                ViewUtils.setClickListenerCompat(
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    new ResetPasswordDialogClickListener(this, emailView)
                );
            }
        }
    }
    private static EditText findEmailField(View container) {
        // Searches the dialog's layout, not the fragment's own view.
        return (EditText) container.findViewById(R.id.email);
    }

    /***************************************************************************************************************************
     * error
     ***************************************************************************************************************************/
    private void showError(HelperLogin.Code errorCode, String errorText, View viewToFix, String fromSite) {
        // Writes errorText into the error label, stores a matching code and click listener on it,
        // and moves the label next to the field being reported.
        TLALogger.debug("FragmentLoginPassword::showError[" + fromSite + "]:"
            + " code:" + errorCode
            + " text[" + errorText + "]");

        // A hidden or disabled field cannot take focus, so it is dropped and the label falls back
        // to the login button position.
        if ((null != viewToFix) && ((viewToFix.getVisibility() != View.VISIBLE) || !viewToFix.isEnabled())) {
            viewToFix = null;
        }

        TextView label = this.getErrorView();
        // Empty text clears the label and stores SUCCEEDED; non-empty text without a code is
        // stored as GENERIC.
        if (CommonUtils.isEmpty(errorText)) {
            errorCode = HelperLogin.Code.SUCCEEDED;
            label.setText(null);
        }
        // set error
        else {
            if (null == errorCode) {
                errorCode = HelperLogin.Code.GENERIC;
            }

            // The support email address inside the text is underlined.
            label.setText(HelperFeedbackEmail.underlineSupportEmail(errorText));

            ViewGroup parent = ((ViewGroup) label.getParent());

            int curPos = parent.indexOfChild(label);

            // Example with children email 0, password 1, error 2, login 3. For the email field
            // relPos becomes 1 and the label moves directly below it; for the password field
            // relPos becomes 2 and nothing moves. With no usable field, indexOfChild gives -1 and
            // the login button's 3 is used without the increment, which after the adjustment below
            // becomes 2.
            int relPos = parent.indexOfChild(viewToFix);
            if (relPos < 0) {
                viewToFix = this.getLoginButton();

                relPos = parent.indexOfChild(viewToFix);
            } else {
                relPos++;
            }

            // bring error just before / below relative view
            if (relPos > curPos) {
                // Removing the label first shifts every later child down by one, so a target
                // position after the label is reduced by one.
                --relPos;
            }
            if (relPos != curPos) {
                parent.removeViewAt(curPos);
                parent.addView(label, relPos);
            }
        }

        // Stored even when the label was cleared, so the code and listener always match the latest
        // call.
        FragmentSignUpBase.setErrorCode(label, errorCode, clickListener);

        // Focus only moves to a field that is still visible and enabled.
        if ((null != viewToFix) && (viewToFix.getVisibility() == View.VISIBLE) && viewToFix.isEnabled()) {
            viewToFix.requestFocus();
        }
    }

    private void cancelFeedback() {
        // Runs the handle returned by start and drops it. Progress is not refreshed here, because
        // stopAllTasks calls this.
        if (feedbackTask != null) {
            feedbackTask.run();
            feedbackTask = null;
        }
    }
    void scheduleSendingFeedback(String brief) {
        // Called from the error label click. It starts preparing feedback data for the brief. When
        // start returns no handle, the result is fetched at once and sent without waiting for
        // FeedbackCompletionListener.
        TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback: brief[" + brief + "]");

        // not activated - we're probably out of sync with flow
        if (!this.isActivated()) {
            TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback: not activated");
        }
        // already executing modal task
        else if (isBusy()) {
            TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback: modal task is executing");
        }
        // progress
        else if (feedbackTask != null) {
            TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback: already sending feedback");
        }
        // normal flow
        else {
            HelperFeedbackEmail.FeedbackDataTask.FeedbackDataCallback completionListener = new FeedbackCompletionListener(this);
            HelperFeedbackEmail.FeedbackDataTask datatask = new HelperFeedbackEmail.FeedbackDataTask(completionListener, this.getApp());

            feedbackTask = datatask.start(brief);
            // Shows the preparing-data overlay when start returned a handle.
            this.updateProgress();

            // failed to start preparing data
            if (null == feedbackTask) {
                TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback: prepading data failed");

                // No completion is awaited on this path, so the task's result is read and sent
                // immediately.
                HelperFeedbackEmail.FeedbackLogs logs = datatask.getResult();
                HelperFeedbackEmail.send(this.getAppActivity(), logs);
            }
            // started preparing data
            else {
                TLALogger.debug("FragmentLoginPassword::scheduleSendingFeedback: started prepading data");
            }
        }

        // A second refresh covers the paths that did not start anything.
        this.updateProgress();
    }


    /***************************************************************************************************************************
     * setup views
     ***************************************************************************************************************************/
    private void setupViews() {
        // The form content is inflated straight into the titled content container.
        this.registerView(View.inflate(
            getActivity(),
            R.layout.fragment_login_password_content,
            (ViewGroup) getTitledContent()
        ));

        Resources r = this.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        // Both fields get the shorter screen side minus twice the horizontal padding. For example,
        // 1080 by 1920 pixels with 48 pixels of padding gives 1080 - 96 = 984, the same in either
        // orientation.
        int fieldWidth = Math.min(dm.widthPixels, dm.heightPixels) - r.getDimensionPixelOffset(R.dimen.ftu_edit_pad_horz)*2;

        getEmailField().getLayoutParams().width = fieldWidth;

        EditText edit = getPasswordField();
        edit.getLayoutParams().width = fieldWidth;
        edit.setOnEditorActionListener(editorActionListener);


        ViewUtils.setClickListenerCompat(getLoginButton(), new LoginClickListener2(this));

        TextView btnResetPassword = this.getResetPasswordButton();
        // The reset button's text is shown underlined, like a link.
        btnResetPassword.setText(ViewUtils.underlineHtml(getString(R.string.screen_password_login_btn_reset_password)));
        ViewUtils.setClickListenerCompat(btnResetPassword, new ResetPasswordClickListener(this));
    }
}
