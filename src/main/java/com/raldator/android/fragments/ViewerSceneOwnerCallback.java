/*
 * Minimal host for the backend log helper. It exposes only the fragment's activation state and its
 * application object, both read from the fragment at call time.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.TLAApplication;

class ViewerSceneOwnerCallback implements HelperBackendLog.HelperHost
	{
	final ViewerSceneFragment viewerScene;

	ViewerSceneOwnerCallback(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public boolean isActivated()
		{
		return viewerScene.isActivated();
		}

	@Override
	public TLAApplication getApplication()
		{
		return viewerScene.getApp();
		}
	}
