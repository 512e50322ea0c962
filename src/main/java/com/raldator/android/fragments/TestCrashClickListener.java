/*
 * Throws an IllegalAccessError from the click handler after logging the click, so a click on the
 * attached button ends the app with an uncaught error on purpose.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class TestCrashClickListener implements View.OnClickListener {
    final HelloWorldFragment fragment;

    TestCrashClickListener(HelloWorldFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        TLALogger.debug("FragmentHelloWorld::btn_test_crash::onClick:");
        throw new IllegalAccessError("Fake crash for TestFlight");
    }
}
