/*
 * Runs the first step of an email-and-password sign-up. The fragment keeps the email, password and
 * terms switch in fields, together with a Params bundle that arrives through onActivate and
 * survives recreation through the saved-state Bundle. buildContent inflates the step-one layout
 * and wires listeners that keep those fields in sync and swap between an active and an inactive
 * continue button. Tapping the active button validates the input, then tryLogin sends a
 * SignUpPwdRequest through a HelperLogin.LoginTask on the shared EXECUTOR. onLoginCompleted either
 * moves to FragmentSignUpStepTwo or shows the mapped error, and a non-null loginTask serves as the
 * in-progress flag for progress, back handling and task stopping.
 */
package com.raldator.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.raldator.android.SideMenu;
import com.raldator.android.R;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.protocol.TLAAccountType;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.login.HelperError;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLApiType;
import com.raldator.common.protocol.SignUpPwdRequest;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLRequestCompletion;

import java.util.concurrent.Executor;

public class FragmentSignUpStepOne extends BaseFragment {

    //
    // PARAMS / KEYS
    //

    private static final String KEY_PREFIX = FragmentSignUpStepOne.class.getName() + "#";
    /**
     * Every key shares the class-name prefix, so it cannot collide with entries that the base
     * class puts in the same Bundle.
     */
    private static final String PARAMS_KEY = KEY_PREFIX + "params";
    private static final String EMAIL_KEY = KEY_PREFIX + "email";
    private static final String PASSWORD_KEY = KEY_PREFIX + "password";
    private static final String SWITCH_KEY = KEY_PREFIX + "switch";
    /**
     * This executor is static and shared by every instance of the fragment; tryLogin hands it to
     * each LoginTask it starts.
     */
    private static final Executor EXECUTOR = ExecutorFactory.create(FragmentSignUpStepOne.class.getName(), 1, 1);

    /**
     * Holds the sign-up context passed in from elsewhere: the API target, the account type and
     * optional prefilled identity fields. It is Parcelable so it can go into saved state, and it
     * counts as valid only when both apiTarget and accountType are set.
     */
    public static class Params implements Parcelable, LevelFilter, Describable {
        public TLApiTarget apiTarget;
        public TLAAccountType accountType;
        public String email;
        public String name;
        public String firstName;
        public String lastName;
        public String locale;

        public static Params create(
                TLApiTarget apiTarget,
                TLAAccountType accountType,
                String email,
                String name,
                String firstName,
                String lastName,
                String locale
        ) {
            final Params retval = new Params();
            retval.apiTarget = apiTarget;
            retval.accountType = accountType;
            retval.email = email;
            retval.name = name;
            retval.firstName = firstName;
            retval.lastName = lastName;
            retval.locale = locale;
            return retval;
        }

        /**
         * Because this constructor is private, instances come from create, from the Parcel
         * constructor or from the outer fragment's onCreate.
         */
        private Params() {}

        @Override
        public String toString()
        {
            // Includes email and name, so this form is meant for private logs; describe is the
            // one without personal data.
            return "{" +
                   "t:" + apiTarget +
                   ", type[" + accountType + "]" +
                   ", email[" + email + "]" +
                   ", name[" + name + "]" +
                   "}";
        }

        @Override
        public String describe()
        {
            return "{" +
                   "t:" + apiTarget +
                   "}";
        }


        /**
         * The target and account type are compared by identity. The strings are compared with
         * TextUtils.equals, so two null fields count as equal. setParams relies on this to skip
         * input that has not changed.
         */
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;

            final Params other = (Params)o;

            return (apiTarget == other.apiTarget)
                   && (accountType == other.accountType)
                   && TextUtils.equals(email, other.email)
                   && TextUtils.equals(name, other.name)
                   && TextUtils.equals(firstName, other.firstName)
                   && TextUtils.equals(lastName, other.lastName)
                   && TextUtils.equals(locale, other.locale);
        }


