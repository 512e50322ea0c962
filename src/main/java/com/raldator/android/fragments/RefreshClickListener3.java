package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

	/**
	 * Full refresh: drops cached streams, scenes, channels, users, searches and images before
	 * reloading, so the reload cannot be served from stale cache.
	 */
	class RefreshClickListener3 implements View.OnClickListener
	{
		final FragmentUserScenes fragment;

		RefreshClickListener3( FragmentUserScenes f )
		{
			fragment = f;
		}

		@Override
		public void onClick( View view )
		{
			TLALogger.debug( "FragmentUserScenes::FragmentUserScenes::refresh::onClick: " );
			fragment.getApp().getDataManager().invalidateSceneStreams();
			fragment.getApp().getDataManager().invalidateScenes();
			fragment.getApp().getDataManager().invalidateChannels();
			fragment.getApp().getDataManager().invalidateUsers();
			fragment.getApp().getDataManager().invalidateSearches();
			fragment.getApp().getDataManager().invalidateImages();
			fragment.reloadContent( false );
		}
	}
