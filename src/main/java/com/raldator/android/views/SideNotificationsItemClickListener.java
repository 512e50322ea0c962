/*
 * Forwards list item clicks to HelperSideNotifications.onItemCreated. It passes the clicked
 * position, the adapter item at that position cast to HelperSideNotificationsItem, and the row
 * view.
 */
package com.raldator.android.views;

import android.view.View;
import android.widget.AdapterView;

class SideNotificationsItemClickListener implements AdapterView.OnItemClickListener {
	final HelperSideNotifications notifications;

	SideNotificationsItemClickListener(HelperSideNotifications owner) {
		this.notifications = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The cast throws ClassCastException if the entry at the clicked position is any other
		// type.
		notifications.onItemCreated(position, (HelperSideNotifications.HelperSideNotificationsItem)notifications.adapter.items.get(position), view);
	}
}
