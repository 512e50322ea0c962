/*
 * Gives the share-scene preshare viewer its PointResolver, which is the scene fragment's
 * nubbinsController field.
 */
package com.raldator.android.fragments;

import com.raldator.android.views.PointResolver;
import com.raldator.android.views.ViewScenePreshareViewer;

class PreshareViewerProvider implements ViewScenePreshareViewer.Listener
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

	PreshareViewerProvider(FragmentShareScene scene)
	{
		this.scene = scene;
	}

	//-------------------------------------
	//	ViewScenePreshareViewer.Listener
	//-------------------------------------

	@Override
	public PointResolver getPointResolver()
	{
		// The field is read on each call rather than captured at construction, so the viewer
		// receives whatever controller the fragment holds at that moment.
		final FragmentShareScene s = scene;
		return s.nubbinsController;
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

	final FragmentShareScene scene;
}
