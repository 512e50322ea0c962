/*
 * Click listener whose only action is to hide the soft keyboard, passing the tapped view to
 * ViewUtils.hideKeyboard.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;

class HideKeyboardClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    HideKeyboardClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        ViewUtils.hideKeyboard(v);
    }
}
