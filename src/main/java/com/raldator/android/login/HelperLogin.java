/*
 * Runs the login or sign-up sequence on a background task and reports it to a listener as a
 * LoginResult. LoginTask builds its requests in the constructor. doInBackground then runs, in
 * order: an optional invite-code check, the token request, the profile request using the returned
 * access token, a settings update for sign-up, and a features request. The completion code of the
 * first failing required step is returned; the settings and features steps cannot turn a
 * successful login into a failure. LoginError and Code describe failures for the UI, and
 * Code.hasBrief decides whether a description resource exists.
 */
package com.raldator.android.login;

import static com.raldator.common.root.CommonUtils.isEmpty;
import static com.raldator.common.root.CommonUtils.nullIfEmpty;

import android.support.annotation.StringRes;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.AppFeatures;
import com.raldator.common.protocol.GetFeaturesRequest;
import com.raldator.common.protocol.SignUpRequest;
import com.raldator.common.protocol.TLApiRequestInviteCodeGetInfo;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.protocol.TLUserRole;
import com.raldator.common.protocol.TokenRequest;
import com.raldator.common.protocol.UserProfileRequest;
import com.raldator.common.protocol.UserSettings;
import com.raldator.common.protocol.UserSettingsRequest;
import com.raldator.common.root.TLRequestCompletion;

public class HelperLogin {

    /**
     * Starts as GENERIC, so a fresh instance counts as failed until code is set to SUCCEEDED.
     */
    public static class LoginError {
        public Code code = Code.GENERIC;
        public String message;
        public InfoType info;

        @Override
        public String toString() {
            return "{c:" + code + ", msg[" + message + "], info[" + info + "]}";
        }

        public boolean isSucceeded() {
            return code == Code.SUCCEEDED;
        }
    }

    public enum InfoType {
        NONE,
        LOGIN,
        EMAIL,
        NAME,
        PASSWORD,
        INVITE_CODE,
    }

    public enum Code {
        SUCCEEDED,
        GENERIC,
        UNKNOWN_USER,
        /**
         * Every constant here uses the no-argument constructor, so each has mBrief 0 and hasBrief
         * returns false.
         */
        ACCOUNT_LOCKED(),
        ;

        public final @StringRes int mBrief;

        Code(@StringRes int res) {
            mBrief = res;
        }

        Code() {
            this(0);
        }

        public boolean hasBrief() {
            // Zero means no resource; any positive value is treated as a string resource id.
            return mBrief > 0;
        }

        public static boolean hasBrief(Code code) {
            // Null-safe form used by the dialog code, which may hold a null code.
            return code != null && code.hasBrief();
        }
    }

    /**
     * Immutable bundle of the task's inputs, requests and outcome, handed to the listener. The
     * request objects carry their own responses and error details.
     */
    public static class LoginResult {

        public final TLApiTarget target;
        public final boolean signup;
        public final TLRequestCompletion completion;
        public final TLApiRequestInviteCodeGetInfo inviteRequest;
        public final TokenRequest tokenRequest;
        public final UserProfileRequest profileRequest;
        public final AppFeatures profile;
        public final boolean sendStats;
        public final boolean inviteSet;
        public final boolean pwdSet;
        public final boolean pwdAllowed;
        public final TLUserRole roleRequest;

        public LoginResult(TLApiTarget target, boolean signup, TLRequestCompletion completion, TLApiRequestInviteCodeGetInfo inviteRequest, TokenRequest tokenRequest, UserProfileRequest profileRequest, AppFeatures appFeatures, boolean sendStats, boolean inviteSet, boolean pwdSet, boolean pwdAllowed, TLUserRole roleRequest) {
            this.target = target;
            this.signup = signup;
            this.completion = completion;
            this.inviteRequest = inviteRequest;
            this.tokenRequest = tokenRequest;
            this.profileRequest = profileRequest;
            this.profile = appFeatures;
            this.sendStats = sendStats;
            this.inviteSet = inviteSet;
            this.pwdSet = pwdSet;
            this.pwdAllowed = pwdAllowed;
            this.roleRequest = roleRequest;
        }

