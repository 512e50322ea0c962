/*
 * Click handler that smoothly scrolls the owner's list view back to offset 0,0.
 */
package com.raldator.android.fragments;

import android.view.View;

class ScrollToTopClickListener2 implements View.OnClickListener {
    final FragmentUserNubbins owner;

    ScrollToTopClickListener2(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.getListView().smoothScrollTo(0, 0);
    }
}
