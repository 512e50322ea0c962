/*
 * Hint host for the nubbins fragment. It permits a hint only for the current user with visible
 * items, no loading, no item animation and no open dialog. Showing and finishing a hint do nothing
 * here.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.BaseFragment;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.common.root.CommonUtils;

class UserNubbinsHintListener extends BaseFragment.FragmentHintHost {
	
	final FragmentUserNubbins nubbinsFragment;
	
	UserNubbinsHintListener(
			FragmentUserNubbins nubbinsFragment) {
		// FragmentHintHost is an inner class of BaseFragment, so this qualified call binds the new
		// host to the given fragment.
		nubbinsFragment.super();
		this.nubbinsFragment = nubbinsFragment;
	}
	
	@Override
	public boolean canShowHint() {
		boolean ret = super.canShowHint()
				&& (nubbinsFragment.isCurrentUser)
				&& (!CommonUtils.isEmpty(nubbinsFragment.visibleItems))
				&& (!nubbinsFragment.isLoading())
				&& (!nubbinsFragment.isItemAnimationRunning())
				&& (!nubbinsFragment.hasDialog());
		return ret;
	}
	
	@Override
	public void showHint(HintHelper.HintViewProvider_Interface provider) {
	}
	
	@Override
	public void onHintFinished(Hint hint, boolean used) {
	}
	
}