        @Override
        public String toString() {
            return "{t:" + target + ", signup:" + signup + ", code:" + completion + ", sendstats:" + sendStats + ", inviteSet:" + inviteSet + ", pwdSet:" + pwdSet + ", pwdAllowed:" + pwdAllowed + ", roleReq:" + roleRequest + "}";
        }
    }

    /**
     * Single-use: its requests are created once in the constructor and filled by doInBackground.
     * detach drops the listener so a late result is discarded.
     */
    public static class LoginTask extends BackgroundTask<Void, Void, TLRequestCompletion> {

        public interface LoginResultListener {

            void onResult(LoginResult result);
        }

        private final TLApiTarget target;
        private final boolean signup;
        private final TLHttpClient executor;
        private final TLAConnector connector;
        private final TokenRequest tokenRequest;
        private final UserProfileRequest profileRequest;
        private final boolean sendStats;
        private final boolean pwdSet;
        private final String inviteCode;
        private final boolean hasInvite;
        private final TLApiRequestInviteCodeGetInfo inviteRequest;
        private final boolean pwdAllowed;
        private final boolean roleRequested;
        private final TLUserRole role;
        private final boolean autoLogin;
        private LoginResultListener listener;
        private AppFeatures profile;

        public LoginTask(LoginResultListener listener, TLAApplication app, TLApiTarget target, boolean signup, TokenRequest tokenRequest, boolean sendStats, boolean roleRequested) {

            this.listener = listener;
            this.target = target;
            this.signup = signup;

            executor = app.getEngineHttp();
            connector = app.getConnector();

            this.tokenRequest = tokenRequest;
            // Sign-up extras (invite code, password, role) are read only when signup is set and
            // the token request is a SignUpRequest; otherwise they stay null or false.
            SignUpRequest signUpRequest = signup && (this.tokenRequest instanceof SignUpRequest) ? ((SignUpRequest) this.tokenRequest) : null;
            profileRequest = new UserProfileRequest(connector.api, target);
            profileRequest.setScopes(UserProfileRequest.defaultScopes);
            profileRequest.setUserId("me");
            this.sendStats = sendStats;

            pwdSet = app.getPrefs().isSignupValidateInviteCode();

            // nullIfEmpty makes an empty invite code count as no invite, so hasInvite is false.
            inviteCode = (signUpRequest != null ? nullIfEmpty(signUpRequest.getInviteCode()) : null);

            hasInvite = (inviteCode != null);

            // The invite is checked on the server only when the prefs ask to validate sign-up
            // invite codes via the back-end; otherwise no invite request is made.
            if (hasInvite && pwdSet) {
                inviteRequest = new TLApiRequestInviteCodeGetInfo(connector.api, target);
                inviteRequest.setInviteCode(inviteCode);
            } else {
                inviteRequest = null;
            }

            // True only for a sign-up request whose password is non-empty.
            pwdAllowed = (signUpRequest != null) && !isEmpty(signUpRequest.getPassword());

            this.roleRequested = roleRequested;
            this.role = (signUpRequest != null ? signUpRequest.getRole() : null);

            // Always false here.
            autoLogin = false;
        }

