package com.raldator.android;

import android.view.View;

import com.raldator.android.app.ActionBarSpec;
import com.raldator.android.app.BaseFragment;

/**
 * Sends a long press on the title view to the current fragment's action bar spec as its long
 * action, if there is a current fragment with a spec.
 */
class TitleLongClickListener implements View.OnLongClickListener {
    final TitleBarController titleBar;

    TitleLongClickListener(TitleBarController titleBar) {
        this.titleBar = titleBar;
    }

    @Override
    public boolean onLongClick(View v) {
        BaseFragment current = titleBar.activity.getNavigator().getCurrentFragment();

        if(current != null) {
            ActionBarSpec spec = current.getActionBar();
            if(spec != null) {
                spec.performLongAction();
            }
        }
        // Returning true consumes the press even when nothing ran, so no click follows it.
        return true;
    }
}
