/*
 * Runs a Google sign-in through Google Play services, then logs the user in to the app's own API
 * or signs them up there. start() checks Play services, stores the request fields and connects a
 * GoogleApiClient. Once connectionState is CONNECTED, startGettingCode runs GetCodeTask on a
 * background executor to fetch an OAuth token, and onGettingCodeCompleted passes that token to
 * startLogin or startSignup. The state field records which step is in progress; together with
 * connectionState and the request fields it is saved to and restored from a Bundle, so the flow
 * survives activity re-creation. Failure paths call stop(), which resets the fields and, with a
 * connected client, revokes Google access, and then showError, which holds the message back until
 * the host is activated.
 */
package com.raldator.android.social.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.raldator.android.R;
import com.raldator.android.RequestActivityCode;
import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.login.HelperLogin;
import com.raldator.common.protocol.GoogleTokenRequest;
import com.raldator.common.protocol.SignUpGoogleRequest;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLUserRole;
import com.raldator.common.root.CommonUtils;

import java.io.IOException;
import java.util.concurrent.Executor;

public class GoogleLogin {
    /**
     * A single static executor, shared by all instances, runs both GetCodeTask and the login or
     * signup LoginTask.
     */
    private static final Executor EXECUTOR = com.raldator.android.common.root.ExecutorFactory.create(GoogleLogin.class.getName(), 1, 1);
    /**
     * Prefixing each key with the class name keeps these entries apart from other keys the host
     * puts in the same Bundle.
     */
    private static final String KEY_PREFIX = GoogleLogin.class.getName() + "#";
    private static final String KEY_STATE = KEY_PREFIX + "state";
    private static final String KEY_CONNECTION = KEY_PREFIX + "conn";
    private static final String KEY_ACCOUNT = KEY_PREFIX + "acc";
    private static final String KEY_API_TARGET = KEY_PREFIX + "api_target";
    private static final String KEY_USER_NAME = KEY_PREFIX + "user_name";
    private static final String KEY_PASSWORD = KEY_PREFIX + "password";
    private static final String KEY_PASSWORD_ALLOWED = KEY_PREFIX + "password_allowed";
    private static final String KEY_INVITE_CODE = KEY_PREFIX + "invite_code";
    private static final String KEY_USER_ROLE = KEY_PREFIX + "user_role";
    private static final String KEY_SEND_STATS = KEY_PREFIX + "send_stats";
    private static final String KEY_ALLOW_SIGNUP = KEY_PREFIX + "allow_signup";

    /**
     * Current step of the flow. NONE means idle, and isRunning, connect and resetState all test
     * for that value.
     */
    State state = State.NONE;
    /**
     * Tracks the client connection separately from state. startGettingCode, startLogin and
     * startSignup proceed only when it is CONNECTED.
     */
    StateConnection connectionState = StateConnection.NONE;
    /**
     * Set when showError is called while the host is not activated; onActivate shows it once and
     * clears it. Only the latest deferred error is kept.
     */
    private PendingError pendingError;
    GoogleApiClient apiClient;
    /**
     * Kept in fields so resetState can unregister exactly these instances from the old client.
     */
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleLoginConnectionCallbacks(this);
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleLoginConnectionFailedListener(this);
    final GoogleLoginHost host;
    String accountName;
    private TLApiTarget apiTarget;
    private String userName;
    private String password;
    private boolean passwordAllowed;
    private String inviteCode;
    private TLUserRole userRole;
    private boolean sendStats;
    private boolean allowSignup;
    /**
     * Token from the last GetCodeTask. It is kept so it can be cleared from the Google token cache
     * before a new one is fetched, or on stop.
     */
    private String authCode;
    /**
     * The task now executing, or null. While one is set, startGettingCode, startLogin and
     * startSignup treat a new request as a failure.
     */
    private BackgroundTask runningTask;
    Dialog errorDialog;

