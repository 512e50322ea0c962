/*
 * Lets the keyboard's Go action trigger the given click listener, passing the text view as the
 * clicked view.
 */
package com.raldator.android.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class UserGroupsEditorActionListener implements TextView.OnEditorActionListener {
	
	final FragmentUserGroups groupsFragment;
	final View.OnClickListener listener;
	
	UserGroupsEditorActionListener(
			FragmentUserGroups groupsFragment,
			View.OnClickListener listener) {
		this.groupsFragment = groupsFragment;
		this.listener = listener;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// Only IME_ACTION_GO is consumed; returning false for any other action leaves it to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			listener.onClick(v);
			ret = true;
		}
		return ret;
	}

}
