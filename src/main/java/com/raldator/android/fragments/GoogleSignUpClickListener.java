/*
 * Starts the first-run fragment's Google login when the sign-up page's Google button is tapped.
 */
package com.raldator.android.fragments;

import android.view.View;

class GoogleSignUpClickListener implements View.OnClickListener {

    final FtuPagerAdapter owner;

    GoogleSignUpClickListener(FtuPagerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.owner.onGoogleLoginClicked();
    }
}
