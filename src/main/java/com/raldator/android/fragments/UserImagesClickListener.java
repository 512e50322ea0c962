/*
 * Opens the user's uploads screen when the connector reports the user as logged in; otherwise a
 * long toast says the user is not logged in yet.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.widget.Toast;

import com.raldator.android.MainActivity;

class UserImagesClickListener implements View.OnClickListener {

    final HelloWorldFragment owner;

    UserImagesClickListener(HelloWorldFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.getApp().getConnector().isLoggedIn(false)) {
            MainActivity.showMyUploads(this.owner, null, null);
        }
        else {
            Toast.makeText(this.owner.getAppContext(), "You're not logged in yet", Toast.LENGTH_LONG).show();
        }
    }
}
