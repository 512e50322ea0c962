/*
 * Click listener that sends every tap on its view to the sign-up fragment's onSignUp, whichever
 * view was tapped.
 */
package com.raldator.android.fragments;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    BackClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        signUpBase.onSignUp();
    }
}
