/*
 * Dimmer host for the viewer fragment. It forwards each visibility change, together with its
 * throughActivity flag, to the fragment's action bar update.
 */
package com.raldator.android.fragments;

import com.raldator.android.views.HelperSystemUiDimmer;

class ViewerSceneVisibilityListener implements HelperSystemUiDimmer.DimmerHost
	{
	final ViewerSceneFragment viewerScene;

	ViewerSceneVisibilityListener(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public boolean isVisible()
		{
		// Reports not visible regardless of the fragment's state.
		return false;
		}

	@Override
	public void applyVisibility(boolean visible, boolean throughActivity)
		{
		viewerScene.updateActionBarVisibility(visible, throughActivity);
		}
	}
