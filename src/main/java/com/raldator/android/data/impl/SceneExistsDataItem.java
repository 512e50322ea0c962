package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;

/**
 * Existence check on a scene; if the scene turns out to be missing, the owner's scene lists are
 * reloaded.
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
					.debug("DataProviderImpl::doGetSceneExists::onIdle: now we know scene["
							+ key + "] has deleted");

			// The scene lists that may still hold the deleted scene are reloaded.
			owner.releaseUserScenes();
			owner.releaseStreamCommonScenes();
			owner.releaseChannelObjs();
		}
	}
}
