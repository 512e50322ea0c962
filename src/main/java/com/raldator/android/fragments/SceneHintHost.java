/*
 * Host for the nubbin provider, backed by the edit-scene fragment. It supplies the activity as
 * context and the app's data provider, and continues the scene once all nubbins have loaded.
 */
package com.raldator.android.fragments;

import android.content.Context;

import com.raldator.android.data.ThingApi;
import com.raldator.android.views.NubbinProviderImpl;

class SceneHintHost implements NubbinProviderImpl.Host {

	final FragmentEditScene scene;

	SceneHintHost(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void onAllLoaded() {

		// The step after nubbin loading runs only while the fragment is activated; otherwise the
		// event is dropped.
		if (scene.isActivated()) {
			scene.afterNubbinsLoading();
		}
	}

	@Override
	public Context getContext() {
		return scene.getAppActivity();
	}

	@Override
	public ThingApi getDataProvider() {
		return scene.getApp().getDataProvider();
	}
}