    /**
     * With a saved Bundle, the flow is restored from the values written by saveState. The API
     * client, token and task are not saved, so the client is rebuilt lazily on the next connect.
     * Enums are read back by ordinal, so reordering State, StateConnection or TLUserRole would
     * restore the wrong values.
     */
    public GoogleLogin(final GoogleLoginHost host, final Bundle savedState) {
        this.host = host;
        
        if (savedState != null) {
            // getInt returns 0 for a missing key, and ordinal 0 is NONE.
            this.state = State.values()[savedState.getInt(KEY_STATE)];
            this.connectionState = StateConnection.values()[savedState.getInt(KEY_CONNECTION)];
            this.accountName = savedState.getString(KEY_ACCOUNT);
            this.apiTarget = TLApiTarget.fromCode(savedState.getString(KEY_API_TARGET));
            this.userName = savedState.getString(KEY_USER_NAME);
            this.password = savedState.getString(KEY_PASSWORD);
            this.passwordAllowed = savedState.getBoolean(KEY_PASSWORD_ALLOWED);
            this.inviteCode = savedState.getString(KEY_INVITE_CODE);
            // Reverses the one-based shift made in saveState: a stored 0 leaves userRole null, and
            // a stored 3 restores values()[2].
            final int r = savedState.getInt(KEY_USER_ROLE);
            if (r > 0) {
                this.userRole = TLUserRole.values()[r - 1];
            }
            this.sendStats = savedState.getBoolean(KEY_SEND_STATS);
            this.allowSignup = savedState.getBoolean(KEY_ALLOW_SIGNUP);
        }
    }

    @Override
    public String toString() {
        // Debug summary of the flow; the password and invite code are not included.
        return new StringBuilder()
                .append("{st:").append(this.state)
                .append(", st.conn:").append(this.connectionState)
                .append(", has.cl:").append(this.apiClient != null)
                .append(", has.dlg:").append(this.errorDialog != null)
                .append(" err.on.a:").append(this.pendingError)
                .append(", acc[").append(this.accountName).append("]")
                .append(", t:").append(this.apiTarget)
                .append(", username[").append(this.userName).append("]")
                .append(" allow.signup:").append(this.allowSignup)
                .append("}").toString();
    }

    /**
     * Connects only while a flow is active (state is not NONE), for example after a restore from a
     * Bundle; getOrCreateApiClient builds the client if it is null.
     */
    public void connect() {
        if (this.state != State.NONE) {
            this.getOrCreateApiClient().connect();
            this.connectionState = StateConnection.CONNECTING;
        }
    }

    /**
     * Called when the host becomes active. It restarts code retrieval that could not run while the
     * host was inactive, then shows any deferred error.
     */
    public void onActivate() {
        if (this.apiClient != null) {
            TLALogger.debug("GoogleLogin::onActivate: st=" + this.state + " st.conn=" + this.connectionState +
                    " connected=" + apiClient.isConnected() + " connecting=" + apiClient.isConnecting());
        }
        
        // A CONNECTING or GETTING_CODE* state with no running task means a step was skipped or
        // interrupted, for example by a restore or a resolution activity, so retrieval is tried
        // again. startGettingCode does nothing if the client is not yet CONNECTED.
        if (this.runningTask == null && (this.state == State.CONNECTING || this.state == State.GETTING_CODE || this.state == State.GETTING_CODE_FOR_SIGNUP)) {
            this.startGettingCode(this.state == State.GETTING_CODE_FOR_SIGNUP);
        }
        
        if (this.pendingError != null) {
            // The field is cleared before showing, so that if showError defers again the new
            // pending error is not wiped out afterwards.
            final PendingError d = this.pendingError;
            this.pendingError = null;
            this.showError(d.errorCode, d.errorType, d.message, d.detail);
        }
    }
    
    /**
     * Writes every field the constructor reads back. authCode, runningTask, apiClient, errorDialog
     * and pendingError are not saved.
     */
    public void saveState(final Bundle state) {
        // Enums are stored by ordinal; a null falls back to 0, which restores as NONE.
        state.putInt(KEY_STATE, (this.state != null) ? this.state.ordinal() : 0);
        state.putInt(KEY_CONNECTION, (this.connectionState != null) ? this.connectionState.ordinal() : 0);
        state.putString(KEY_ACCOUNT, this.accountName);
        state.putString(KEY_API_TARGET, (this.apiTarget != null) ? this.apiTarget.mCode : null);
        state.putString(KEY_USER_NAME, this.userName);
        state.putString(KEY_PASSWORD, this.password);
        state.putBoolean(KEY_PASSWORD_ALLOWED, this.passwordAllowed);
        state.putString(KEY_INVITE_CODE, this.inviteCode);
        // role is stored shifted by one so that 0 means "no role"
        state.putInt(KEY_USER_ROLE, (this.userRole != null) ? this.userRole.ordinal() + 1 : 0);
        state.putBoolean(KEY_SEND_STATS, this.sendStats);
        state.putBoolean(KEY_ALLOW_SIGNUP, this.allowSignup);
    }
    
    /**
     * Only disconnects the client. state and the request fields stay, so connect() can resume the
     * flow later.
     */
    public void disconnect() {
        if (this.apiClient != null) {
            this.apiClient.disconnect();
            this.connectionState = StateConnection.DISCONNECTING;
        }
    }
    
