/*
 * Click listener for the support-library popup menu of a scene. It forwards the chosen item and
 * the scene's brief to FragmentUserScenes.handleSceneMenuItem and returns that result as the
 * handled flag.
 */
package com.raldator.android.fragments;

import android.view.MenuItem;

import com.raldator.common.protocol.TLObjectBrief;

	class SceneLocalMenuClickListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener
	{
		final SceneListListener2 sceneListener;
		final TLObjectBrief brief;

		SceneLocalMenuClickListener( SceneListListener2 l, TLObjectBrief b )
		{
			sceneListener = l;
			brief = b;
		}

		@Override
		public boolean onMenuItemClick( MenuItem item )
		{
			return FragmentUserScenes.handleSceneMenuItem( sceneListener.fragment, item, brief );
		}
	}
