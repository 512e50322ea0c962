/*
 * Opens the password login screen through the navigator of the first-run fragment, which is
 * reached through the adapter's owner.
 */
package com.raldator.android.fragments;

import android.view.View;

class LoginClickListener implements View.OnClickListener {

    final FtuPagerAdapter owner;

    LoginClickListener(FtuPagerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.owner.getAppActivity().getNavigator().go(LoginPasswordFragment.class, 0, null, null);
    }
}
