/*
 * Supplies the shared list machinery for the settings screens: an adapter over ItemEntry rows,
 * each pairing a ViewType, which fixes the row layout, with subclass data. getView inflates by the
 * entry's layout, marks divider, logout and plain rows clickable, and passes every non-divider row
 * to the subclass's bindItemView. Subclasses fill itemAdapter with addItem and addDivider, and
 * findItemView maps a data object back to its on-screen row for in-place rebinding.
 */
package com.raldator.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.app.BaseFragment2;

import java.util.ArrayList;

public abstract class FragmentSettingsBase extends BaseFragment2 {
	/**
	 * Each ordinal doubles as the adapter view type, so these eight constants give type ids 0 to
	 * 7.
	 */
	protected enum ViewType {
		SIMPLE(R.layout.settings_item_simple),
		PROP(R.layout.settings_item_prop),
		PROP2(R.layout.settings_item_prop2),
		PROP_CHECK(R.layout.settings_item_prop_check),
		LOGOUT(R.layout.settings_item_logout),
		SECTION_DIVIDER(R.layout.settings_item_section_divider),
		PLAIN(R.layout.settings_item_plain),
		PROFILE(R.layout.settings_item_profile),
		;

		public final int mLayoutId;

		ViewType( int layoutId ) {
			this.mLayoutId = layoutId;
		}
    }

	protected static class ItemEntry {
		public ViewType viewType;
		public Object data;
	}

	protected class ItemAdapter extends BaseAdapter {
		public final ArrayList<ItemEntry> items = new ArrayList<ItemEntry>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an id is only meaningful until the list is rebuilt.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).viewType.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return ViewType.values().length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemEntry ent = items.get(position);

			// ListView hands back only recycled rows of the same view type, so an existing
			// convertView already has the layout for ent.viewType.
			if( convertView == null ) {
				convertView = getLayoutInflater().inflate(ent.viewType.mLayoutId, parent, false);
				registerView(convertView);
			}

			// A clickable row consumes its own touches, so taps on these rows are not reported
			// through onListItemClick.
			if( ViewType.SECTION_DIVIDER == ent.viewType || ViewType.LOGOUT == ent.viewType || ViewType.PLAIN == ent.viewType ) {
				convertView.setClickable(true);
			}

			// Dividers carry null data and have nothing to bind.
			if( ent.viewType != ViewType.SECTION_DIVIDER ) {
				bindItemView(position, ent, convertView);
			}

			return convertView;
		}

		public int indexOfItem( Object item ) {
			for( int i = 0, n = items.size(); i < n; i++ ) {
				// Compares by identity; each enum constant is a single instance, so this finds the
				// row that was added with that constant. Returns -1 when the constant is absent.
				if( items.get(i).data == item )
					return i;
			}

			return -1;
		}

		public void clearItems() {
			items.clear();
		}

		public ItemEntry addItem(ViewType viewType, Object data) {
			ItemEntry ent = new ItemEntry();
			ent.viewType = viewType;
			ent.data = data;
			items.add(ent);
			return ent;
		}

		public void addDivider() {
			addItem(ViewType.SECTION_DIVIDER, null);
		}
	}

	protected final ItemAdapter itemAdapter = new ItemAdapter();

	public FragmentSettingsBase() {
		super( false );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setListAdapter( itemAdapter );
	}

	protected abstract void bindItemView( int position, ItemEntry ent, View v );

	/**
	 * Example: with first visible position 3 and 5 child views, index 6 returns child 3, while
	 * index 9 gives 9 - 3 = 6, which is not below 5, so the method returns null.
	 */
	protected final View findItemView( Object object ) {
		if( isActivated() && object != null ) {
			int index = itemAdapter.indexOfItem( object );
			if( index >= 0 ) {
				AbsListView l = getListView();
				int first = l.getFirstVisiblePosition();
				if( first <= index && index - first < l.getChildCount() )
					return l.getChildAt( index - first );
			}
		}

		return null;
	}

	protected static TextView titleView(View v) {
		return (TextView)v.findViewById(R.id.settings_item_title);
	}

	protected static TextView rightValueView( View v ) {
		return (TextView)v.findViewById(R.id.settings_item_right);
	}

	protected static View checkView(View v) {
		return v.findViewById(R.id.settings_item_check);
	}

	protected static Button buttonView(View v) {
		return (Button)v.findViewById(R.id.settings_item_button);
	}
}
