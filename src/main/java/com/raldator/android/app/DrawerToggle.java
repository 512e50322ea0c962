/*
 * Drawer toggle that lets only the left drawer drive the action bar indicator. Opening or closing
 * any drawer still calls onDrawerStateChanged, which rebuilds the options menu. Opening also calls
 * the left or right hook. Slide events from other drawers are dropped so the indicator doesn't
 * move for them.
 */
package com.raldator.android.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class DrawerToggle extends ActionBarDrawerToggle {
    final ActivityBase activity;

    DrawerToggle(ActivityBase activity, Activity host, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(host, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // A close on the right drawer skips the superclass, so the indicator keeps the left
        // drawer's state.
        if (activity.getLeftDrawerView() == drawerView) super.onDrawerClosed(drawerView);
        activity.onDrawerStateChanged();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (activity.getLeftDrawerView() == drawerView) super.onDrawerOpened(drawerView);
        activity.onDrawerStateChanged();
        // Any drawer that is not the right one, including the left, goes to onLeftDrawerOpened.
        if (activity.getRightDrawerView() == drawerView) activity.onRightDrawerOpened();
        else activity.onLeftDrawerOpened();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (activity.getLeftDrawerView() == drawerView) super.onDrawerSlide(drawerView, slideOffset);
    }
}
