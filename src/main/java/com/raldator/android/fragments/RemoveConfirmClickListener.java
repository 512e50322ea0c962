/*
 * Cancel-button handler of the removal confirmation dialog that releases the dialog and drops the
 * item's pending discard view.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

/*package*/ class RemoveConfirmClickListener implements DialogInterface.OnClickListener {

	final SceneDragListener outer;
	final FragmentArrangeChannel.ListItemState item;

	/*package*/ RemoveConfirmClickListener(SceneDragListener outer, FragmentArrangeChannel.ListItemState item) {

		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		outer.channel.onDialogDismissed(dialog);

		if (!outer.channel.isActivated()) {
			return;
		}

		// Rebuilds only when removeDragView reports that it changed something.
		if (outer.channel.removeDragView(item)) {
			outer.channel.scheduleBuildItemViews(true);
		}
	}
}
