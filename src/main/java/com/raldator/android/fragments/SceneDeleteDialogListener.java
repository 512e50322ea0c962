/*
 * Handles confirmation of the delete-scene dialog, whichever button index it is given. The
 * fragment is first told the dialog is gone, and only then is deleteScene(false) started.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class SceneDeleteDialogListener implements DialogInterface.OnClickListener {
    final FragmentWebScene sceneFragment;

    SceneDeleteDialogListener(FragmentWebScene fragment) {
        sceneFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TLALogger.debug("FragmentWebScene::deleteScene: confirmed");
        sceneFragment.onDialogDismissed(dialog);
        sceneFragment.deleteScene(false);
    }
}
