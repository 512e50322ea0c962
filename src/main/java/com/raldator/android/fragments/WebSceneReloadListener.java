/*
 * Click handler for the reload control; it logs the click and tells the fragment's scene viewer to
 * reload.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

class WebSceneReloadListener implements View.OnClickListener
	{
	final FragmentWebScene webScene;

	WebSceneReloadListener(FragmentWebScene host)
		{
		this.webScene = host;
		}

	@Override
	public void onClick(View v)
		{
		TLALogger.debug("FragmentWebScene::mOnReload::onClick:");
		webScene.sceneViewer.reload();
		}
	}
