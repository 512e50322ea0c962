/*
 * Handles the join button of the invite-code dialog. It trims and validates the typed code. When
 * the code is valid, it closes the dialog and starts joining. Otherwise it puts the validation
 * message into the dialog's error view.
 */
package com.raldator.android.fragments;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.common.root.TLALogger;

class UserGroupsJoinClickListener implements View.OnClickListener {
	
	final FragmentUserGroups groupsFragment;
	final EditText inviteCodeField;
	final TextView errorView;
	
	UserGroupsJoinClickListener(
			FragmentUserGroups groupsFragment,
			EditText inviteCodeField,
			TextView errorView) {
		this.groupsFragment = groupsFragment;
		this.inviteCodeField = inviteCodeField;
		this.errorView = errorView;
	}
	
	@Override
	public void onClick(View v) {
		TLALogger.debug("FragmentUserGroups::doScheduleJoining::join::onClick: ");
		
		String error = null;
		do {
			// If the dialog is already gone, the click does nothing and the error view is left
			// alone.
			if (!groupsFragment.hasDialog()) {
				TLALogger.debug("FragmentUserGroups::doScheduleJoining::join::onClick: no dialog?");
				break;
			}
			
			String inviteCode = inviteCodeField.getText().toString().trim();
			// The last argument is true when the sign-up invite-code validation preference is off.
			// The result's first value is the verdict and its second the message to show.
			Pair<Boolean, String> validResult = FragmentSignUpBase.validateInviteCode(
					inviteCode, "joingroup", groupsFragment.getResources(),
					!groupsFragment.getApp().getPrefs().isSignupValidateInviteCode());
			if (!validResult.first) {
				TLALogger.debug("FragmentUserGroups::doScheduleJoining::join::onClick: invalid invite code");
				error = validResult.second;
				break;
			}
			
			// Dismissed before startJoin so the fragment has no dialog during the join. On this
			// path error stays null, so the error view is not touched.
			groupsFragment.dismissDialog();
			groupsFragment.startJoin(inviteCode, false);
			
		} while (false);
		
		if (error != null) {
			errorView.setText(error);
		}
		
	}

}