        /**
         * Overwrites this instance in place instead of replacing it, so the fragment keeps a
         * single Params object. A null source clears every field, and copying from itself returns
         * at once.
         */
        public void copyFrom(Params other)
        {
            if (this == other) return;

            if (other == null) {
                apiTarget = null;
                accountType = null;
                email = null;
                name = null;
                firstName = null;
                lastName = null;
                locale = null;
            } else {
                apiTarget = other.apiTarget;
                accountType = other.accountType;
                email = other.email;
                name = other.name;
                firstName = other.firstName;
                lastName = other.lastName;
                locale = other.locale;
            }
        }

        @Override
        public boolean accepts(Logger sink)
        {
            return acceptsAtLevel(sink, 0);
        }

        @Override
        public boolean acceptsAtLevel(Logger sink, int extraParam)
        {
            // The check looks at apiTarget and then at accountType, and returns false at the first
            // one that is null. The failure is logged only when a sink is given; a null sink still
            // yields false.
            if (apiTarget == null) {
                if (sink != null) sink.error("FragmentSignUpStepTwo::Params::isValidWithOptions: no API target", null);
            } else if (null == accountType) {
                if (sink != null) sink.error("FragmentSignUpStepTwo::Params::isValidWithOptions: no API target", null);
            } else {
                return true;
            }
            return false;
        }

        //
        // PARCELABLE
        //

        private Params(Parcel in)
        {
            // Fields are read in exactly the order writeToParcel writes them, so changing one side
            // alone would shift every later field.
            apiTarget = TLApiTarget.fromCode(in.readString());
            final String type = in.readString();
            // The account type travels as its enum name. valueOf is called only on a non-null
            // name, so a missing type comes back as null.
            accountType = type != null ? TLAAccountType.valueOf(type) : null;
            email = in.readString();
            name = in.readString();
            firstName = in.readString();
            lastName = in.readString();
            locale = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // The target is written as its mCode and rebuilt with fromCode. A missing value is
            // written as a null string, so the slot count is the same either way.
            out.writeString(apiTarget != null ? apiTarget.mCode : null);
            out.writeString(accountType != null ? accountType.toString() : null);
            out.writeString(email);
            out.writeString(name);
            out.writeString(firstName);
            out.writeString(lastName);
            out.writeString(locale);
        }

        @Override
        public int describeContents()
        {
            return /*FlagHasNotFileDescriptor*/ 0;
        }

