package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

	/**
	 * Full refresh: drops the cached user scenes, videos and touches, streams, channel objects and
	 * searches before reloading, so the reload cannot be served from stale cache.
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
			fragment.getApp().getDataProvider().releaseStreamCommonScenes();
			fragment.getApp().getDataProvider().releaseUserScenes();
			fragment.getApp().getDataProvider().releaseChannelObjs();
			fragment.getApp().getDataProvider().releaseUserVideos();
			fragment.getApp().getDataProvider().releaseSearchScenes();
			fragment.getApp().getDataProvider().releaseUserTouches();
			fragment.reloadContent( false );
		}
	}
