/*
 * Right-drawer counterpart of HelperSideMenu: binds the activity's right drawer ListView to an
 * adapter of typed items and installs a SideNotificationsItemClickListener. It wraps the
 * DrawerLayout calls that check, open, lock and close that drawer. Rows are inflated from their
 * ViewType layout, recycled per type and filled by the subclass in bindItem. Subclasses populate
 * adapter.items directly, as the items have mutable fields and the adapter has no add helpers. No
 * selected item is tracked, and the menu hooks and onShow are empty defaults.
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

import java.io.Serializable;
import java.util.ArrayList;

public abstract class HelperSideNotifications {

    protected final ActivityBase activity;
    protected final TLAApplication app;
    protected final ListView listView;

    private final AdapterView.OnItemClickListener itemClickListener;
    protected final HelperSideNotificationsAdapter adapter;

    /**
     * The ordinal is the adapter's view type; getViewTypeCount returns the constant count so every
     * ordinal is in range for ListView.
     */
    protected enum ViewType {

        SIMPLE                  (R.layout.drawer_item_simple),
        SIMPLE_EMPTY            (R.layout.drawer_item_simple_empty,       false),
        SIMPLE_CATEGORY         (R.layout.drawer_item_category,           false);


        public final int mLayoutId;
        public final boolean mClickable;

        /**
         * One-argument constants are clickable rows.
         */
        ViewType(int mLayoutId) {
            this(mLayoutId, true);
        }

        ViewType(int layoutId, boolean clickable) {

            mLayoutId = layoutId;
            mClickable = clickable;
        }
    }

    /**
     * Both fields start null; viewType must be set before an item goes into adapter.items, because
     * getItemViewType and getView dereference it.
     */
    public static class HelperSideNotificationsItem {

        public ViewType viewType;
        public Serializable itemId;
    }

    protected class HelperSideNotificationsAdapter extends BaseAdapter {

        public final ArrayList<HelperSideNotificationsItem> items = new ArrayList<HelperSideNotificationsItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list return null rather than throwing.
            return (position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when items are inserted or removed.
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

            final HelperSideNotificationsItem item = items.get(position);

            if (convertView == null) {

                // Only new rows are inflated and given app fonts; a recycled convertView already
                // has this type's layout since ListView recycles per view type.
                convertView = activity.getLayoutInflater().inflate(item.viewType.mLayoutId, parent, false);
                app.applyAppFonts(convertView);
            }

            // a clickable row swallows the click, so the list does not react to non-clickable items
            if (!item.viewType.mClickable)
                convertView.setClickable(true);

            // Runs for new and recycled rows alike, so every field shown in the row must be set
            // here.
            bindItem(position, item, convertView);

            return convertView;
        }
    }


    /**
     * Uses the activity's right drawer view at once, so that view must exist when this is
     * constructed.
     */
    public HelperSideNotifications(ActivityBase activity) {

        adapter = new HelperSideNotificationsAdapter();
        itemClickListener = new SideNotificationsItemClickListener(this);

        this.activity = activity;
        this.app = activity.getTLAApplication();
        this.listView = activity.getRightDrawerView();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    public boolean isOpen() {
        return activity.getDrawerLayout().isDrawerOpen(listView);
    }

    public void open() {
        activity.getDrawerLayout().openDrawer(listView);
    }

    protected void setDrawerEnabled(boolean enabled) {
        activity.getDrawerLayout().setDrawerLockMode(enabled ?
                DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, listView);
    }

    public void onShow() {
    }

    public void detach() {
        // Leaves the adapter attached; only item clicks stop being delivered.
        listView.setOnItemClickListener(null);
    }

    public final void close() {
        activity.getDrawerLayout().closeDrawer(listView);
    }

    protected void onItemCreated(int position, HelperSideNotificationsItem item, View v) {
    }
    protected abstract void bindItem(int position, HelperSideNotificationsItem item, View v);

    public static TextView getSimpleTextView(View view) {
        return (TextView)view.findViewById(R.id.drawer_item_simple_text);
    }
    public static TextView getSimpleIconView(View view) {
        return (TextView)view.findViewById(R.id.drawer_item_simple_icon);
    }
    public static void setSimpleItemText(View view, int textResId, int iconResId) {

        // An iconResId of 0 or less clears the icon; the text is set either way.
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
