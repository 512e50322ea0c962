/*
 * Handles the cancel button of the scene-deleted report dialog. After logging the click, it calls
 * goBack on the host viewer fragment.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class ReportDeletedCancelListener implements DialogInterface.OnClickListener
	{
	final ViewerSceneFragment viewerScene;

	ReportDeletedCancelListener(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		TLALogger.debug("FragmentViewerScene::reportSceneDeleted::" + "cancel::onClick:");
		viewerScene.goBack();
		}
	}
