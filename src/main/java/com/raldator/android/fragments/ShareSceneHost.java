/*
 * Adapter that lets the nubbin provider reach the share-scene fragment. It supplies the fragment's
 * activity as the context and the app's data provider, and it refreshes the viewer once everything
 * has loaded.
 */
package com.raldator.android.fragments;

import android.content.Context;

import com.raldator.android.data.ThingApi;
import com.raldator.android.views.NubbinProviderImpl;

class ShareSceneHost implements NubbinProviderImpl.Host {

    final FragmentShareScene shareScene;

    ShareSceneHost(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void onAllLoaded() {
        // The refresh is skipped while the fragment is not activated.
        if (shareScene.isActivated()) {
            shareScene.refreshViewer();
        }
    }

    @Override
    public Context getContext() {
        return shareScene.getAppActivity();
    }

    @Override
    public ThingApi getDataProvider() {
        return shareScene.getApp().getDataProvider();
    }
}
