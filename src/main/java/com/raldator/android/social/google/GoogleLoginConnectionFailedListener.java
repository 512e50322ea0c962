/*
 * Handles a failed Google API client connection for a GoogleLogin by first marking connectionState
 * as CONNECTION_FAILED. Unless the login is already at or past RESOLVING, it launches the
 * resolution the result offers or stops the login and shows an error. A launched resolution sets
 * the state to RESOLVING and shows no error; it goes out through the host under the
 * GOOGLE_CONNECTION_RESOLUTION request code.
 */
package com.raldator.android.social.google;

import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raldator.android.RequestActivityCode;
import com.raldator.android.common.root.TLALogger;

class GoogleLoginConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

    final GoogleLogin login;

    GoogleLoginConnectionFailedListener(GoogleLogin login) {
        this.login = login;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        TLALogger.debug("GoogleLogin::mListenerFailed::onConnectionFailed: res: " + result);

        login.connectionState = GoogleLogin.StateConnection.CONNECTION_FAILED;

        // showError stays true for a null result, a failed resolution launch or a result with no
        // resolution; errorCode is set only in the last case, so the other two report 0.
        boolean showError = true;
        int errorCode = 0;

        do {

            // Compares declaration order: RESOLVING and any constant declared after it skip all
            // handling and show no error.
            if (login.state.ordinal() >= GoogleLogin.State.RESOLVING.ordinal()) {
                TLALogger.debug("GoogleLogin::mListenerFailed::onConnectionFailed: skip it in st=" + login.state);
                showError = false;
                break;
            }

            if (result == null) {
                TLALogger.debug("GoogleLogin::mListenerFailed::onConnectionFailed: no result");
                break;
            }

            if (result.hasResolution()) {

                TLALogger.debug("GoogleLogin::mListenerFailed::onConnectionFailed: it has resolution");

                try {
                    // The request code is the enum's ordinal, so reordering RequestActivityCode
                    // changes the number sent here.
                    login.host.startIntentSenderForResult(result.getResolution().getIntentSender(),
                            RequestActivityCode.GOOGLE_CONNECTION_RESOLUTION.ordinal(), null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    TLALogger.warn("GoogleLogin::mListenerFailed::onConnectionFailed: resolution failed", e);
                    break;
                }

                // Reached only when sending did not throw; if it throws, the break leaves
                // showError true and the login is stopped instead.
                login.state = GoogleLogin.State.RESOLVING;
                showError = false;
                break;
            }

            errorCode = result.getErrorCode();
            TLALogger.debug("GoogleLogin::mListenerFailed::onConnectionFailed: no resolution for code=" + errorCode + " res: " + result);

        } while (false);

        if (showError) {
            login.stop();
            login.showError(errorCode, 0, null, null);
        }

        login.host.refreshUi();
    }
}
