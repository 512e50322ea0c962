/*
 * Dialog button handler for the share-scene screen. On click it either opens the uploads list with
 * a slide-in transition or moves the navigator back one step, depending on a flag fixed at
 * construction.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.MainActivity;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;

class CancelClickListener implements DialogInterface.OnClickListener {

    final FragmentShareScene shareScene;
    /**
     * True opens the uploads list instead of going back. It is set once, in the constructor.
     */
    final boolean returnToMain;

    CancelClickListener(FragmentShareScene shareScene, boolean returnToMain) {
        this.shareScene = shareScene;
        this.returnToMain = returnToMain;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TLALogger.debug("FragmentShareScene::updatePaneError::cancel::onClick:");
        if (returnToMain) {
            MainActivity.showMyUploads(shareScene, null, FragmentNavigator.TransitionAnimation.SLIDE_IN_RIGHT_30_DRAWER_RIGHT);
        } else {
            /* go back */
            shareScene.getAppActivity().getNavigator().goBack(null, null, null);
        }
    }
}
