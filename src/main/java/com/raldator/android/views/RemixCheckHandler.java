/*
 * Receives the result of the remix check posted by RemixableSceneViewer and writes it back into
 * that viewer. The completion code is stored, which stops the viewer from posting the check again.
 * A complete response then decides whether the CANNOT_REMIX_BACKEND attribute is present, and the
 * host hears about it only when that attribute actually changes.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLApiRequestCheckUriInUse;
import com.raldator.common.root.TLRequestCompletion;

class RemixCheckHandler implements com.raldator.common.root.Sender {

	final RemixableSceneViewer owner;

	RemixCheckHandler(final RemixableSceneViewer owner)
	{
		this.owner = owner;
	}

	@Override
	public void send(TLRequestCompletion code, com.raldator.common.root.Response remoteResponse)
	{
		// A null code is ignored entirely, leaving the request reference and all cached state as
		// they were.
		if (code != null) {
			owner.remixRequest = null;

			owner.remixCompletion = code;

			if (code != TLRequestCompletion.SUCCESS) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData::onData: [" + owner.instanceId + "] code=" + code);
				// A failed code stays in remixCompletion, and that blocks new checks until it is
				// cleared.
				return;
			}

			final com.raldator.common.root.Response remoteResponseCasted = com.raldator.common.root.Response.castTo(TLApiRequestCheckUriInUse.Response.class, remoteResponse);
			if (!com.raldator.common.root.Response.isComplete(remoteResponseCasted)) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData::onData: [" + owner.instanceId + "] no data");
				// An incomplete response leaves remixData as it was and the attributes untouched.
				return;
			}

			owner.remixData = remoteResponseCasted;

			TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData::onData: [" + owner.instanceId + "] status=" + owner.remixData.payload);

			boolean dirty = false;

			// Example: IN_USE when the attribute is already present changes nothing, so dirty
			// stays false and no notification is sent.
			if (owner.remixData.payload == TLApiRequestCheckUriInUse.Response.IN_USE) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleCheckingCanRemix::onData: in use");
				if (!owner.attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CANNOT_REMIX_BACKEND)) {
					owner.attrs.add(HelperViewObjectGenericViewerBase.ObjectAttr.CANNOT_REMIX_BACKEND);
					dirty = true;
				}
			}
			else {
				if (owner.attrs.contains(HelperViewObjectGenericViewerBase.ObjectAttr.CANNOT_REMIX_BACKEND)) {
					owner.attrs.remove(HelperViewObjectGenericViewerBase.ObjectAttr.CANNOT_REMIX_BACKEND);
					dirty = true;
				}
			}
			if (dirty) {
				owner.sceneHost.onAttrsChanged();
			}
		}
	}
}
