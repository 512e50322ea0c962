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
			fragment.getApp().getDataProvider().invalidateSceneStreams();
			fragment.getApp().getDataProvider().invalidateScenes();
			fragment.getApp().getDataProvider().invalidateChannels();
			fragment.getApp().getDataProvider().invalidateUsers();
			fragment.getApp().getDataProvider().invalidateSearches();
			fragment.getApp().getDataProvider().invalidateImages();
			fragment.reloadContent( false );
		}
	}
