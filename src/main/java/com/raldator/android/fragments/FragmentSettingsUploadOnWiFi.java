/*
 * Lets the user choose between uploading on any network and uploading only on Wi-Fi. Both check
 * rows read the single isUploadOnWifi preference, so exactly one check is visible. A tap writes
 * the preference, and invalidateViews rebinds the rows to move the check. The HELP row only shows
 * explanatory text and has no click case.
 */
package com.raldator.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;

public class FragmentSettingsUploadOnWiFi extends FragmentSettingsBase {
	//region Constructor
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);

		rebuildItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return registerView(inflater.inflate(R.layout.fragment_settings, container, false));
	}

	//endregion

	//region View callbacks
	@Override public void onListItemClick(AbsListView l, View v, int position, long id) {

		ItemEntry ent = itemAdapter.items.get( position );
		if( ent.data instanceof Item ) {
			Item item = (Item)ent.data;
			switch( item ) {
				case ANY:
					getApp().getPrefs().setUploadOnWifi( false );
					// Rebinds the visible rows so the check moves to the chosen row.
					getListView().invalidateViews();
					break;

				case WIFI:
					getApp().getPrefs().setUploadOnWifi( true );
					getListView().invalidateViews();
					break;
			}
		}
	}

	//endregion

	//region Item adapter
	enum Item {ANY, WIFI, HELP}

	protected void rebuildItems() {
		itemAdapter.clearItems();
		itemAdapter.addDivider();

		itemAdapter.addItem( ViewType.PROP_CHECK, Item.ANY );
		itemAdapter.addItem( ViewType.PROP_CHECK, Item.WIFI );

		// A PLAIN row is made clickable in getView, so taps on the help text are consumed by the
		// row.
		itemAdapter.addItem( ViewType.PLAIN, Item.HELP );

		itemAdapter.notifyDataSetChanged();
	}

	@Override protected void bindItemView( int position, ItemEntry ent, View v ) {
		Item item = (Item)ent.data;
		switch( item ) {
			case ANY:
				titleView( v ).setText( R.string.settings_upload_network_any );
				// ANY is checked when the preference is false; WIFI uses the opposite test, so the
				// two rows stay exclusive.
				checkView( v ).setVisibility( getApp().getPrefs().isUploadOnWifi() ? View.INVISIBLE : View.VISIBLE );
				break;

			case WIFI:
				titleView( v ).setText( R.string.settings_upload_network_wifi );
				checkView( v ).setVisibility( getApp().getPrefs().isUploadOnWifi() ? View.VISIBLE : View.INVISIBLE );
				break;

			case HELP:
				titleView( v ).setText( R.string.settings_upload_network_help );
				break;
		}
	}

	//endregion
}
