/*
 * Retries loading the scene after an error. It clears the creation result, the deleted flag, the
 * current scene and the composer state flags, then schedules fetching the scene again.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

class SceneErrorRetryListener implements DialogInterface.OnClickListener
{
	SceneErrorRetryListener(FragmentEditScene scene)
	{
		this.scene = scene;
	}
	final FragmentEditScene scene;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		TLALogger.debug("FragmentEditScene::updatePaneError::retry::onClick:");
		// State is reset before scheduling so the new fetch starts as if it were a first load.
		scene.createCode = null;
		scene.sceneDeleted = false;
		scene.scene = null;
		scene.composerInitialized = false;
		scene.restoreComposerState = false;
		scene.scheduleGettingScene();
	}
}
