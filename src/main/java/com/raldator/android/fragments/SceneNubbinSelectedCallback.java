/*
 * Receives a nubbin chosen in the user-nubbins dialog. It rejects the choice if the fragment is
 * not activated or the nubbin fails validation, preloads its bitmap and cutoff into the nubbins
 * controller, and records it as pending before continuing the scene. It finally reports a
 * chosen-nubbins event when analytics is available.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;

import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.root.CommonUtils;

class SceneNubbinSelectedCallback implements DialogUserNubbins.NubbinSelectedCallback {

	final FragmentEditScene scene;

	SceneNubbinSelectedCallback(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void onNubbinChosen(TLNubbin nubbin, Bitmap bmp, float cutoff) {

		TLALogger.debug("FragmentEditScene::scheduleGettingNubbin::onNubbinSelected: selected[" + nubbin + "] ac=" + scene.isActivated());

		if (!scene.isActivated()) {
			TLALogger.debug("FragmentEditScene::scheduleGettingNubbin::onNubbinSelected: not activated");
			return;

		} else if (!CommonUtils.acceptsAtLevel(nubbin, TLALogger.getLogger(), 0)) {
			TLALogger.debug("FragmentEditScene::scheduleGettingNubbin::onNubbinSelected: got invalid nubbin");
			return;
		}

		// If preloading fails, it returns before the pending UUID is set, so the scene keeps its
		// earlier pending nubbin.
		if (!scene.nubbinsController.addPreloaded(nubbin.mBrief.mUuid, bmp, cutoff)) {
			TLALogger.debug("FragmentEditScene::scheduleGettingNubbin::onNubbinSelected: addPreloaded failed");
			return;
		}

		TLALogger.debug("FragmentEditScene::scheduleGettingNubbin::onNubbinSelected: got nubbin: " + nubbin);

		// The pending UUID is set before afterNubbinsLoading is called.
		scene.pendingNubbinUuid = nubbin.mBrief.mUuid;

		scene.afterNubbinsLoading();

		EngineReportAnalytics analytics = scene.getApp().getEngineReportAnalytics();
		// Analytics can be null; the event is then skipped, while the selection itself still
		// stands.
		if(analytics != null) {
			EngineReportAnalytics.EventRecord nubbinsSelected = new EngineReportAnalytics.EventRecord();
			nubbinsSelected.event = EngineReportAnalytics.Event.NUBBINS_CHOSEN;
			// The event carries the app's current chosen-nubbin counter under "chosenCnt".
			nubbinsSelected.params.put("chosenCnt", scene.getApp().getCounters().getChosenNubbinCount());
			analytics.reportRecord(nubbinsSelected);
		}

	}

}
