/*
 * A dialog button listener that restarts applying by calling scheduleApplying on the fragment;
 * which button was pressed is not checked.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class AddToChannelRetryListener implements DialogInterface.OnClickListener
{

    final FragmentAddToChannel fragment;

    AddToChannelRetryListener(FragmentAddToChannel fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        TLALogger.debug("FragmentAddToChannel::onApplyingCompleted::onClick: retry");
        fragment.scheduleApplying();
    }
    
}
