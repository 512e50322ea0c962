/*
 * Handles Get Started by moving the pager straight to its last page, the sign-up page, which is
 * index 3 when there are four pages.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class GetStartedClickListener implements View.OnClickListener {

    final FirstTimeUserFragment owner;

    GetStartedClickListener(FirstTimeUserFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("FragmentFtu::mViewGetStartedClickListener::onClick:");
        this.owner.getViewPager().setCurrentItem(this.owner.pagerAdapter.getCount() - 1);
    }
}
