/*
 * Host adapter for the nubbin provider. Its context is the owner's host activity, onAllLoaded does
 * nothing, and getDataProvider returns null, so no ThingApi is supplied.
 */
package com.raldator.android.views;

import android.content.Context;

import com.raldator.android.data.ThingApi;

class HelperViewNubbinContextProvider implements NubbinProviderImpl.Host {
	final HelperViewUserNubbins owner;
	HelperViewNubbinContextProvider(HelperViewUserNubbins owner) {
		this.owner = owner;
	}

	@Override
	public void onAllLoaded() {
	}

	@Override
	public Context getContext() {
		return owner.host.getActivity();
	}

	@Override
	public ThingApi getDataProvider() {
		return null;
	}
}
