/*
 * Hides the soft keyboard for the clicked view; the login fragment installs it on its titled
 * content, so tapping outside the fields closes the keyboard.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;

class KeyboardDismissClickListener implements View.OnClickListener {
    final LoginPasswordFragment fragment;

    KeyboardDismissClickListener(LoginPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ViewUtils.hideKeyboard(v);
    }
}
