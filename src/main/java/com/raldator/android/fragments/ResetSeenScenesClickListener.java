/*
 * Clears the stored remote seen-scenes set by writing null; the cast to Set selects that setter
 * overload for the null argument.
 */
package com.raldator.android.fragments;

import android.view.View;

import java.util.Set;

class ResetSeenScenesClickListener implements View.OnClickListener {

    final HelloWorldFragment owner;

    ResetSeenScenesClickListener(HelloWorldFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.getApp().getPrefs().setRemoteSeenScenes((Set) null);
    }
}
