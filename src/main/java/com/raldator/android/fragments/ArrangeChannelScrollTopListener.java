/*
 * Click handler that smoothly scrolls the fragment's list view back to its top at 0, 0.
 */
package com.raldator.android.fragments;

import android.view.View;

class ArrangeChannelScrollTopListener implements View.OnClickListener {
    ArrangeChannelScrollTopListener(FragmentArrangeChannel aChannel) {
        channel = aChannel;
    }

    @Override
    public void onClick(View v) {
        channel.getListView().smoothScrollTo(0, 0);
    }

    final FragmentArrangeChannel channel;
}
