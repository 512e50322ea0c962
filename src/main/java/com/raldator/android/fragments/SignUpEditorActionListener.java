/*
 * Editor action listener that starts sign-up when the keyboard's Go action fires and reports the
 * action as consumed. Any other action returns false, so the text view handles it as usual.
 */
package com.raldator.android.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SignUpEditorActionListener implements TextView.OnEditorActionListener {

    final FragmentSignUpBase signUpBase;

    SignUpEditorActionListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed=false;
        if (actionId==EditorInfo.IME_ACTION_GO) {
            signUpBase.onSignUp();
            consumed=true;
        }
        return consumed;
    }
}
