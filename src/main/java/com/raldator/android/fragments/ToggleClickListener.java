/*
 * Click listener that flips the send-stats choice when no sign-up is in progress, marks the choice
 * as made by the user, and refreshes its view.
 */
package com.raldator.android.fragments;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    ToggleClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        if (!signUpBase.isInProgress()) {
            signUpBase.sendStats = !signUpBase.sendStats;
            signUpBase.sendStatsUser =true;
            signUpBase.updateSendStatsView();
        }
    }
}
