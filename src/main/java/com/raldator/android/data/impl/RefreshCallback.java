/*
 * Listener callback that asks the provider to notify its features listener, whatever the success
 * flag says.
 */
package com.raldator.android.data.impl;

import com.raldator.android.data.DataListenerHost;

class RefreshCallback implements DataListenerHost.Callback {

	final DataProviderImpl owner;

	RefreshCallback(DataProviderImpl owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(boolean success) {
		owner.notifyFeaturesListener();
	}
}
