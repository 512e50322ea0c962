/*
 * Receives avatar results for a scene list entry and applies each response to it. A non-null code
 * ends the request: the request is cleared, and the code is kept in completion2 only when no
 * avatar was set. Failures are logged with the entry's brief, and the owner is asked to refresh
 * its items.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneAvatarHandler implements Sender
{
	final ViewListScenes.SceneEntry item;

	SceneAvatarHandler(ViewListScenes.SceneEntry item)
	{
		this.item = item;
	}

	@Override
	public void send(TLRequestCompletion code, Response data)
	{
		boolean updated = item.setAvatarFromResult(data);
		if (code != null) {
			item.request = null;
			if (!updated) item.completion2 = code;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("ViewListScenes::ItemImpl::mHandlerAvatar::onData: [" + CommonUtils.describe(item.obj != null ? item.obj.getBrief() : null) + "] code=" + code);
			}
			if (item.owner != null) item.owner.layoutHandler.requestItemUpdate();
		}
	}
}
