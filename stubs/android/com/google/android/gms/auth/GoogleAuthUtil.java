// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base). The token for a
// Google account that Android's AccountManager holds is "stub-google-token:" + account name: the
// token the backend stand-in accepts for that account. Tokens are not cached, so there is nothing
// to clear.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return getToken(context, accountName, scope, null);
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException, GoogleAuthException {
        // Scope and extras are ignored, and unlike Play services this stub does not refuse a call
        // from the main thread.
        for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (a.name.equals(accountName)) {
                return "stub-google-token:" + a.name;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
    }
}
