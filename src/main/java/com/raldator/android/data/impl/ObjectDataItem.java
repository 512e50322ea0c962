/*
 * Tags item created by ObjectItemFactory. When idle, it removes its key from the provider's
 * sceneRequests and, if the item reports not found, tells the provider the scene was deleted,
 * passing its brief target and object id.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLObjectBrief;

class ObjectDataItem extends TagsDataItem {
	final ObjectItemFactory factory;

	ObjectDataItem(ObjectItemFactory factory, String key, TLAApplication app, TLObjectBrief brief, String id) {
		super(key, app, brief, id);
		this.factory = factory;
	}

	@Override
	protected void onIdle() {
		factory.owner.sceneRequests.remove(key);
		
		if (isNotFound())
			factory.owner.onSceneDeleted(this.brief.mTarget, this.objectId);
	}
}
