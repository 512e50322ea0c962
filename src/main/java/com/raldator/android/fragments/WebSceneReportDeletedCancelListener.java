package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class WebSceneReportDeletedCancelListener implements DialogInterface.OnClickListener
	{
	final FragmentWebScene webScene;

	WebSceneReportDeletedCancelListener(FragmentWebScene host)
		{
		this.webScene = host;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		TLALogger.debug("FragmentWebScene::reportSceneDeleted::" + "cancel::onClick:");
		// Going back with all-null arguments is how this cancel leaves the scene.
		webScene.getAppActivity().getNavigator().goBack(null, null, null);
		}
	}