    /**
     * Returns true when requestCode is one of the two Google resolution codes, so the caller knows
     * the result was consumed; any other code returns false without effect. A result that arrives
     * in an unexpected state is consumed and ignored. A cancel or any non-OK result stops the flow
     * and shows the generic error.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        boolean success;
        boolean bad = false;
        
        TLALogger.debug("GoogleLogin::onActivityResult: req=" + requestCode + " res=" + resultCode + " i=" + intent + " i.extars=" + DeviceUtils.describeExtras(intent));
        
        if (requestCode == RequestActivityCode.GOOGLE_CONNECTION_RESOLUTION.ordinal()) {
            TLALogger.debug("GoogleLogin::onActivityResult: google.conn.res - req=" + requestCode + " res=" + resultCode + " i=" + intent + " i.extars=" + DeviceUtils.describeExtras(intent));
            
            // The connection resolution is expected only while state is RESOLVING.
            if (this.state != State.RESOLVING) {
                TLALogger.debug("GoogleLogin::onActivityResult: google.conn.res - invalid state=" + this.state + " - will ignore");
                success = true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                TLALogger.debug("GoogleLogin::onActivityResult: google.conn.res - canceled");
                bad = true;
                success = true;
            } else if (resultCode != Activity.RESULT_OK) {
                TLALogger.debug("GoogleLogin::onActivityResult: google.conn.res - failed -  req=" + requestCode + " res=" + resultCode + " i=" + intent + " i.extars=" + DeviceUtils.describeExtras(intent));
                bad = true;
                success = true;
            } else {
                TLALogger.debug("GoogleLogin::onActivityResult: google.conn.res - succeeded");
                // Checking isConnecting avoids a second connect() on a client that is already
                // connecting; either way the flow goes back to CONNECTING.
                final GoogleApiClient c = this.getOrCreateApiClient();
                if (!c.isConnecting()) {
                    c.connect();
                    this.connectionState = StateConnection.CONNECTING;
                }
                this.state = State.CONNECTING;
                success = true;
            }
        } else if (requestCode == RequestActivityCode.GOOGLE_CODE_RESOLUTION.ordinal()) {
            TLALogger.debug("GoogleLogin::onActivityResult: google.code.res - req=" + requestCode + " res=" + resultCode + " i=" + intent + " i.extars=" + DeviceUtils.describeExtras(intent));
            
            if (this.state != State.GETTING_CODE && this.state != State.GETTING_CODE_FOR_SIGNUP) {
                TLALogger.debug("GoogleLogin::onActivityResult: google.code.res - invalid state=" + this.state + " - will ignore");
                success = true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                TLALogger.debug("GoogleLogin::onActivityResult: google.code.res - canceled");
                bad = true;
                success = true;
            } else if (resultCode != Activity.RESULT_OK) {
                TLALogger.debug("GoogleLogin::onActivityResult: google.code.res - failed -  req=" + requestCode + " res=" + resultCode + " i=" + intent + " i.extars=" + DeviceUtils.describeExtras(intent));
                bad = true;
                success = true;
            } else {
                TLALogger.debug("GoogleLogin::onActivityResult: google.code.res - succeeded");
                // No task starts here. state stays GETTING_CODE or GETTING_CODE_FOR_SIGNUP with
                // runningTask null, and onActivate reads that as the cue to run startGettingCode
                // again.
                success = true;
            }
        } else {
            success = false;
        }
        
        // stop() must come before showError, because resetState dismisses the dialog and drops
        // pendingError, which would erase the error just shown.
        if (bad) {
            this.stop();
            this.showError(0, 0, null, null);
        }
        
        return success;
    }
    
    /**
     * stop() resets the whole flow, not only the task; nothing happens when no task is running.
     */
    public void stopAllTasks() {
        if (this.runningTask != null) {
            TLALogger.debug("GoogleLogin::stopAllTasks: will stop");
            this.stop();
        }
    }
    
    public boolean isRunning() {
        return this.state != State.NONE;
    }

    /**
     * Returns false if the flow was already idle, and true if an active flow was reset.
     */
    public boolean stop() {
        return this.resetState(true);
    }
    
