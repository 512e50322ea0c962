/*
 * Runs delayed work for FragmentArrangeChannel, chosen by the message code. Code 1 schedules
 * fetching items from the server, 5 refreshes after a schedule, and 6 builds item views. Code 7
 * rebuilds the visible items and then updates progress and status. Any other code falls through to
 * Handler's default handling.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;

class ArrangeChannelHandler extends Handler
{
    final FragmentArrangeChannel fragment;

    ArrangeChannelHandler(FragmentArrangeChannel fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
        TLALogger.debug("FragmentArrangeChannel::getHandlerDelayed::handleMessage: msg="+msg.what);

        boolean handled = true;

        switch (msg.what)
        {
            case 1:
            {
                // A nonzero arg1 is passed on as true; for example, arg1=1 gives
                // scheduleGettingItemsRemote(false, true).
                fragment.scheduleGettingItemsRemote(false, msg.arg1 != 0);
                break;
            }

            case 5:
            {
                fragment.refreshAfterSchedule(false);
                break;
            }

            case 6:
            {
                fragment.buildItemViews(msg.arg1 != 0);

                break;
            }

            case 7:
            {
                // Visible items are built before progress and status are refreshed, so those two
                // reflect the new items.
                fragment.buildItemsVisible();
                fragment.updateProgress();
                fragment.refreshStatus();

                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) super.handleMessage(msg);
    }

}
