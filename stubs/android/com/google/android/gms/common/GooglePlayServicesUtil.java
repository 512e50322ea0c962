// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base). The stand-in
// services ship with the app, so they are always available and there is nothing the user can
// repair: no error is recoverable and there is no platform error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            // Any other code comes out unnamed here, whereas Play services names each of its
            // codes.
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
