/*
 * Host for the nubbin provider. It supplies the fragment's activity as Context and the app's data
 * provider, and it refreshes the object viewer's composer once all nubbins have loaded.
 */
package com.raldator.android.fragments;

import android.content.Context;

import com.raldator.android.data.ThingApi;
import com.raldator.android.views.NubbinProviderImpl;

class ViewerSceneHintHost implements NubbinProviderImpl.Host
	{
	final ViewerSceneFragment viewerScene;

	ViewerSceneHintHost(ViewerSceneFragment host)
		{
		this.viewerScene = host;
		}

	@Override
	public void onAllLoaded()
		{
		// If the fragment is not activated when loading ends, the composer is left untouched.
		if (viewerScene.isActivated())
			{
			viewerScene.objectViewer.updateComposer();
			}
		}

	@Override
	public Context getContext()
		{
		return viewerScene.getAppActivity();
		}

	@Override
	public ThingApi getDataProvider()
		{
		return viewerScene.getApp().getDataProvider();
		}
	}
