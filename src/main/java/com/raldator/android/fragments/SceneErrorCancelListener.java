/*
 * Handles cancel on the scene editor's error pane. Editing is cancelled, then the user goes either
 * to the main activity's uploads list or back through the navigator, depending on the flag given
 * when the listener was built.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.MainActivity;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;

class SceneErrorCancelListener implements DialogInterface.OnClickListener
{
	SceneErrorCancelListener(FragmentEditScene scene, boolean openMainActivity)
	{
		this.scene = scene;
		// True picks the uploads screen over a plain back step.
		this.openMainActivity = openMainActivity;
	}
	final FragmentEditScene  scene;
	final boolean            openMainActivity;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		TLALogger.debug("FragmentEditScene::updatePaneError::cancel::onClick:");
		scene.onCancelEditing();
		if (openMainActivity)
		{
			MainActivity
				.showMyUploads(scene, null, FragmentNavigator.TransitionAnimation.SLIDE_IN_RIGHT_30_DRAWER_RIGHT)
			;
		}
		else
			scene.getAppActivity().getNavigator().goBack(null, null, null);
	}
}
