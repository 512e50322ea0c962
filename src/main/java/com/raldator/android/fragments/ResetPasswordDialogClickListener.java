/*
 * Handles the reset dialog's positive button so the dialog only closes on a valid email. It
 * validates the entered address and, on failure, shows an inline error and keeps the dialog open.
 * Otherwise it opens the reset-password web page for the fragment's API target, with the email as
 * the emailAddress parameter, and dismisses the dialog.
 */
package com.raldator.android.fragments;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.raldator.android.R;
import com.raldator.android.WebViewActivity2;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.http.UrlBuilder;
import com.raldator.common.protocol.TLApi;

class ResetPasswordDialogClickListener implements View.OnClickListener {
    final LoginPasswordFragment fragment;
    final EditText editText;

    ResetPasswordDialogClickListener(LoginPasswordFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        Pair<Boolean, Integer> res;

        boolean dismiss = false;
        EditText errorView = null;
        int errResId = 0;

        TLALogger.debug("FragmentLoginPassword::tryResetPassword::reset::onClick: ");

        // dialog is closed - this shouldn't happen
        if (!fragment.hasDialog()) {
            TLALogger.debug("FragmentLoginPassword::tryResetPassword::reset::onClick: no dialog?");
        }
        // validate
        else {
            // Cleared first so an error from an earlier click does not stay when this attempt
            // passes.
            editText.setError(null);

            String email = editText.getText().toString().trim();

            res = FragmentSignUpBase.validateEmail(email, "resetpwd");

            // broken email
            if (!res.first) {
                TLALogger.debug("FragmentLoginPassword::tryResetPassword::reset::onClick: invalid email");
                errResId = res.second;
                errorView = editText;
            }
            // request password reset
            else {
                dismiss = true;

                UrlBuilder builder = new UrlBuilder(
                    TLApi.WEBPAGE_RESET_PASSWORD.getUrl(fragment.target)
                );
                builder.params.put("emailAddress", email);

                FragmentWebView.Params params = new FragmentWebView.Params(
                    builder.build(),
                    fragment.getString(R.string.screen_reset_password_web_title)
                );
                WebViewActivity2.showFromFragment(fragment, params, null);
            }
        }


        if (dismiss) {
            fragment.dismissDialog();
        }
        // show error msg
        else if (null != errorView) {
            errorView.requestFocus();
            // A zero resource id sets no error text, though focus still moves to the field.
            errorView.setError((errResId > 0) ? fragment.getString(errResId) : null);
        }
    }
}
