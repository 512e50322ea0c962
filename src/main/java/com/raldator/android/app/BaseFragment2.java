/*
 * Ties the fragment to an AbsListView found by android.R.id.list. The adapter may be set before or
 * after the view exists: setListAdapter stores it, and onViewCreated applies it. onViewCreated
 * also attaches the click forwarder and posts a focus request, and onDestroyView undoes both.
 */
package com.raldator.android.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A fragment whose layout holds a list (@android:id/list); clicks on its items go to
 * onListItemClick.
 */
@SuppressLint("ValidFragment")
public class BaseFragment2 extends BaseFragment {
	public BaseFragment2(boolean retainState) {
		super(retainState);
	}

	public BaseFragment2() {
		super();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A layout without this id leaves listView null; the adapter is then only stored.
		this.listView = (AbsListView) view.findViewById(android.R.id.list);
		if (this.listView != null) {
			this.listView.setOnItemClickListener(this.itemClickListener);
			if (this.adapter != null) this.listView.setAdapter(this.adapter);
			// The focus request runs on a later pass of the main-thread handler, not during view
			// creation.
			this.handler.post(this.requestFocus);
		}
	}

	@Override
	public void onDestroyView() {
		// The pending focus request is removed first, so it cannot run against a view being torn
		// down.
		this.handler.removeCallbacks(this.requestFocus);
		super.onDestroyView();
		// The listener is detached and the view reference dropped, so this fragment does not hold
		// a destroyed view.
		if (this.listView != null) this.listView.setOnItemClickListener(null);
		this.listView = null;
	}

	public void onListItemClick(AbsListView l, View v, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		if (this.listView != null) this.listView.setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return this.adapter;
	}

	public AbsListView getListView() {
		return this.listView;
	}

	AbsListView listView;
	private ListAdapter adapter;
	private final Handler handler = new Handler();
	private final Runnable requestFocus = new FocusRequestRunnable(this);
	private final AdapterView.OnItemClickListener itemClickListener = new ItemClickForwarder(this);
}
