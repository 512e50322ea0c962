/*
 * Spinner adapter that lists the search areas a user may pick. buildItems combines the areas from
 * an allowed bitmask with the default area. When that gives more than one area, it adds an "all"
 * entry, keyed by a null area. Items follow ItemBase order. The constructor finds the default
 * area's position as selectedIndex. Both the spinner view and its dropdown rows pass through the
 * application's fonts.
 */
package com.raldator.android.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.TLAApplication;
import com.raldator.common.protocol.TLSearchArea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class HeaderSearchAdapter extends ArrayAdapter
{
	/**
	 * Declaration order fixes the dropdown order; ALL uses a null area, matching the null that
	 * buildItems adds.
	 */
	public enum ItemBase
	{
		ALL(null, R.string.search_area_all_dropdown),
		OWN(TLSearchArea.OWN, R.string.search_area_own_dropdown),
		GLOBAL(TLSearchArea.GLOBAL, R.string.search_area_global_dropdown),
		;


		public final TLSearchArea mArea;
		public final int mTextRes;


		private ItemBase(TLSearchArea area, int textRes)
		{
			mArea = area;
			mTextRes = textRes;
		}
	}

	public static class AreaItem
	{
		public final TLSearchArea area;
		public final String text;


		private AreaItem(TLSearchArea area, String text)
		{
			super();

			this.area = area;
			this.text = text;
		}


		@Override public String toString()
		{
			return text;
		}
	}

	public final int selectedIndex;
	private final TLAApplication app;


	public HeaderSearchAdapter(ActivityBase activity, TLSearchArea searchArea, int allowedSearchAreasBitmask)
	{
		this(activity, searchArea, buildItems(activity, searchArea, allowedSearchAreasBitmask));
	}


	private HeaderSearchAdapter(ActivityBase activity, TLSearchArea defaultArea, List items)
	{
		super(activity, R.layout.search_spinner_item, items);

		final int szAll;

		int i;

		// The application is kept for applying fonts in getView and getDropDownView.
		app = activity.getTLAApplication();

		i = 0;
		szAll = items.size();

		// Linear scan for the default area; a null default matches the ALL item.
		while (i <= szAll) {
			if (((AreaItem)(items.get(i))).area == defaultArea) break;
			++i;
		}

		selectedIndex = i;

		setDropDownViewResource(R.layout.search_spinner_dropdown_item);
	}


	private static ArrayList buildItems(Context context, TLSearchArea defaultSearchArea, int allowedSearchAreasBitmask)
	{
		final HashSet<TLSearchArea> areaSetAll;
		final ArrayList items;

		areaSetAll = new HashSet<TLSearchArea>();
		areaSetAll.addAll(TLSearchArea.fromBitmask(allowedSearchAreasBitmask));
		// The default area is listed even when the bitmask does not allow it.
		areaSetAll.add(defaultSearchArea);

		// With a single area, no ALL entry is offered. For example, allowed OWN plus default
		// GLOBAL gives two areas, so null is added and the list reads ALL, OWN, GLOBAL.
		if (areaSetAll.size() > 1) {
			areaSetAll.add(null);
		}

		items = new ArrayList(areaSetAll.size());

		// Areas without an ItemBase entry never appear, whatever the bitmask holds.
		for (ItemBase item : ItemBase.values()) {
			if (areaSetAll.contains(item.mArea)) {
				items.add(new AreaItem(item.mArea, context.getString(item.mTextRes)));
			}
		}

		return items;
	}


	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		return app.applyAppFonts(super.getView(position, convertView, parent));
	}


	@Override public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return app.applyAppFonts(super.getDropDownView(position, convertView, parent));
	}
}
