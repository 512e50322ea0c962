/*
 * Logs the user out through the app's connector when the test screen's logout button is tapped.
 */
package com.raldator.android.fragments;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {

    final HelloWorldFragment owner;

    LogoutClickListener(HelloWorldFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.getApp().getConnector().logout();
    }
}
