/*
 * Routes AdapterView item clicks to the list fragment's onListItemClick; the cast means a source
 * that is not an AbsListView throws ClassCastException.
 */
package com.raldator.android.app;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

class ItemClickForwarder implements AdapterView.OnItemClickListener {
	ItemClickForwarder(BaseFragment2 listFragment) {
		this.listFragment = listFragment;
	}

	@Override
	public void onItemClick(AdapterView l, View v, int pos, long id) {
		listFragment.onListItemClick((AbsListView) l, v, pos, id);
	}

	final BaseFragment2 listFragment;
}
