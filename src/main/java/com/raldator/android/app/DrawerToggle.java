package com.raldator.android.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.a;
import android.view.View;

class DrawerToggle extends a {
    final ActivityBase activity;

    DrawerToggle(ActivityBase activity, Activity host, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(host, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void b(View drawerView) {
        // Only the left drawer drives the toggle indicator; the right drawer still reports state
        // changes.
        if (activity.getLeftDrawerView() == drawerView) super.b(drawerView);
        activity.onDrawerStateChanged();
    }

    @Override
    public void a(View drawerView) {
        if (activity.getLeftDrawerView() == drawerView) super.a(drawerView);
        activity.onDrawerStateChanged();
        // Any drawer other than the right one counts as the left.
        if (activity.getRightDrawerView() == drawerView) activity.onRightDrawerOpened();
        else activity.onLeftDrawerOpened();
    }

    @Override
    public void a(View drawerView, float slideOffset) {
        if (activity.getLeftDrawerView() == drawerView) super.a(drawerView, slideOffset);
    }
}
