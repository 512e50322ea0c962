/*
 * Confirms leaving the scene editor: on click it cancels editing and then navigates back.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class SceneBackConfirmListener implements DialogInterface.OnClickListener
{
	SceneBackConfirmListener(FragmentEditScene scene)
	{
		this.scene = scene;
	}
	final FragmentEditScene scene;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		TLALogger.debug("FragmentEditScene::handleUserGoBack::positive::OnClickListener:");
		// Editing is cancelled first, before the navigator moves away from this fragment.
		scene.onCancelEditing();
		scene.getAppActivity().getNavigator().goBack(null, null, null);
	}
}
