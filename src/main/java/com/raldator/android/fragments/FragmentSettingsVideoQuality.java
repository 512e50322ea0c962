/*
 * Lets the user choose video quality: HIGHER stores MEDIUM and FASTER stores LOW. When binding,
 * only LOW counts as faster, so any other stored value puts the check on HIGHER, matching the
 * summary on the main settings screen. A tap writes the preference only when it changes, then
 * rebinds the visible rows.
 */
package com.raldator.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.common.protocol.TLVideoQuality;

public class FragmentSettingsVideoQuality extends FragmentSettingsBase {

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
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {

		ItemEntry ent = itemAdapter.items.get(position);
		if (ent.data instanceof Item) {
			Item item = (Item) ent.data;
			switch (item) {
				case HIGHER:
					// Skips the write and the rebind when the value is already MEDIUM.
					if( getApp().getPrefs().getVideoQualityOrDefault() != TLVideoQuality.MEDIUM ) {
						getApp().getPrefs().setVideoQuality( TLVideoQuality.MEDIUM );
						getListView().invalidateViews();
					}
					break;

				case FASTER:
					if( getApp().getPrefs().getVideoQualityOrDefault() != TLVideoQuality.LOW ) {
						getApp().getPrefs().setVideoQuality( TLVideoQuality.LOW );
						getListView().invalidateViews();
					}
					break;
			}
		}
	}

	//endregion

	//region Item adapter
	enum Item {
		HIGHER, FASTER
	}

	protected void rebuildItems() {
		itemAdapter.clearItems();
		itemAdapter.addDivider();

		itemAdapter.addItem(ViewType.PROP_CHECK, Item.HIGHER );
		itemAdapter.addItem(ViewType.PROP_CHECK, Item.FASTER);

		itemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void bindItemView(int position, ItemEntry ent, View v) {
		Item item = (Item) ent.data;
		switch (item) {
			case HIGHER:
				titleView(v).setText( R.string.settings_videoquality_higher );
				// The check shows for every value other than LOW, including a default that is
				// neither LOW nor MEDIUM.
				checkView(v).setVisibility( getApp().getPrefs().getVideoQualityOrDefault() == TLVideoQuality.LOW ? View.INVISIBLE : View.VISIBLE);
				break;

			case FASTER:
				titleView(v).setText(R.string.settings_videoquality_faster);
				// The exact inverse of the HIGHER test, so exactly one of the two rows is checked.
				checkView(v).setVisibility(getApp().getPrefs().getVideoQualityOrDefault() == TLVideoQuality.LOW ? View.VISIBLE : View.INVISIBLE);
				break;
		}
	}

	//endregion
}
