/*
 * Handles the positive button of the delete confirmation dialog. It logs the click, tells the host
 * fragment the dialog is dismissed, then calls deleteScene(false) on the host.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class DeleteSceneConfirmListener implements DialogInterface.OnClickListener
	{
	final ViewerSceneFragment viewerScene;

	DeleteSceneConfirmListener(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		TLALogger.debug("FragmentViewerScene::deleteScene: confirmed");

		viewerScene.onDialogDismissed(dialog);
		viewerScene.deleteScene(false);
		}
	}
