/*
 * Click listener that smoothly scrolls the fragment's list view back to offset zero on both axes.
 */
package com.raldator.android.fragments;

import android.view.View;

	class ScrollTopClickListener implements View.OnClickListener
	{
		final FragmentUserScenes fragment;

		ScrollTopClickListener( FragmentUserScenes f )
		{
			fragment = f;
		}

		@Override
		public void onClick( View view )
		{
			fragment.getListView().smoothScrollTo( 0, 0 );
		}
	}
