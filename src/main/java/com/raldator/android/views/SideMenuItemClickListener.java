/*
 * Forwards list item clicks to HelperSideMenu.onItemCreated. It passes the clicked position, the
 * adapter item at that position cast to HelperSideMenuItem, and the clicked row view.
 */
package com.raldator.android.views;

import android.view.View;
import android.widget.AdapterView;

class SideMenuItemClickListener implements AdapterView.OnItemClickListener {
	final HelperSideMenu menu;

	SideMenuItemClickListener(HelperSideMenu owner) {
		this.menu = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		menu.onItemCreated(position, (HelperSideMenu.HelperSideMenuItem)menu.adapter.items.get(position), view);
	}
}
