/*
 * Base for a left-drawer menu: binds the activity's left drawer ListView to an adapter of typed
 * items and installs a SideMenuItemClickListener. It wraps the DrawerLayout calls that check, lock
 * and close that drawer. Subclasses fill adapter.items through addItem or addSimpleItem and
 * implement bindItem to fill each row; rows are inflated from the item's ViewType layout and
 * recycled per type. The selected item is held as the list's checked position and mapped to and
 * from each item's itemId. Menu hooks and onShow are empty defaults for subclasses to override.
 */
package com.raldator.android.views;

import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class HelperSideMenu {
	
	protected final ActivityBase activity;
	protected final TLAApplication app;
	protected final ListView listView;

	private final AdapterView.OnItemClickListener itemClickListener;
	protected final HelperSideMenuAdapter adapter;
	
	/**
	 * Each constant pairs a row layout with whether the row reacts to list clicks; its ordinal is
	 * the adapter's view type, which ListView needs in 0..count-1, and getViewTypeCount returns
	 * the constant count so this holds.
	 */
	public enum ViewType {
		
		SIMPLE                  (R.layout.drawer_item_simple),
		SIMPLE_EMPTY            (R.layout.drawer_item_simple_empty,       false),
        SIMPLE_CATEGORY         (R.layout.drawer_item_category,           false);


        public final int mLayoutId;
		public final boolean mClickable;

        /**
         * The one-argument form makes the row clickable.
         */
        ViewType(int mLayoutId) {
            this(mLayoutId, true);
        }

        ViewType(int layoutId, boolean clickable) {

			mLayoutId = layoutId;
			mClickable = clickable;
		}
	}

    public static class HelperSideMenuItem {

        public final ViewType viewType;
        public final Serializable itemId;

        public HelperSideMenuItem(ViewType viewType, Serializable itemId) {

            this.viewType = viewType;
            this.itemId = itemId;
        }
    }

    public class HelperSideMenuAdapter extends BaseAdapter {

        public final ArrayList<HelperSideMenuItem> items = new ArrayList<HelperSideMenuItem>();

        protected HelperSideMenuAdapter() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions, including the -1 that getCheckedItemPosition returns when
            // nothing is checked, yield null instead of throwing; getSelectedItemId relies on
            // this.
            return (position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift whenever items are inserted or removed before a
            // row.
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

            final HelperSideMenuItem item = items.get(position);

            if (convertView == null) {

        		// Inflating only when no recycled view is passed works because ListView recycles
        		// per view type, so a convertView already has this type's layout; fonts are
        		// applied once, at inflation.
        		convertView = activity.getLayoutInflater().inflate(item.viewType.mLayoutId, parent, false);
                app.applyAppFonts(convertView);
            }

            // a clickable row swallows the click, so the list does not react to non-clickable items
            if (!item.viewType.mClickable)
                convertView.setClickable(true);

            // Runs for new and recycled rows alike, so bindItem must set everything the row shows.
            bindItem(position, item, convertView);

            return convertView;
        }

        public void clear() {
            items.clear();
        }

        /**
         * Neither addItem nor clear calls notifyDataSetChanged.
         */
        public HelperSideMenuItem addItem(ViewType viewType, Serializable itemId) {

            HelperSideMenuItem item = new HelperSideMenuItem(viewType, itemId);
            items.add(item);

            return item;
        }

        public HelperSideMenuItem addSimpleItem(Serializable itemId) {
            return addItem(ViewType.SIMPLE, itemId);
        }
    }

    /**
     * Attaches to the activity's left drawer view right away, so the activity must already supply
     * that view and its TLAApplication here.
     */
    public HelperSideMenu(ActivityBase activity) {

        adapter = new HelperSideMenuAdapter();
		itemClickListener = new SideMenuItemClickListener(this);

		this.activity = activity;
		this.app = activity.getTLAApplication();
		this.listView = activity.getLeftDrawerView();
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	public boolean isOpen() {
		return activity.getDrawerLayout().isDrawerOpen(listView);
	}

	public boolean isUnlocked() {
        // Any lock mode other than LOCKED_CLOSED counts as unlocked, including
        // LOCK_MODE_LOCKED_OPEN.
        return activity.getDrawerLayout().getDrawerLockMode(listView) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    protected void setDrawerEnabled(boolean enabled) {
        activity.getDrawerLayout().setDrawerLockMode(enabled ?
                DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, listView);
    }

    public void onShow() {
    }

	public void detach() {
		// Only clicks stop being delivered; the adapter stays set on the list.
		listView.setOnItemClickListener(null);
	}
	
	public final void close() {
		activity.getDrawerLayout().closeDrawer(listView);
	}

    public final Serializable getSelectedItemId() {
        // With nothing checked the position is -1, getItem returns null and so does this method.
        HelperSideMenuItem item = (HelperSideMenuItem)adapter.getItem(listView.getCheckedItemPosition());
        return item != null ? item.itemId : null;
    }
    protected final void setSelectedItemId(Serializable itemId) {

        TLALogger.debug("HelperSideMenu::setSelectedItemId: new=" + itemId);

        // Example: items [A, B, C] and itemId B gives newPos 1; an id not present runs the loop to
        // count and becomes -1, as does a null id.
        int newPos;
        if (itemId != null) {

            newPos = 0;
            final int count = adapter.items.size();
            for (; newPos < count; newPos++) {

                // Ids are compared by reference (==), not with equals.
                if (itemId == adapter.items.get(newPos).itemId)
                    break;
            }

            if (newPos >= count)
                newPos = -1;
        }
        else
            newPos = -1;

        final int oldPos = listView.getCheckedItemPosition();

        // Choices are cleared only if something was checked; invalidateViews redraws the rows so
        // the old highlight disappears.
        if (newPos < 0) {

            if (oldPos >= 0) {

                listView.clearChoices();
                listView.invalidateViews();
            }
        }
        else if (newPos != oldPos) {

            TLALogger.debug("HelperSideMenu::setSelectedItemId: pos=" + newPos);
            // Reached only for a new position; selecting the already checked row does nothing.
            listView.setItemChecked(newPos, true);
        }
    }

    protected void onItemCreated(int position, HelperSideMenuItem item, View v) {
    }
    protected abstract void bindItem(int position, HelperSideMenuItem item, View v);

    public static TextView getSimpleTextView(View view) {
        return (TextView)view.findViewById(R.id.drawer_item_simple_text);
    }
    public static TextView getSimpleIconView(View view) {
        return (TextView)view.findViewById(R.id.drawer_item_simple_icon);
    }
    public static void setSimpleItemText(View view, int textResId, int iconResId) {

        // An iconResId of 0 or less clears the icon text instead of looking up a resource; the
        // text resource is set either way.
        TextView tv = getSimpleIconView(view);
        if (iconResId > 0)
            tv.setText(iconResId);
        else
            tv.setText(null);

        getSimpleTextView(view).setText(textResId);
    }

    public void onCreateMenu(Menu menu, MenuInflater inflater) {
    }
    public void onPrepareMenu(Menu menu) {
    }
    public boolean onMenuItemSelected(MenuItem mi) {
        return false;
    }
}
