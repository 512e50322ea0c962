/*
 * Scene viewer that adds a check of whether the scene image URI is in use, and that check sets or
 * clears the CANNOT_REMIX_BACKEND attribute. scheduleGettingRemixData posts the check with a
 * RemixCheckHandler, which clears remixRequest and fills remixCompletion and remixData. A stored
 * completion blocks further posts until resetRemixState runs, or until activate runs after a
 * network error.
 */
package com.raldator.android.views;

import android.os.Bundle;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.TLRequestCompletion;

public abstract class RemixableSceneViewer extends HelperViewObjectGenericViewerBase {

	protected String sceneImageUri;
	/**
	 * Handle of the check in flight; non-null means a check is pending, and cancelGettingTouch
	 * runs it and then drops it.
	 */
	com.raldator.common.root.Action remixRequest;
	com.raldator.common.root.Response remixData;
	/**
	 * Outcome of the last check; any non-null value makes scheduleGettingRemixData skip posting.
	 */
	TLRequestCompletion remixCompletion;

	final HelperViewObjectGenericViewerBase.ViewHost sceneHost;

	public RemixableSceneViewer(final HelperViewObjectGenericViewerBase.ViewHost host, final CustomViewChromeClient context, final Bundle args)
	{
		super(host, TLObjectType.SCENE, null, context, args);
		this.sceneHost = host;
	}

	@Override
	public void activate()
	{
		super.activate();
		// A network failure is forgotten on activation so the remix check can be retried next time,
		// while other outcomes stay cached and block retries.
		if (remixCompletion == TLRequestCompletion.ERROR_NETWORK)
			remixCompletion = null;
	}

	@Override
	public void cancelRequests()
	{
		cancelGettingTouch();
		// The remix check is cancelled before the base class cancels its own requests.
		super.cancelRequests();
	}

	public TLScene getScene() {
		return (TLScene)object;
	}

	protected final String getSceneUrl()
	{
		final TLScene scene = getScene();
		return scene != null ? scene.mUrl : null;
	}

	private void cancelGettingTouch()
	{
		if (remixRequest != null) {
			remixRequest.run();
			remixRequest = null;
		}
	}
	
	/**
	 * Clears the cached outcome and data so the next scheduleGettingRemixData call can post again;
	 * attributes that were already set stay as they are.
	 */
	protected final void resetRemixState() {
		cancelGettingTouch();
		remixCompletion = null;
		remixData = null;
	}

	protected final void  scheduleGettingRemixData()
	{
		// The guards are checked in order, and the first one that fails only logs. A post needs an
		// active host, a scene brief, no pending or finished check, the CAN_REMIX attribute and a
		// non-empty image URI.
		if (sceneHost.isActivated()) {
			if (objectBrief == null) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData: [" + instanceId + "] no scene brief");
			}
			else if (remixRequest != null) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData: [" + instanceId + "] in progress");
			}
			else if (remixCompletion != null) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData: [" + instanceId + "] tried=" + remixCompletion);
			}
			else if (!attrs.contains(ObjectAttr.CAN_REMIX)) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData: [" + instanceId + "] no chance to remix");
			}
			else if (CommonUtils.isEmpty(sceneImageUri)) {
				TLALogger.debug("HelperViewSceneViewerBase::scheduleGettingRemixData: [" + instanceId + "] no scene image uri");
			}
			else {
				remixRequest = sceneHost.getApplication().getDataProvider().postByName(sceneHost.getApplication().getConnector().getBriefIfActive(false), sceneImageUri, new RemixCheckHandler(this));
				// A post that returns no handle is recorded as an internal error, so it is not
				// retried until resetRemixState runs.
				if (remixRequest == null)
					remixCompletion = TLRequestCompletion.ERROR_INTERNAL;
			}
		}
		// This runs whether or not the check was posted, and even when the host is not activated.
		stopSettingTouchData();
	}

	private void stopSettingTouchData()
	{
		scheduleGetTouchData();
	}
}
