/*
 * Lets the password field's Go keyboard action start a login through tryLogin. Any other editor
 * action returns false, so the default handling still applies.
 */
package com.raldator.android.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PasswordEditorActionListener implements TextView.OnEditorActionListener {
    final LoginPasswordFragment fragment;

    PasswordEditorActionListener(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_GO) {
            fragment.tryLogin();

            handled = true;
        }

        return handled;
    }
}
