/*
 * Dialog click handler that confirms channel removal in FragmentUserScenes: it reports the dialog
 * as dismissed, then calls removeChannel(false). The which argument is not read.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class RemoveChannelConfirmListener implements DialogInterface.OnClickListener {
    final FragmentUserScenes owner;

    RemoveChannelConfirmListener(FragmentUserScenes owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(final DialogInterface dialog, int which) {
        TLALogger.debug("FragmentUserScenes::removeChannel: confirmed");
        owner.onDialogDismissed(dialog);
        owner.removeChannel(false);
    }
}
