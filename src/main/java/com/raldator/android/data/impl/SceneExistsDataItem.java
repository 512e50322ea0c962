package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;

/**
 * Existence check on a scene; if the scene turns out to be missing, the owner's cache is cleared
 * and the owner syncs again.
 */
class SceneExistsDataItem extends ExistenceDataItem {
	final DataProviderImpl owner;

	SceneExistsDataItem(DataProviderImpl owner, String key, TLAApplication app,
			TLObjectBrief brief, String sceneId) {
		super(key, app, brief, sceneId);

		this.owner = owner;
	}

	@Override
	protected void onIdle() {
		if (isMissing()) {
			TLALogger
					.b("DataProviderImpl::doGetSceneExists::onIdle: now we know scene["
							+ key + "] has deleted");

			// The cache is cleared before sync so the sync does not refill it with the deleted
			// scene.
			owner.clearCache();
			owner.sync();
			owner.release();
		}
	}
}
