/*
 * Decides when the join-group hint may show on the groups screen and what happens when it ends.
 * canShowHint needs the base check, a content view and own-user mode, with no groups or join
 * request in flight, no dialog and no running progress. showHint builds a text-and-arrow view on
 * the join menu item only while hintJoinGroupShown is false and the loaded group map is empty.
 * onHintFinished sets that flag and, if the hint was used, starts joining.
 */
package com.raldator.android.fragments;

import com.raldator.android.R;
import com.raldator.android.app.ActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.views.ViewHintTextAndArrowAction;
import com.raldator.common.root.CommonUtils;

class UserGroupsJoinHintListener extends BaseFragment.FragmentHintHost {
	
	final FragmentUserGroups groupsFragment;

	UserGroupsJoinHintListener(
			FragmentUserGroups groupsFragment) {
		// FragmentHintHost is an inner class of BaseFragment, so this qualified call binds the new
		// host to the given fragment.
		groupsFragment.super();
		this.groupsFragment = groupsFragment;
	}
	
	@Override
	public boolean canShowHint() {
		boolean ret = super.canShowHint()
				&& (groupsFragment.contentView != null)
				&& (groupsFragment.isOwnUserMode)
				&& (groupsFragment.groupsRequest == null)
				&& (groupsFragment.joinRequest == null)
				&& (!groupsFragment.hasDialog())
				&& (!groupsFragment.getRootLayout().getProgress().isRunning());
		return ret;
	}
	
	@Override
	public void showHint(HintHelper.HintViewProvider_Interface provider) {
		ViewHintTextAndArrowAction view = null;
		Hint hint = null;
		if (getHintManager().canShow(Hint.GROUPS_JOIN)) {
			do {
				if (groupsFragment.hintJoinGroupShown) {
					break;
				}
				// A null map means groups are not loaded yet; the hint waits rather than treating
				// that as having no groups.
				if (groupsFragment.groupEntries == null) {
					break;
				}
				// the join hint is offered only while the user has no groups
				if (!CommonUtils.isEmpty(groupsFragment.groupEntries)) {
					break;
				}
				view = provider.createTextAndArrowAction();
				if (view == null) {
					break;
				}
				view.setMenuItemId(R.id.menu_join_group);
				view.setTexts(
						groupsFragment.getString(R.string.hint_groups_join),
						groupsFragment.getString(R.string.hint_groups_join_noaction));
				hint = Hint.GROUPS_JOIN;
			} while (false);
		}
		// prepareEnd is reached only when a view was created and the hint was chosen.
		if (hint != null) {
			provider.prepareEnd(view, hint);
		} else if (view != null) {
			provider.prepareCancel(view);
		}
	}
	
	@Override
	public void onHintFinished(Hint hint, boolean used) {
		super.onHintFinished(hint, used);
		if (hint == Hint.GROUPS_JOIN) {
			groupsFragment.hintJoinGroupShown = true;
			if (used) {
				ActivityBase activity = groupsFragment.getAppActivity();
				// Starts joining directly when the join item is on the action bar; otherwise only
				// the overflow button is clicked.
				if (activity.hasActionBarMenuItem(R.id.menu_join_group)) {
					groupsFragment.startJoin(null, true);
				} else {
					activity.clickOverflowButton();
				}
			}
		}
	}
	
}
