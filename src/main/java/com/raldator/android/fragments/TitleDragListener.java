/*
 * Drag listener that reacts only to the channel's current drag. It highlights the discard view
 * (draggedView) while the pointer is over this view and tracks the pointer in window coordinates.
 * On drop it accepts only items the channel may remove, and marks them as hoverItem.
 */
package com.raldator.android.fragments;

import android.view.DragEvent;
import android.view.View;

import com.raldator.android.common.root.TLALogger;

/*package*/ class TitleDragListener implements View.OnDragListener {

	final FragmentArrangeChannel channel;

	/*package*/ TitleDragListener(FragmentArrangeChannel channel) {
		this.channel = channel;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {

		boolean result;
		int action = e.getAction();

		if (!channel.isActivated()) {

			TLALogger.debug("FragmentArrangeChannel::mTitleDragListener::onDrag: not activated - evt: " + e);
			result = false;

		} else {

			Object state = e.getLocalState();
			if (!(state instanceof FragmentArrangeChannel.ListItemState)) {

				TLALogger.debug("FragmentArrangeChannel::mTitleDragListener::onDrag: alien drag - evt: " + e);
				result = false;

			} else {

				FragmentArrangeChannel.ListItemState item = ((FragmentArrangeChannel.ListItemState) state);
				if (channel.draggedItem != item) {

					TLALogger.debug("FragmentArrangeChannel::mTitleDragListener::onDrag: canceled outside - evt: " + e + " item: " + item);
					result = false;

				} else {

					switch (action) {

						case DragEvent.ACTION_DRAG_STARTED: {
							result = true;
							break;
						}

						case DragEvent.ACTION_DRAG_ENTERED: {

							TLALogger.debug("FragmentArrangeChannel::mTitleDragListener::onDrag: entered - evt: " + e);

							// Highlighting is skipped when no discard view exists.
							if (channel.draggedView != null) {
								channel.draggedView.setActivated(true);
							}
							result = true;

							break;
						}

						case DragEvent.ACTION_DRAG_LOCATION: {

							int[] outLocation = new int[] {0, 0};
							v.getLocationInWindow(outLocation);

							// Window coordinates keep dragCurrentPoint comparable with the scene
							// list listener, which reads it at drag end to place the item.
							channel.dragCurrentPoint.set(outLocation[0] + Math.round(e.getX()), outLocation[1] + Math.round(e.getY()));

							result = true;
							break;
						}

						case DragEvent.ACTION_DRAG_EXITED: {

							TLALogger.debug("FragmentArrangeChannel::mTitleDragListener::onDrag: exited - evt: " + e);

							if (channel.draggedView != null) {
								channel.draggedView.setActivated(false);
							}
							result = true;

							break;
						}

						case DragEvent.ACTION_DROP: {

							TLALogger.debug("FragmentArrangeChannel::mTitleDragListener::onDrag: drop - evt: " + e);

							int[] outLocation = new int[] {0, 0};
							v.getLocationInWindow(outLocation);

							channel.dragCurrentPoint.set(outLocation[0] + Math.round(e.getX()), outLocation[1] + Math.round(e.getY()));

							// Refusing the drop makes getResult() false at drag end, so the scene
							// list listener neither removes nor reorders the item.
							boolean canRemoveItem = channel.canRemoveItem(item);

							if (!canRemoveItem) {
								result = false;
							} else {
								result = true;
								// Records which item was dropped here.
								channel.hoverItem = channel.draggedItem;
							}

							break;
						}

						// Ending needs no work here; the scene list listener does the cleanup.
						case DragEvent.ACTION_DRAG_ENDED: {
							result = true;
							break;
						}

						default: {
							result = true;
							break;
						}
					}
				}
			}
		}

		return result;
	}
}
