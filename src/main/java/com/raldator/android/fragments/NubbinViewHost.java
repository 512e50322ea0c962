/*
 * Host adapter that gives NubbinProviderImpl the owner fragment's activity as its context. It
 * returns null as the data provider, and its all-loaded callback does nothing.
 */
package com.raldator.android.fragments;

import android.content.Context;

import com.raldator.android.data.ThingApi;
import com.raldator.android.views.NubbinProviderImpl;

class NubbinViewHost implements NubbinProviderImpl.Host {
    final FragmentUserNubbins owner;

    NubbinViewHost(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    @Override
    public Context getContext() {
        return owner.getAppActivity();
    }

    @Override
    public ThingApi getDataProvider() {
        return null;
    }

    @Override
    public void onAllLoaded() {
    }
};