        /**
         * Required by the Parcelable contract; getParcelable in onCreate uses it to rebuild saved
         * Params.
         */
        public static final Creator<Params> CREATOR = new Creator<Params>() {

            public Params createFromParcel(Parcel p) { return new Params(p); }

            public Params[] newArray(int size) { return new Params[size]; }
        };
    }

    /**
     * Default until onActivate replaces it with the server config's target.
     */
    private TLApiTarget apiTarget = TLApiTarget.SANDBOX;
    /**
     * Never null after onCreate: it is either restored from state or created empty, and later it
     * changes only through copyFrom.
     */
    private Params params;
    /**
     * Holds the trimmed text of the email field, kept current by its watcher. It is also restored
     * from state and overwritten by a prefilled email in setParams.
     */
    private String email;
    private String password;
    /**
     * Mirrors the terms switch. Together with a non-empty email and password, it decides which
     * continue button is shown.
     */
    private boolean termsAccepted;

    /**
     * Set by tryLogin and cleared by onLoginCompleted or cancelLogin. While it is non-null,
     * progress is shown and the back press cancels the request.
     */
    private HelperLogin.LoginTask loginTask;

    //
    // FRAGMENT
    //

    public FragmentSignUpStepOne()
    {
        super(false);

        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        actionBar.setTitleRes(R.string.screen_sign_up_title);

        // On recreation, the inputs and Params are read back under the same keys that
        // onSaveInstanceState wrote them with.
        if (state != null) {
            params = state.getParcelable(PARAMS_KEY);

            email = state.getString(EMAIL_KEY);
            password = state.getString(PASSWORD_KEY);
            termsAccepted = state.getBoolean(SWITCH_KEY);
        }

        // With no saved copy, an empty instance is created so that setParams' copyFrom and
        // tryLogin's params.name always have an object to work on.
        if (params == null) params = new Params();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The content is reinflated from scratch. The input fields are refilled from the email,
        // password and termsAccepted members, not from the old views.
        buildContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state)
    {
        super.onViewCreated(view, state);
        buildContent();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Stores the current inputs alongside Params so that onCreate can restore all four.
        state.putString(EMAIL_KEY, email);
        state.putString(PASSWORD_KEY, password);
        state.putBoolean(SWITCH_KEY, termsAccepted);
        state.putParcelable(PARAMS_KEY, params);
    }

    @Override
    public void onActivate(Class source, Object result)
    {
        super.onActivate(source, result);

        // Only a Params result is passed on, and setParams applies it only when it is valid and
        // differs from the current one. Any other result object is ignored here.
        if (result instanceof Params) {

            setParams((Params)result);
        }

        // Refreshed on every activation, even when the argument is not Params.
        apiTarget = getApp().getDebugFeatures().api;
    }

    /**
     * The new Params are copied into the existing field. A non-empty prefilled email replaces the
     * typed one and swaps the editable field for the read-only emailView. It touches the views
     * directly, so buildContent must have run first.
     */
    private void setParams(final Params params)
    {
        if (!CommonUtils.acceptsAtLevel(params, TLALogger.getLogger(), 0)) {
            TLALogger.debug("FragmentSignUpStepOne::setParams: invalid value");
            return;
        }
        // This comparison uses Params.equals. An identical bundle returns here, so activating
        // again with the same data leaves the current fields and views as they are.
        if (CommonUtils.equalsNullSafe(this.params, params)) {
            TLALogger.debug("FragmentSignUpStepOne::setParams: no change");
            return;
        }

        TLALogger.debug("FragmentSignUpStepOne::setParams: new[" + CommonUtils.describe(params) + "]");
        // The full form, which includes the email and name, goes only to the sensitive debug
        // channel; the plain debug line above uses describe.
        TLALogger.debugSensitive("FragmentSignUpStepOne::setParams: new[" + params + "]");
        this.params.copyFrom(params);
        if (!TextUtils.isEmpty(this.params.email)) {
            email = this.params.email;
            // Setting the text fires emailEdit's watcher, which stores the trimmed value back into
            // email and refreshes the continue button.
            emailEdit.setText(email);
            emailView.setText(email);
            emailEdit.setVisibility(View.GONE);
            emailView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These view fields are rebound on every buildContent, because the content is reinflated each
     * time.
     */
    private TextView continueActiveButton, continueInactiveButton;
    private TextView emailView;
    private EditText emailEdit;
    private EditText passwordEdit;

    /**
     * Clears the titled container, inflates the step-one layout into it, then rebinds every view,
     * restores the saved inputs and attaches fresh listeners. It runs from onViewCreated and again
     * on every configuration change.
     */
    private void buildContent()
    {
        // Create a new content view
        if (getTitledContent() != null) {
            ((ViewGroup) getTitledContent()).removeAllViews();
            View.inflate(
                    getActivity(),
                    R.layout.fragment_signup_content_step1,
                    (ViewGroup) getTitledContent());
        }

        continueActiveButton = (TextView) findChildView(R.id.btn_continue_active);
        continueInactiveButton = (TextView) findChildView(R.id.btn_continue_inactive);

        emailView = (TextView) findChildView(R.id.emailView);
        // The read-only email display starts hidden; only setParams shows it, when the Params
        // carry an email.
        emailView.setVisibility(View.GONE);

        // Email
        emailEdit = (EditText) findChildView(R.id.email);
        // The text is restored before the watcher is attached, so restoring does not fire it. The
        // button state is set once, at the end of buildContent.
        if (email != null) emailEdit.setText(email);
        emailEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The value is stored trimmed, so stray spaces do not count as input for the
                // button and are not tested against the email pattern.
                email = s.toString().trim();
                TextUtils.isEmpty(emailEdit.getError());
                updateContinueButton();
            }

            public void afterTextChanged(Editable s)
            {
            }

        });

        // Password
        passwordEdit = (EditText) findChildView(R.id.password);
        if (password != null) passwordEdit.setText(password);
        passwordEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The password is kept untrimmed, so leading and trailing spaces count toward the
                // eight-character minimum.
                password = s.toString();
                TextUtils.isEmpty(passwordEdit.getError());
                updateContinueButton();
            }

            public void afterTextChanged(Editable s)
            {
            }

        });

        // Terms
        ((TextView) findChildView(R.id.btn_terms)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                // Opens the terms page on the WWW host of the current apiTarget, so the target set
                // in onActivate decides which site is loaded.
                getAppActivity().getNavigator().go(FragmentWebView.class,
                           0,
                           new FragmentWebView.Params(TLApiType.WWW.getUrl(apiTarget) + "terms", "Terms of Service"),
                           null);
            }
        });

        Switch tS = (Switch) findChildView(R.id.btn_switch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger updateContinueButton early.
        tS.setChecked(termsAccepted);
        tS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                termsAccepted = isChecked;
                updateContinueButton();
            }
        });

        ViewUtils.setClickListenerCompat(continueActiveButton, new View.OnClickListener() {

            public void onClick(View v) {
                // The checks short-circuit: while the email is invalid, only its error shows and
                // the password is not checked.
                if (isEmailValid() && isPasswordValid()) {
                    tryLogin();
                }
            }
        });

        // Sets the first button state from the restored values, since no listener fired while they
        // were being restored.
        updateContinueButton();
    }

    /**
     * Swaps two separate views instead of enabling one; only continueActiveButton has a click
     * handler. Only emptiness is checked here, so a malformed email with a three-character
     * password still shows the active button, and the format checks wait for the click.
     */
    private void updateContinueButton() {
        if (termsAccepted && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            continueActiveButton.setVisibility(View.VISIBLE);
            continueInactiveButton.setVisibility(View.GONE);
        } else {
            continueActiveButton.setVisibility(View.GONE);
            continueInactiveButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isEmailValid() {
        // Tests the trimmed value against the platform EMAIL_ADDRESS pattern. On failure the email
        // field turns red, the message is placed after the email frame, and the field gets focus.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(
                    getString(R.string.error_signup_email_invalid),
                    getEmailFrame(),
                    emailEdit,
                    emailEdit,
                    null,
                    "isValidEmail"
            );
            return false;
        }
        return true;
    }

    private boolean isPasswordValid() {
        // Eight characters is the minimum: seven fails and eight passes. The message is placed
        // after the password field, which turns red and gets focus.
        if (TextUtils.isEmpty(password) || password.length() < 8) {
            showError(
                    getString(R.string.error_signup_password_too_short),
                    passwordEdit,
                    passwordEdit,
                    null,
                    passwordEdit,
                    "isValidPassword"
            );
            return false;
        }
        return true;
    }

    private View getEmailFrame() { return findChildView(R.id.emailFrame); }

    private TextView getErrorView() { return (TextView)findChildView(R.id.error); }

    /**
     * parent is the view the message should follow, edit is the view to focus, and editError and
     * editPassError are the fields to paint red. Both fields are reset to the normal background
     * first, so only the fields of the latest error stay marked. Empty text clears the message but
     * does not change its visibility.
     */
    private void showError(final String text, final View parent,
                           final View edit, final View editError, final View editPassError,
                           final String origin) {

        TLALogger.debug("FragmentSignUpStepOne::showError[" + origin + "]: text[" + text + "]");

        // The focus target is taken only when it is visible and enabled. For example, an email
        // field hidden after a prefilled email never receives focus.
        final View ed = (edit != null && edit.getVisibility() == View.VISIBLE && edit.isEnabled()) ? edit : null;

        final TextView te = getErrorView();

        if (emailEdit != null) {
            emailEdit.setBackgroundResource(R.drawable.login_edit_text);
        }

        if (passwordEdit != null) {
            passwordEdit.setBackgroundResource(R.drawable.login_edit_text);
        }

        if (CommonUtils.isEmpty(text)) {

            te.setText(null);

        } else {

            if (editError != null) editError.setBackgroundResource(R.drawable.login_edit_text_error);
            if (editPassError != null) editPassError.setBackgroundResource(R.drawable.login_edit_text_error);

            // Error text
            te.setVisibility(View.VISIBLE);
            te.setText(text);

            // Adjust error position if necessary
            {
                final ViewGroup vg = (ViewGroup)te.getParent();
                final int ti = vg.indexOfChild(te);
                // The target slot is just after parent. If parent is not a child of the message's
                // container, the password field's own index is used instead, which puts the
                // message at the password field's place, before it.
                int ni = vg.indexOfChild(parent);
                if (ni < 0) ni = vg.indexOfChild(passwordEdit); else ni += 1;

                // Removing the message first shifts the later children down by one, hence the
                // decrement. Example: with emailFrame at 0, the message at 1 and password at 2, a
                // password parent gives 3, then 2; after removal the message is added at 2, so it
                // ends up after the password field.
                if (ni > ti) ni -= 1;
                if (ni != ti) {
                    vg.removeViewAt(ti);
                    vg.addView(te, ni);
                }
            }
        }

        // Focus
        if (ed != null && ed.getVisibility() == View.VISIBLE && ed.isEnabled()) ed.requestFocus();
    }

    /**
     * Shows the screen-wide error panel for failures not tied to a field. Null text, or any of the
     * panel's three views not being found, leaves the panel untouched. Its button only hides the
     * panel again.
     */
    private void showFragmentError(final String text)
    {
        final View frameView = findChildView(R.id.fragment_error_view);
        final TextView textView = (TextView)findChildView(R.id.fragment_error_text);
        final View btnView = findChildView(R.id.fragment_btn_error);

        if (frameView != null && textView != null && btnView != null && text != null) {
            frameView.setVisibility(View.VISIBLE);
            textView.setText(text);
            btnView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    frameView.setVisibility(View.GONE);
                }
            });
        }
    }

    // Progress

    protected final void updateProgress()
    {
        final boolean progressVisible;
        final int stringId;

        // The message is shown whenever a login task exists and hidden otherwise. This runs after
        // the task is started, completed or cancelled.
        if (isLoginInProgress()) {

            stringId = R.string.signup_progress_signup;
            progressVisible = true;

        } else {

            stringId = 0;
            progressVisible = false;
        }

        if (progressVisible) {

            setProgressMessage(getString(stringId), false);

        } else {

            hideProgress();
        }
    }

    protected void tryLogin()
    {
        TLALogger.debug("FragmentSignUpStepOne::tryLogin: target:" + apiTarget + " mcc=" + getResources().getConfiguration().mcc);

        final SignUpPwdRequest accountRequest;
        {
            // The typed email and password go into the request together with the name from Params,
            // which is null when no Params were delivered.
            accountRequest = new SignUpPwdRequest(getApp().getConnector().api, apiTarget);
            accountRequest.setEmail(email);
            accountRequest.setPassword(password);
            accountRequest.setName(params.name);
        }

        loginTask = new HelperLogin.LoginTask(
                new HelperLogin.LoginTask.LoginResultListener() {

                    @Override
                    public void onResult(HelperLogin.LoginResult result)
                    {
                        // Every outcome, success or failure, arrives here and is handled by
                        // onLoginCompleted, which also clears loginTask.
                        onLoginCompleted(result);
                    }
                },
                getApp(),
                apiTarget,
                true, accountRequest, false, false);

        loginTask.execute(EXECUTOR);

        // Runs after loginTask is set, so isLoginInProgress is true and the progress message
        // shows.
        updateProgress();
    }


    /**
     * Called when login completed: check result
     *
     * @param result result of the login operation
     */
    private void onLoginCompleted(final HelperLogin.LoginResult result)
    {
        TLALogger.debug("FragmentSignUpStepOne::onRequestCompleted: code[" + result.completion + "]");

        // The task is cleared before updateProgress, so progress is hidden whatever the outcome.
        loginTask = null;
        updateProgress();

        if (result.completion == TLRequestCompletion.SUCCESS) {

            // On success the email, the new user's uuid and the account type move on to step two.
            getAppActivity().getNavigator().go(FragmentSignUpStepTwo.class,
                    0,
                    FragmentSignUpStepTwo.Params.create(
                            apiTarget,
                            params.accountType, params.name,
                            email, null, 0,
                            ((TLUser) result.profileRequest.getResponse()).mBrief.mUuid),
                    null
            );

        } else {

            // HelperError turns the failure into a field and a message id for this account type. A
            // field of NONE goes to the screen-wide panel, and any named field goes to showError.
            final HelperError.ErrorInfo errorInfo = HelperError.toSignupError(result, params.accountType);
            if (errorInfo.field == HelperError.Field.NONE) {

                final int messageId = errorInfo.messageId;

                // A message id of 0 or less yields null text, and showFragmentError then shows
                // nothing.
                showFragmentError(messageId > 0 ? getString(messageId) : null);

            } else {

                final EditText val, editField, editPassField;
                final View parent;

                // Each case chooses the field to focus, the view the message follows, and the
                // fields to turn red. EMAIL marks only the email field and places the message
                // after its frame; LOGIN marks both fields and places the message after the
                // password; PASSWORD marks only the password. Any other value leaves all four
                // null, so the message falls back to the password position and nothing is focused
                // or marked.
                switch(errorInfo.field) {
                    case EMAIL:
                        val = emailEdit;
                        parent = getEmailFrame();
                        editField = emailEdit;
                        editPassField = null;
                        break;
                    case LOGIN:
                        val = emailEdit;
                        parent = passwordEdit;
                        editField = emailEdit;
                        editPassField = passwordEdit;
                        break;
                    case PASSWORD:
                        val = passwordEdit;
                        parent = passwordEdit;
                        editField = null;
                        editPassField = passwordEdit;
                        break;
                    default:
                        parent = null;
                        val = null;
                        editField = null;
                        editPassField = null;
                }

                final int messageId = errorInfo.messageId;

                // With a message id of 0 or less the text is null, so showError only clears the
                // highlights and the message.
                showError(
                        messageId > 0 ? getString(messageId) : null,
                        parent, val, editField, editPassField,
                        "onRequestCompleted"
                );
            }
        }
    }

    protected boolean isLoginInProgress()
    {
        return loginTask != null;
    }

    /**
     * Cancel any running login task.
     *
     * @return true if a some request was cancelled, false if no request was pending
     */
    protected boolean cancelLogin()
    {
        final boolean result;

        if (loginTask != null) {

            // detach and cancel both run, then the reference is dropped so isLoginInProgress turns
            // false.
            loginTask.detach();
            loginTask.cancel();
            loginTask = null;

            result = true;

        } else {

            result = false;
        }

        return result;
    }

    protected void cancelLoginQuietly()
    {
        // Does the same work as cancelLogin but drops the result, for callers that do not need to
        // know whether a task was running.
        cancelLogin();
    }

    @Override
    protected boolean handleGoBack(final FragmentNavigator.GoBackSource source)
    {
        boolean result = false;

        // A back press first cancels a running sign-up and is consumed by that. Only when nothing
        // is running does it fall through to the base handling.
        if (cancelLogin()) {

            updateProgress();

            result = true;
        }

        if (!result) result = super.handleGoBack(source);

        return result;
    }

    @Override
    protected void stopAllTasks() {

        // The login task is detached and cancelled here, before the base class stops its own
        // tasks.
        cancelLoginQuietly();

        super.stopAllTasks();
    }
}
