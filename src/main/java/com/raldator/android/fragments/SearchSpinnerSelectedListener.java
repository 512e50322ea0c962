/*
 * Reacts to the search-area spinner in the scene list header by navigating when the chosen area
 * differs from the current one. A null area opens the search summary for the same query. Any other
 * area opens a new FragmentUserScenes search with that area, the same query and the same
 * availableFlags.
 */
package com.raldator.android.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLSearchArea;

	class SearchSpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{
		final SceneListListener2 sceneListener;

		SearchSpinnerSelectedListener( SceneListListener2 sl )
		{
			sceneListener = sl;
		}

		@Override
		public void onItemSelected( AdapterView< ? > parent, View view, int position, long id )
		{
			// The cast requires the spinner's adapter to hold HeaderSearchAdapter.AreaItem
			// entries.
			HeaderSearchAdapter.AreaItem item = (HeaderSearchAdapter.AreaItem) parent.getItemAtPosition( position );
			TLSearchArea sel = item.area;
			TLALogger.debug( "FragmentUserScenes::mViewListListener::createHeaderView: [header_search_spinner] sel=" + sel );
			// A selection equal to params.searchArea does nothing, so reselecting the current area
			// does not navigate again.
			if( sel != sceneListener.fragment.params.searchArea )
			{
				if( sel == null )
				{
					FragmentSearchSummary.Params params = FragmentSearchSummary.Params.fromQuery( sceneListener.fragment.params.query );
					sceneListener.fragment.getAppActivity().getNavigator().go( FragmentSearchSummary.class, 34, params, null );
				}
				else
				{
					FragmentUserScenes.Params params = FragmentUserScenes.Params.ofSearch( sceneListener.fragment.params.query, sel, sceneListener.fragment.params.availableFlags );
					sceneListener.fragment.getAppActivity().getNavigator().go( FragmentUserScenes.class, 34, params, null );
				}
			}
		}

		@Override
		public void onNothingSelected( AdapterView< ? > parent )
		{
			TLALogger.debug( "FragmentUserScenes::mViewListListener::createHeaderView: [header_search_spinner] nothing selected" );
		}
	}
