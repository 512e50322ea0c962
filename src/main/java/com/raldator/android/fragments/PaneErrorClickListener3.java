/*
 * Click handler for the error pane button of FragmentUserScenes. The button's click_action tag
 * decides between guiding the user to add the last scene to a channel and reloading the content.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;

	class PaneErrorClickListener3 implements View.OnClickListener
	{
		final FragmentUserScenes fragment;

		PaneErrorClickListener3( FragmentUserScenes f )
		{
			fragment = f;
		}

		@Override
		public void onClick( View view )
		{
			TLALogger.debug( "FragmentUserScenes::onViewCreated::PaneErrorBtn::onClick: ac=" + view.getTag( R.id.click_action ) );
			final Object action = view.getTag( R.id.click_action );
			final boolean addLastVisit;
			// Only an Integer tag equal to R.string.add_last_scene selects the add path. A missing
			// tag, another type or any other value falls through to reloadContent( false ).
			if( action instanceof Integer && ( (Integer) action ).intValue() == R.string.add_last_scene )
				addLastVisit = true;
			else
				addLastVisit = false;
			if( addLastVisit )
			{
				TLALogger.debug( "FragmentUserScenes::onViewCreated::PaneErrorBtn::onClick: will guide to add last scene to channel" );
				fragment.scheduleAddLastScene();
			}
			else
			{
				TLALogger.debug( "FragmentUserScenes::onViewCreated::PaneErrorBtn::onClick: will reload" );
				fragment.reloadContent( false );
			}
		}
	}
