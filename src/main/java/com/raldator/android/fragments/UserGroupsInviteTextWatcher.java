/*
 * Keeps the dialog's positive button enabled only while the watched text is non-empty, rechecked
 * on every change.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

class UserGroupsInviteTextWatcher implements TextWatcher {
	
	final FragmentUserGroups groupsFragment;
	final android.support.v7.app.AlertDialog dialog;
	
	UserGroupsInviteTextWatcher(
			FragmentUserGroups groupsFragment,
			android.support.v7.app.AlertDialog dialog) {
		this.groupsFragment = groupsFragment;
		this.dialog = dialog;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// getButton returns null while the dialog has not been shown yet, so the check avoids a
		// NullPointerException.
		View btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (btn != null) {
			// Whitespace-only text counts as non-empty here.
			btn.setEnabled(!TextUtils.isEmpty(s));
		}
	}
	
	/**
	 * Only onTextChanged acts; this callback and afterTextChanged are required by the interface
	 * and do nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

}