    /**
     * Returns the flow to NONE and clears every request field. With allowPlatformReset and a
     * connected client, it also clears the cached token and the default account, and revokes
     * access.
     */
    private boolean resetState(final boolean allowPlatformReset) {
        if (this.state == State.NONE) return false;
        
        TLALogger.debug("GoogleLogin::stop: st=" + this.state + " st.conn=" + connectionState +
                " has.t=" + (this.runningTask != null));
        
        // Captured before the fields are cleared, so the token can still be removed from the
        // Google cache below.
        final String code = this.authCode;
        
        this.state = State.NONE;
        
        this.apiTarget = null;
        this.accountName = null;
        this.userName = null;
        this.password= null;
        this.passwordAllowed = false;
        this.inviteCode = null;
        this.userRole = null;
        this.sendStats = false;
        this.allowSignup = false;
        this.authCode = null;
        // Cancelling the task and nulling the field lets a new step start at once.
        if (this.runningTask != null) {
            this.runningTask.cancel();
            this.runningTask = null;
        }

        this.connectionState = StateConnection.NONE;
        
        // The client is detached first so nothing reuses it; getOrCreateApiClient will build a
        // fresh one using the account name current at that time.
        final GoogleApiClient c = this.apiClient;
        this.apiClient = null;
        
        if (c != null) {
            // Unregistering before disconnecting keeps callbacks from this old client from
            // reaching the reset instance.
            if (c.isConnectionCallbacksRegistered(connectionCallbacks)) {
                c.unregisterConnectionCallbacks(connectionCallbacks);
            }
            if (c.isConnectionFailedListenerRegistered(connectionFailedListener)) {
                c.unregisterConnectionFailedListener(connectionFailedListener);
            }

            // Revocation needs a live connection; a client that is not connected is only
            // disconnected.
            if (allowPlatformReset && c.isConnected()) {
                if (code != null) {
                    GoogleAuthUtil.clearToken(this.host.getContext(), code);
                }
                Plus.AccountApi.clearDefaultAccount(c);
                // The result of the revocation goes to GoogleLoginStopResultCallback.
                Plus.AccountApi.revokeAccessAndDisconnect(c).setResultCallback(new GoogleLoginStopResultCallback(this));
            }
            
            c.disconnect();
        }

        // Also drops any open dialog or deferred error, which is why callers show their error only
        // after stop().
        this.dismissErrorDialog();
        this.pendingError = null;
        
        return true;
    }
    
