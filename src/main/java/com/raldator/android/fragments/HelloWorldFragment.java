/*
 * Shows a login-exempt test screen with no side-menu item, whose four buttons reset the seen
 * scenes, log out, open the user's images and trigger a test crash. Each button gets a listener
 * that holds this fragment.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.LoginExemptFragment;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.common.root.views.ViewUtils;

public class HelloWorldFragment extends BaseFragment implements LoginExemptFragment {

    public HelloWorldFragment() {
        super(false);
        this.setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.registerView(inflater.inflate(R.layout.fragment_hello_world, container, false));
    }

    @TargetApi(11)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wired in onActivityCreated, which runs after onCreateView, so the inflated buttons can
        // be found by id.
        ViewUtils.setClickListenerCompat(this.findChildView(R.id.btn_test_reset_seen_scenes), new ResetSeenScenesClickListener(this));
        ViewUtils.setClickListenerCompat(this.findChildView(R.id.btn_logout), new LogoutClickListener(this));
        ViewUtils.setClickListenerCompat(this.findChildView(R.id.btn_test_user_images), new UserImagesClickListener(this));
        ViewUtils.setClickListenerCompat(this.findChildView(R.id.btn_test_crash), new TestCrashClickListener(this));
    }
}
