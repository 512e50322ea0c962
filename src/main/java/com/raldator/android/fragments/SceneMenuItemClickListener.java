/*
 * Platform PopupMenu counterpart of SceneLocalMenuClickListener, used from API 11. A menu click
 * goes to FragmentUserScenes.handleSceneMenuItem with the stored brief, and that result reports
 * whether the click was handled.
 */
package com.raldator.android.fragments;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.raldator.common.protocol.TLObjectBrief;

	class SceneMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
	{
		final SceneListListener2 sceneListener;
		final TLObjectBrief brief;

		SceneMenuItemClickListener( SceneListListener2 l, TLObjectBrief b )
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