    /**
     * Starts a new flow after resetting any current one. If Play services are unavailable, only
     * the error is shown and state stays NONE; otherwise the fields are stored and the client
     * connects.
     */
    public void start(final TLApiTarget api, final String account,
            final String tingLinkName,
            final String tingLinkPassword, final boolean tlPasswordAllowed, final String inviteCode,
            final TLUserRole userRole, final boolean sendStats) {
        TLALogger.debug("GoogleLogin::start: t=" + api);
        TLALogger.debugSensitive("GoogleLogin::start: t=" + api +
                " acc[" + account + "]" +
                " username[" + tingLinkName + "]" + " password.set=" + (!CommonUtils.isEmpty(tingLinkPassword)) + " inviteCode[" + inviteCode + "]" +
                " user.role=" + userRole +
                " send.stats=" + sendStats);

        this.stop();
        
        final int avail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.host.getContext());
        TLALogger.debug("GoogleLogin::start: avail=" + avail);
        // avail is a ConnectionResult code passed as err_g, so showError can offer the Play
        // services dialog for it.
        if (avail != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(avail)) {
                TLALogger.debug("GoogleLogin::start: avail=" + avail + " - can recover");
            }
            this.showError(avail, 0, null, null);
        } else {
            this.apiTarget = api;
            // Empty strings become null, so the later null checks (allowSignup, the display-name
            // fetch and startSignup) treat them as absent.
            this.accountName = CommonUtils.nullIfEmpty(account);
            this.userName = CommonUtils.nullIfEmpty(tingLinkName);
            this.password = CommonUtils.nullIfEmpty(tingLinkPassword);
            this.passwordAllowed = tlPasswordAllowed;
            this.inviteCode = CommonUtils.nullIfEmpty(inviteCode);
            this.userRole = userRole;
            this.sendStats = sendStats;
            // An immediate signup after an unknown-user reply is allowed only when the caller
            // supplied a user name.
            this.allowSignup = (this.userName != null);
            // The client is built after accountName is set, because getOrCreateApiClient reads the
            // name at build time; stop() above dropped any old client.
            this.getOrCreateApiClient().connect();
            this.connectionState = StateConnection.CONNECTING;
            this.state = State.CONNECTING;
        }

        this.host.refreshUi();
    }

    /**
     * Builds the client once and caches it until resetState. The client requests Plus.API and
     * every scope in TLAApplication.OAUTH_SCOPES.
     */
    @SuppressWarnings("deprecated")
    private GoogleApiClient getOrCreateApiClient() {
        if (this.apiClient == null) {
            final GoogleApiClient.Builder b = new GoogleApiClient.Builder(this.host.getActivity());
            b.addConnectionCallbacks(this.connectionCallbacks);
            b.addOnConnectionFailedListener(this.connectionFailedListener);
            
            b.addApi(Plus.API);
            for (final String s : TLAApplication.OAUTH_SCOPES) {
                b.addScope(new Scope(s));
            }
            
            if (this.accountName != null) {
                // When no name is stored, no account is set on the builder.
                b.setAccountName(this.accountName);
            }
            
            this.apiClient = b.build();
        }
        
        return this.apiClient;
    }

    private void dismissErrorDialog() {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
    }
    
    /**
     * Picks the text in this order: msg if it is non-empty; then the err_t string resource if
     * err_t is positive and the string is non-empty; then a Play services dialog for err_g; then
     * the Play services error string; then the generic Google error resource. For example, with
     * msg null, err_t 0 and err_g 0 on a fragment host, no dialog is made and the generic text
     * goes to showLoginError.
     */
    @SuppressWarnings("deprecation")
    final void showError(final int err_g, final int err_t, final String msg, final HelperLogin.LoginError loginError) {
        TLALogger.debug("GoogleLogin::showError: err.g=" + err_g + " err.t=" + err_t + " msg[" + msg + "] + det: " + loginError + " act=" + this.host.isActivated());
        
        // Nothing can be shown while the host is inactive, so the arguments are kept in
        // pendingError for onActivate.
        if (!this.host.isActivated()) {
            final PendingError e = new PendingError();
            e.errorCode = err_g;
            e.errorType = err_t;
            e.message = msg;
            e.detail = loginError;
            this.pendingError = e;
            return;
        }

        // At most one error dialog is open at a time.
        this.dismissErrorDialog();

        String errorStr;
        Dialog dialog = null;
        if (!TextUtils.isEmpty(msg)) {
            errorStr = msg;
        } else if (err_t > 0 && !TextUtils.isEmpty(errorStr = this.host.getTLApp().getString(err_t))) {
            // message taken from the string resource
        } else {
            // The Play services dialog is used for recoverable codes, or for any code when the
            // host does not display errors through fragments.
            if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(err_g) || !this.host.usesFragments()) {
                dialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(err_g, this.host.getActivity(), 0);
                if (dialog == null) {
                    TLALogger.debug("GoogleLogin::showError: err.g=" + err_g + " - no dialog created");
                }
            }
            if (dialog != null) {
                // The Play services dialog carries its own text.
                errorStr = null;
            } else {
                // err_g 0 is skipped here and goes straight to the generic resource text.
                errorStr = (err_g != 0) ? com.google.android.gms.common.GooglePlayServicesUtil.getErrorString(err_g) : null;
                if (TextUtils.isEmpty(errorStr)) {
                    errorStr = this.host.getTLApp().getString(R.string.error_logging_google_generic);
                }
            }
        }
        
        // Fragment hosts display the text themselves, and no dialog is tracked; other hosts get a
        // plain AlertDialog with an OK button.
        if(dialog == null) {
            if(this.host.usesFragments()) {
                this.host.showLoginError(errorStr, loginError);
                return;
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
                builder.setMessage(errorStr);
                builder.setPositiveButton(android.R.string.ok, null);
                dialog = builder.create();
            }
        }
        
        dialog.setOnDismissListener(new GoogleLoginDialogDismissListener(this, dialog));
        dialog.show();
        // Kept so dismissErrorDialog, called from a later showError or from resetState, can close
        // it.
        this.errorDialog = dialog;
    }
    
    /**
     * Fetches an OAuth token in the background for the login or signup path. Being inactive or not
     * yet connected is not an error: the call does nothing, and onActivate tries again later. A
     * task already running counts as a failure.
     */
    final void startGettingCode(final boolean forSignup) {
        TLALogger.debug("GoogleLogin::startGettingCode: forsignup=" + forSignup);
        
        boolean bad = false;
        if (!this.host.isActivated()) {
            bad = false;
            TLALogger.debug("GoogleLogin::startGettingCode: not activated");
        } else if (this.connectionState != StateConnection.CONNECTED) {
            TLALogger.debug("GoogleLogin::startGettingCode: not connected yet");
        } else {
            if (this.runningTask != null) {
                TLALogger.debug("GoogleLogin::startGettingCode: task is in progress");
                bad = true;
            } else {
                // The previous token is cleared from the Google cache so getToken does not return
                // the same token again.
                if (this.authCode != null) {
                    final String c = this.authCode;
                    this.authCode = null;
                    GoogleAuthUtil.clearToken(this.host.getContext(), c);
                }
                
                // Builds the scope as "oauth2:" followed by the scopes joined with spaces; scopes
                // a and b give "oauth2:a b".
                final StringBuilder scope = new StringBuilder();
                scope.append("oauth2:");
                boolean b = false;
                for (final String s : TLAApplication.OAUTH_SCOPES) {
                    if (b) {
                        scope.append(' ');
                    } else {
                        b = true;
                    }
                    scope.append(s);
                }
    
                // The display name is fetched only for a login with no user name. No extras Bundle
                // is passed, so the task uses the three-argument getToken.
                final GetCodeTask t = new GetCodeTask(this, this.host.getContext(), this.accountName, scope.toString(),
                        null, this.apiClient, forSignup, !forSignup && this.userName == null);
                t.execute(EXECUTOR, new Void[0]);
                this.runningTask = t;
                // Set together with runningTask; the two together stop onActivate from starting a
                // second retrieval.
                this.state = (forSignup == false) ? State.GETTING_CODE : State.GETTING_CODE_FOR_SIGNUP;
                bad = false;
            }
        }
        
        if (bad) {
            this.stop();
            this.showError(0, 0, null, null);
        }

        this.host.refreshUi();
    }
    
    /**
     * Handles the GetCodeTask outcome. A token moves on to startSignup or startLogin. An
     * IOException maps to the network error text, a recoverable auth error launches Google's
     * resolution activity, and any other failure ends with the generic error.
     */
    private void onGettingCodeCompleted(final String accountName, final String
            code, Throwable exception, final String personName, final boolean forSignup) {
        TLALogger.debug("GoogleLogin::onGettingCodeCompleted: has.c=" + !TextUtils.isEmpty(code) + " exc=" + exception + " forsignup=" + forSignup);
        
        TLALogger.debugSensitive("GoogleLogin::onGettingCodeCompleted: acc[" + accountName + "] exc=" + exception + " name[" + personName + "] forsignup=" + forSignup);
        
        this.runningTask = null;
        this.authCode = TextUtils.isEmpty(code) ? null : code;
        
        // The Google display name fills in the user name only on the login path and only when none
        // was given, so later signup steps can use it.
        if (!forSignup && !TextUtils.isEmpty(personName) && this.userName == null) {
            this.userName = personName;
        }
        
        int errorType = 0;
        boolean bad = false;
        if (this.authCode != null) {
            TLALogger.debug("GoogleLogin::onGettingCodeCompleted: got code");
            TLALogger.debug("GoogleLogin::onGettingCodeCompleted: got code");
            if (forSignup) {
                this.startSignup();
            } else {
                this.startLogin();
            }
        } else {
            TLALogger.debug("GoogleLogin::onGettingCodeCompleted: failed " + exception);
            bad = true;
            if (exception instanceof IOException) {
                errorType = R.string.error_network;
            } else if (exception instanceof UserRecoverableAuthException) {
                final Intent intent = ((UserRecoverableAuthException)exception).getIntent();
                try {
                    // If the launch works, the result comes back through onActivityResult with
                    // GOOGLE_CODE_RESOLUTION, so the flow is not stopped here.
                    this.host.launchActivityForResult(intent, RequestActivityCode.GOOGLE_CODE_RESOLUTION.ordinal());
                    bad = false;
                } catch (final Exception e) {
                    TLALogger.debug("GoogleLogin::onGettingCodeCompleted: startActivityForResult(" + DeviceUtils.describeExtras(intent) + ") failed", e);
                }
            } else if (exception instanceof GoogleAuthException) {
            }
        }
        
        if (bad) {
            this.stop();
            this.showError(0, errorType, null, null);
        }
        
        this.host.refreshUi();
    }
    
    /**
     * Sends the token to the app API as a GoogleTokenRequest inside a LoginTask and moves to
     * LOGIN. Like startGettingCode, it does nothing when the host is inactive or the client is not
     * connected.
     */
    private void startLogin() {
        boolean bad = false;
        if (!this.host.isActivated()) {
            bad = false;
            TLALogger.debug("GoogleLogin::startLogin: not activated");
        } else if (this.connectionState != StateConnection.CONNECTED) {
            TLALogger.debug("GoogleLogin::startLogin: not connected yet");
        } else {
            if (this.runningTask != null) {
                TLALogger.debug("GoogleLogin::startLogin: task is in progress");
                bad = true;
            } else {
                // Each missing precondition ends the flow with the generic error.
                if (this.authCode == null) {
                    TLALogger.debug("GoogleLogin::startLogin: no code");
                    bad = true;
                } else if (this.apiTarget == null) {
                    TLALogger.debug("GoogleLogin::startLogin: no api target");
                    bad = true;
                } else {
                    final GoogleTokenRequest r = new GoogleTokenRequest(this.host.getTLApp().getConnector().api, this.apiTarget);
                    r.setExtraFlags(ApiCallCounter.tokenCounts);
                    r.setGoogleAccessToken(this.authCode);
                    final HelperLogin.LoginTask t = new HelperLogin.LoginTask(new GoogleLoginHelperResultListenerAdapter(this),
                            this.host.getTLApp(), this.apiTarget, false, r, false, false);
                    t.execute(EXECUTOR, new Void[0]);
                    this.runningTask = t;
                    this.state = State.LOGIN;
                    bad = false;
                }
            }
        }
        
        if (bad) {
            this.stop();
            this.showError(0, 0, null, null);
        }
        
        this.host.refreshUi();
    }
    
    /**
     * Like startLogin, but sends a SignUpGoogleRequest with name, password, invite code and role,
     * and moves to SIGNUP. It needs a non-empty user name as well as a token and an API target.
     */
    private void startSignup() {
        boolean bad = false;
        
        if (!this.host.isActivated()) {
            bad = false;
            TLALogger.debug("GoogleLogin::startSignup: not activated");
        } else if (this.connectionState != StateConnection.CONNECTED) {
            TLALogger.debug("GoogleLogin::startSignup: not connected yet");
        } else {
            if (this.runningTask != null) {
                TLALogger.debug("GoogleLogin::startSignup: task is in progress");
                bad = true;
            } else {
                if (this.authCode == null) {
                    TLALogger.debug("GoogleLogin::startSignup: no code");
                    bad = true;
                } else if (TextUtils.isEmpty(this.userName)) {
                    TLALogger.debug("GoogleLogin::startSignup: no user name");
                    bad = true;
                } else if (this.apiTarget == null) {
                    TLALogger.debug("GoogleLogin::startSignup: no api target");
                    bad = true;
                } else {
                    final SignUpGoogleRequest r = new SignUpGoogleRequest(this.host.getTLApp().getConnector().api, this.apiTarget);
                    r.setExtraFlags(ApiCallCounter.tokenCounts);
                    r.setName(this.userName);
                    r.setPassword(this.password);
                    r.setInviteCode(this.inviteCode);
                    r.setRole(this.userRole);
                    r.setGoogleAccessToken(this.authCode);
                    // For signup, the task also receives the signup flag, sendStats and
                    // passwordAllowed.
                    final HelperLogin.LoginTask t = new HelperLogin.LoginTask(new GoogleLoginHelperResultForwarder(this), this.host.getTLApp(), this.apiTarget,
                            true, r, this.sendStats, this.passwordAllowed);
                    t.execute(EXECUTOR, new Void[0]);
                    this.runningTask = t;
                    this.state = State.SIGNUP;
                    bad = false;
                }
            }
        }
        
        if (bad) {
            this.stop();
            this.showError(0, 0, null, null);
        }
        
        this.host.refreshUi();
    }

    /**
     * Handles a login or signup result after host.processTokenResult has turned it into a
     * LoginError.
     */
    void onGettingTokenCompleted(final HelperLogin.LoginResult loginResult) {
        TLALogger.debug("GoogleLogin::onGettingTokenCompleted: res:" + loginResult);

        boolean bad = false;
        boolean failed = true;
        this.runningTask = null;
        final HelperLogin.LoginError e = this.host.processTokenResult(loginResult);
        String m = null;

        // On success, bad is set only so that stop() resets the flow; failed stays false, so no
        // error is shown.
        if (e.isSucceeded()) {
            bad = true;
            failed = false;
            TLALogger.debug("GoogleLogin::onGettingTokenCompleted: succeeded");
        } else {
            TLALogger.debug("GoogleLogin::onGettingTokenCompleted: s=" + loginResult.signup + " failed: " + e);
            
            // An unknown user on the login path becomes a signup. It happens directly, with a new
            // signup token, when allowSignup is set; otherwise it goes through the host's signup
            // screen. If the host cannot open that screen, the error message is shown.
            if (!loginResult.signup && e.code == HelperLogin.Code.UNKNOWN_USER) {
                if (this.allowSignup) {
                    TLALogger.debug("GoogleLogin::onGettingTokenCompleted: unknown user - will try to signup immediately");
                    // runningTask was cleared above, so startGettingCode can start the new task.
                    this.startGettingCode(true);
                } else if (this.host.startSignupScreen(this.apiTarget, this.accountName, this.userName)) {
                    TLALogger.debug("GoogleLogin::onGettingTokenCompleted: unknown user - will try to signup in separate screen");
                    this.stop();
                } else {
                    TLALogger.debug("GoogleLogin::onGettingTokenCompleted: unknown user - failed to signup in separate screen");
                    bad = true;
                    m = e.message;
                }
            } else {
                m = e.message;
                bad = true;
            }
        }

        if (bad) {
            this.stop();
            if (failed) {
                this.showError(0, 0, m, e);
            }
        }
        
        this.host.refreshUi();
    }

    /**
     * Arguments of a showError call held back until the host is activated.
     */
    private static class PendingError {
        public int errorCode;
        public int errorType;
        public String message;
        public HelperLogin.LoginError detail;
    }
    
    /**
     * What the flow needs from its screen: context and activity, activation status, launching
     * activities for results, UI refresh, error display, the signup screen and token-result
     * processing.
     */
    public interface GoogleLoginHost {
        Context getContext();
        TLAApplication getTLApp();
        Activity getActivity();
        
        boolean isActivated();
        boolean usesFragments();
        
        void startIntentSenderForResult(final IntentSender intent, final int requestCode,
                final Intent fillInIntent, final int flagsMask, final int flagsValues,
                final int extraFlags)
                throws IntentSender.SendIntentException;
        
        void launchActivityForResult(final Intent intent, final int requestCode);
        
        void refreshUi();
        
        void showLoginError(final String msg, final HelperLogin.LoginError err);
        
        boolean startSignupScreen(final TLApiTarget api, final String accountName, final String tingLinkName);
        
        HelperLogin.LoginError processTokenResult(final HelperLogin.LoginResult result);
    }
    
    /**
     * Ordinals are saved in the Bundle, so the order of these constants must stay fixed.
     */
    enum State {
        NONE,
        CONNECTING,
        RESOLVING,
        GETTING_CODE,
        LOGIN,
        GETTING_CODE_FOR_SIGNUP,
        SIGNUP;
    }
    
    /**
     * Also saved by ordinal, so the order of these constants must stay fixed too.
     */
    enum StateConnection {
        NONE,
        CONNECTING,
        CONNECTION_FAILED,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }
    
    /**
     * Off the main thread, optionally fetches the Plus display name and then the OAuth token, and
     * reports both to onGettingCodeCompleted.
     */
    private static class GetCodeTask extends BackgroundTask<Void, Void, String> {
        private String personName;
        private GoogleLogin login;
        private Context context;
        private String accountName;
        private String scope;
        private Bundle extras;
        private GoogleApiClient apiClient;
        private boolean fetchPerson;
        private boolean forSignup;
        
        public GetCodeTask(final GoogleLogin forwarder, final Context context, final String accountName, final String scope, final Bundle extras,
                final GoogleApiClient apiClient,
                final boolean forSignup, final boolean fetchUserName) {
            this.login = forwarder;
            this.context = context;
            this.accountName = accountName;
            this.scope = scope;
            this.extras = extras;
            this.apiClient = apiClient;
            this.forSignup = forSignup;
            this.fetchPerson = fetchUserName;
        }
        
        @Override
        protected String doInBackground(final Void... params) throws GoogleAuthException, IOException {
            if (this.fetchPerson) {
                // Uses the client passed in; a null person just leaves personName null.
                final Person person = Plus.PeopleApi.getCurrentPerson(this.apiClient);
                if (person == null) {
                    TLALogger.debug("GoogleLogin::TaskGetCode::doInBackgroundOrFail: no person");
                } else {
                    this.personName = person.getDisplayName();
                    if (!TextUtils.isEmpty(this.personName)) {
                    }
                }
            }
            
            // getToken can throw GoogleAuthException or IOException; onPostExecute reads the
            // outcome from result.value and result.error.
            return (this.extras != null) ? GoogleAuthUtil.getToken(this.context, this.accountName, this.scope, this.extras)
                    : GoogleAuthUtil.getToken(this.context, this.accountName, this.scope);
        }
        
        @Override
        protected void onPostExecute(final TaskResult<String> result) {
            TLALogger.debug("GoogleLogin::TaskGetCode::onPostExecute: result: " + result);
            if (this.login != null) {
                
                Throwable exc = null;
                String code = null;
                // A null result becomes a non-null exception, so onGettingCodeCompleted takes its
                // generic failure path with errorType 0.
                if (result == null) {
                    exc = new IllegalAccessError();
                } else {
                    code = result.value;
                    exc = result.error;
                }
                
                this.login.onGettingCodeCompleted(this.accountName, code, exc, this.personName, this.forSignup);
            }
        }
    }
}
