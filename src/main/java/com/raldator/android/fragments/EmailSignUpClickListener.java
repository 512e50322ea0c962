package com.raldator.android.fragments;

import android.view.View;

/**
 * Opens email sign-up with no parameters.
 */
class EmailSignUpClickListener implements View.OnClickListener {

    final FtuPagerAdapter owner;

    EmailSignUpClickListener(FtuPagerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.owner.getAppActivity().getNavigator().go(FragmentSignUpPassword.class, 0, null, null);
    }
}
