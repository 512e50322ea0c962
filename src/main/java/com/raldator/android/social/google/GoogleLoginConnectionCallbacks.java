/*
 * Handles Google API client connection callbacks for a GoogleLogin by reading and writing its
 * state, connectionState, accountName and apiClient fields directly. On connect it records
 * CONNECTED and compares the account name the client reports with the one already stored, adopting
 * it when none is stored. It then either starts getting a code or stops the login with an error.
 * On suspension it asks the client to connect again and marks the connection CONNECTING.
 * onConnected ends by asking the host to refresh its UI.
 */
package com.raldator.android.social.google;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

class GoogleLoginConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    final GoogleLogin login;

    GoogleLoginConnectionCallbacks(GoogleLogin login) {
        this.login = login;
    }

    @Override
    public void onConnected(Bundle hint) {

        TLALogger.debug("GoogleLogin::mListenerConnection::onConnected: st=" + login.state + " hint: " + hint);

        TLALogger.debugSensitive("GoogleLogin::mListenerConnection::onConnected: st=" + login.state + " hint: " + hint +
                " name[" + com.google.android.gms.plus.Plus.AccountApi.getAccountName(login.apiClient) + "]");

        login.connectionState = GoogleLogin.StateConnection.CONNECTED;

        // Stays true only when a break leaves the block early, that is when the account name is
        // empty or differs from the stored one; both branches of the state check below clear it.
        boolean shouldStop = true;

        // The do/while(false) acts as a breakable block: each break skips the remaining checks and
        // falls through to the stop-and-error step.
        do {

            String accountName = com.google.android.gms.plus.Plus.AccountApi.getAccountName(login.apiClient);
            if (TextUtils.isEmpty(accountName)) {

                TLALogger.debug("GoogleLogin::mListenerConnection::onConnected: no account name");
                break;
            }

            // The first connect with no stored name adopts the client's account; after that the
            // client's account must match, or the error path runs.
            if (login.accountName == null) {
                login.accountName = accountName;
            }
            else if (!CommonUtils.equalsNullSafe(accountName, login.accountName)) {

                TLALogger.debug("GoogleLogin::mListenerConnection::onConnected: different account name");
                TLALogger.debugSensitive("GoogleLogin::mListenerConnection::onConnected: different account name: req[" + login.accountName + "] acc[" + accountName + "]");

                break;
            }

            // Only these three states lead to fetching a code; GETTING_CODE_FOR_SIGNUP passes true
            // to startGettingCode, the other two pass false.
            if (login.state == GoogleLogin.State.CONNECTING ||
                    login.state == GoogleLogin.State.GETTING_CODE ||
                    login.state == GoogleLogin.State.GETTING_CODE_FOR_SIGNUP) {

                login.startGettingCode(login.state == GoogleLogin.State.GETTING_CODE_FOR_SIGNUP);
                shouldStop = false;
            }
            else {

                // Any other state only logs and leaves the login running with no error shown.
                TLALogger.debug("GoogleLogin::mListenerConnection::onConnected: st=" + login.state + " hint: " + hint + " - do nothing");
                shouldStop = false;
            }

        } while (false);

        if (shouldStop) {
            login.stop();
            login.showError(0, 0, null, null);
        }

        login.host.refreshUi();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        TLALogger.debug("GoogleLogin::mListenerConnection::onConnectionSuspended: cause=" + cause);

        // Reconnects at once; connectionState stays CONNECTING until a later callback from this
        // client sets it again.
        login.apiClient.connect();
        login.connectionState = GoogleLogin.StateConnection.CONNECTING;
    }
}
