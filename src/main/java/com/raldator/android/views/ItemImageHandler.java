/*
 * Receives image results for a list item and binds each delivered response at the requested size.
 * A non-null code marks the request finished: the action is cleared, the code is kept only if
 * nothing was bound, and the owner is asked to refresh its items.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class ItemImageHandler implements Sender
{
	final ViewListObjects.ListItem item;

	ItemImageHandler(ViewListObjects.ListItem item)
	{
		this.item = item;
	}

	@Override
	public void send(TLRequestCompletion code, Response data)
	{
		boolean updated = item.bindImage(data, item.requestedSize);
		if (code != null) {
			item.action = null;
			if (!updated) item.completion = code;
			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("ViewListObjects::ItemImpl::mHandlerImage::onData: [" + item.identityHash() + "] code=" + code);
			}
			if (item.owner != null) item.owner.layoutHandler.requestItemUpdate();
		}
	}
}
