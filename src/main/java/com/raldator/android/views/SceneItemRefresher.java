/*
 * When a scene item's state changes, asks the list's listener, if one is set, to release
 * everything.
 */
package com.raldator.android.views;

class SceneItemRefresher implements ViewSceneItem.SceneItemStateListener
{
	final ViewListScenes scenes;

	SceneItemRefresher(ViewListScenes scenes)
	{
		this.scenes = scenes;
	}

	@Override
	public void onStateChanged()
	{
		if (scenes.listener != null) scenes.listener.releaseAll();
	}
}
