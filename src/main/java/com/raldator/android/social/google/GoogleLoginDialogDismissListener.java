/*
 * Clears the login's errorDialog field when the dialog this listener was built for is dismissed;
 * the identity check leaves a different dialog stored in that field untouched.
 */
package com.raldator.android.social.google;

import android.app.Dialog;
import android.content.DialogInterface;

class GoogleLoginDialogDismissListener implements DialogInterface.OnDismissListener {

    final GoogleLogin login;
    final Dialog dialog;

    GoogleLoginDialogDismissListener(GoogleLogin login, Dialog dialog) {
        this.login = login;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        if (login.errorDialog == dialog)
            login.errorDialog = null;
    }
}
