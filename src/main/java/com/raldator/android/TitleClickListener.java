package com.raldator.android;

import android.view.View;

import com.raldator.android.app.ActionBarSpec;
import com.raldator.android.app.BaseFragment;

/**
 * Forwards a tap on the title view to the current fragment's action bar spec as its primary
 * action. Nothing happens when no fragment is current or the fragment has no spec.
 */
class TitleClickListener implements View.OnClickListener {
    final TitleBarController titleBar;

    TitleClickListener(TitleBarController titleBar) {
        this.titleBar = titleBar;
    }

    @Override
    public void onClick(View v) {
        BaseFragment current = titleBar.activity.getNavigator().getCurrentFragment();

        if(current != null) {
            ActionBarSpec spec = current.getActionBar();
            if(spec != null) {
                spec.performPrimaryAction();
            }
        }
    }
}
