/*
 * Global-layout listener that waits once for the composer to receive a real size. At that point it
 * marks the fragment's views as ready, unregisters itself and, if the fragment is activated,
 * continues with the post-nubbin-loading step.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class SceneGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final FragmentEditScene scene;

	SceneGlobalLayoutListener(FragmentEditScene scene) {
		this.scene = scene;
	}

	@Override
	public void onGlobalLayout() {

		// Later layout passes after readiness return at once, in case a pass arrives before
		// removal takes effect.
		if (scene.viewsReady) {
			return;
		}

		View view = scene.getView();

		// Without a fragment view there is nothing to measure or unregister from, so it waits for
		// a later pass.
		if (view == null) {
			return;
		}

		View viewport = scene.getComposer();

		int vpWidth = viewport.getWidth();
		int vpHeight = viewport.getHeight();

		TLALogger.debug("FragmentEditScene::mGlobalLayoutObserser::onGlobalLayout: vp.w=" + vpWidth + " vp.h=" + vpHeight);

		// A pass where either side is 0, such as width 1080 with height 0, leaves the listener in
		// place until both are positive.
		if (vpWidth > 0 && vpHeight > 0) {

			scene.viewsReady = true;
			ViewUtils.removeGlobalLayoutListenerCompat(view, scene.layoutListener);

			// Readiness is kept even when the fragment is not activated; only the follow-up step
			// is skipped.
			if (!scene.isActivated()) {
				TLALogger.debug("FragmentEditScene::mGlobalLayoutObserser::onGlobalLayout: not activated");
				return;
			}

			scene.afterNubbinsLoading();
		}
	}
}
