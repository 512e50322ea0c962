/*
 * Positive-button handler of the removal confirmation dialog. It releases the dialog, moves the
 * confirmed item from the visible list into the lazily created removed list, and rebuilds the item
 * views.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;

/*package*/ class DeleteItemClickListener implements DialogInterface.OnClickListener {

	final SceneDragListener outer;
	final FragmentArrangeChannel.ListItemState item;

	/*package*/ DeleteItemClickListener(SceneDragListener outer, FragmentArrangeChannel.ListItemState item) {

		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		boolean dirty = false;
		// Runs before the activation check, so the dialog is released even when the fragment is no
		// longer active.
		outer.channel.onDialogDismissed(dialog);

		if (!outer.channel.isActivated()) {

			TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag::onClick: not activated");
		} else {

			outer.channel.removeDragView(item);

			// Once the fragment is activated, every branch below sets dirty, so any attempt
			// triggers a rebuild, even a failed lookup.
			if (CommonUtils.isEmpty(outer.channel.visibleItems)) {
				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag::onClick: no item visible");
				dirty = true;
			} else if (!outer.channel.visibleItems.remove(item)) {
				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag::onClick: not found item in visible");
				dirty = true;
			} else {

				if (outer.channel.removedItems == null) {
					outer.channel.removedItems = new ArrayList<FragmentArrangeChannel.ListItemState>();
				}
				// Guards against recording the same item twice in removedItems.
				if (outer.channel.removedItems.contains(item)) {
					TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag::onClick: item is already in deleted");
					dirty = true;
				} else {
					outer.channel.removedItems.add(item);
					dirty = true;
				}
			}
		}

		if (dirty) {
			outer.channel.buildItemViews(true);
		}
	}
}
