// Stand-in for Google Play services' GoogleApiClient (play-services-base), used by the app's Google
// sign-in (social/google). Not the real library: it "connects" to the Google account that Android's
// AccountManager holds (the one set with setAccountName when it is there, else the first
// "com.google" account) and reports to the callbacks on the main thread, as the real client does.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Concrete here, while the real GoogleApiClient is abstract and is obtained from Builder.build().
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private String accountName;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** The stand-in has nothing to set up per API. */
        public Builder addApi(Api<?> api) {
            return this;
        }

        /** The stand-in's token does not depend on the scopes. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String requestedAccount;
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private final ArrayList<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private String connectedAccount;

    private GoogleApiClient(Builder b) {
        context = b.context;
        requestedAccount = b.accountName;
        connectionCallbacks = new ArrayList<>(b.connectionCallbacks);
        failedListeners = new ArrayList<>(b.failedListeners);
    }

    public void connect() {
        if (connecting || connectedAccount != null) return;
        connecting = true;
        // The connection is settled from AccountManager alone on a later main-thread turn, with no
        // binding to Play services.
        mainHandler.post(() -> {
            if (!connecting) return;
            connecting = false;
            connectedAccount = findAccount();
            if (connectedAccount != null) {
                for (ConnectionCallbacks c : new ArrayList<>(connectionCallbacks)) c.onConnected(null);
            } else {
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
                    // This failure never carries a resolution, so hasResolution() is false, unlike
                    // the real client, whose SIGN_IN_REQUIRED result normally carries a sign-in
                    // PendingIntent.
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connectedAccount = null;
    }

    public boolean isConnected() {
        return connectedAccount != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return connectionCallbacks.contains(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        connectionCallbacks.remove(listener);
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return failedListeners.contains(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    /** Stand-in only (for Plus.AccountApi): the account this client is connected with, or null. */
    public String getConnectedAccountName() {
        return connectedAccount;
    }

    private String findAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account a : accounts) {
            if (a.name.equals(requestedAccount)) return a.name;
        }
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