        @Override
        protected TLRequestCompletion doInBackground(Void... voids) {

            // Any path that leaves this null is mapped to ERROR_INTERNAL on the last line.
            TLRequestCompletion code = null;

            // The invite check runs first and ends the sequence on failure, so no token is
            // requested for a rejected invite.
            if (inviteRequest != null) {
                code = executor.execute(inviteRequest);
                if (code != TLRequestCompletion.SUCCESS) {
                    TLALogger.error("HelperLogin::Task::doInBackgroundOrFail: get invite code info request failed [" + code + "] err: " + inviteRequest.getErrorDetails());
                    // Each branch of the invite check marks the request non-cacheable, however it
                    // ends.
                    inviteRequest.setCacheable(false);
                    return (code != null ? code : TLRequestCompletion.ERROR_INTERNAL);
                } else {
                    TLApiRequestInviteCodeGetInfo.Response response = (TLApiRequestInviteCodeGetInfo.Response) inviteRequest.getResponse();
                    // Example: a request that completes with SUCCESS but reports any response
                    // other than VALID yields ERROR_API.
                    if (response != TLApiRequestInviteCodeGetInfo.Response.VALID) {
                        TLALogger.error("HelperLogin::Task::doInBackgroundOrFail: invite code is invalid: " + response);
                        inviteRequest.setCacheable(false);
                        code = TLRequestCompletion.ERROR_API;
                        return (code != null ? code : TLRequestCompletion.ERROR_INTERNAL);
                    } else {
                        inviteRequest.setCacheable(false);
                    }
                }
            }

            // A failure here returns the token request's own code and skips the profile and later
            // steps.
            code = executor.execute(tokenRequest);

            if (code != TLRequestCompletion.SUCCESS) {
                TLALogger.error("HelperLogin::Task::doInBackgroundOrFail: token request failed [" + code + "] err: " + tokenRequest.getErrorDetails());
            } else {

                // This access token authorizes the profile, settings and features requests.
                final String accessToken = ((TokenRequest.TokenResponse) tokenRequest.getResponse()).accessToken;
                profileRequest.setAccessToken(accessToken);

                code = executor.execute(profileRequest);

                if (code != TLRequestCompletion.SUCCESS) {
                    TLALogger.error("HelperLogin::Task::doInBackgroundOrFail: getting ext profile failed [" + code + "] err[" + profileRequest.getErrorDetails() + "]");
                } else {

                    profileRequest.setCacheable(false);

                    // The user uuid from the profile addresses the settings update.
                    final String uuid = ((TLUser) profileRequest.getResponse()).mBrief.mUuid;

                    // Settings are written only on sign-up, with sendStats becoming the weekly
                    // email preference.
                    if (signup) {

                        final UserSettingsRequest settingsRequest = new UserSettingsRequest(connector.api, target);
                        settingsRequest.setAccessToken(accessToken);
                        settingsRequest.setUserId(uuid);

                        final UserSettings urs = new UserSettings();
                        urs.allowWeeklyEmail = sendStats;
                        urs.usedFlags = 2;

                        settingsRequest.setSettings(urs);
                        // A failure is only logged; code is overwritten with SUCCESS below, so
                        // sign-up still succeeds.
                        code = executor.execute(settingsRequest);
                        if (code != TLRequestCompletion.SUCCESS) {
                            TLALogger.error("HelperLogin::Task::doInBackgroundOrFail: updating user settings failed [" + code + "] err[" + settingsRequest.getErrorDetails() + "]");
                        }
                    }


                    final GetFeaturesRequest pr = new GetFeaturesRequest(connector.api, target);
                    pr.setAccessToken(accessToken);
                    // If the features request fails, profile stays null and the result still
                    // reports SUCCESS.
                    if (executor.execute(pr) == TLRequestCompletion.SUCCESS) profile = (AppFeatures) pr.getResponse();

                    code = TLRequestCompletion.SUCCESS;
                }
            }

            return (code != null ? code : TLRequestCompletion.ERROR_INTERNAL);
        }

        @Override
        protected void onPostExecute(TaskResult<TLRequestCompletion> result) {

            if (listener != null) {

                // A null TaskResult gives a null completion in LoginResult rather than an error
                // code.
                final TLRequestCompletion code = (result != null ? (TLRequestCompletion) result.value : null);

                // Not reached after detach, because the listener is then null.
                listener.onResult(new LoginResult(target, signup, code, inviteRequest, tokenRequest, profileRequest, profile, sendStats, hasInvite, pwdAllowed, roleRequested, role));
            }
        }

        public void detach() {
            this.listener = null;
        }
    }
}
