/*
 * Checks submitted search queries. A null query, or one under three characters after trimming,
 * gets a short toast and is consumed; longer ones go to the SearchView.
 */
package com.raldator.android.fragments;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.widget.Toast;

import com.raldator.android.R;

class SearchQueryListener implements SearchView.OnQueryTextListener
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

   SearchQueryListener(FragmentSearchSummary summary)
   {
	   this.summary = summary;
   }

	//-------------------------------------
	//	SearchView.OnQueryTextListener
	//-------------------------------------

	@Override
	public boolean onQueryTextChange(String s)
	{return false;}

	// rejects queries shorter than 3 characters
	@Override
	public boolean onQueryTextSubmit(String s)
	{
		boolean s2 = false;
		// Length is measured after trimming, so "  ab  " counts as 2 and is rejected, while " abc
		// " counts as 3 and passes.
		if (s == null || TextUtils.getTrimmedLength(s) < 3)
		{
			final int clue = 3;
			s2 = true;

			final FragmentSearchSummary f = summary;
			final Context c = f.getAppContext();
			final String m = f.getString(R.string.error_search_query_too_short, clue);
			Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
		}

		// true tells the SearchView the submit was handled, so short queries stop here; false lets
		// its default submit action run.
		return s2;
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary summary;
}
