/*
 * Drag listener for the scene list. It tracks the pointer, updates the target index for
 * reordering, auto-scrolls near the list edges and finishes the drag. Events are ignored unless
 * the fragment is active and the local state is the channel's current draggedItem. On a successful
 * end it either asks for confirmation when isDragViewFor(item) holds, or moves the item within
 * visibleItems. On every end the item view is placed at the release point, the drag state is
 * cleared and a rebuild is scheduled.
 */
package com.raldator.android.fragments;

import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewListScenes;

/*package*/ class SceneDragListener implements View.OnDragListener {

	final FragmentArrangeChannel channel;

	/*package*/ SceneDragListener(FragmentArrangeChannel channel) {
		this.channel = channel;
	}

	@Override
	public boolean onDrag(View v, DragEvent e) {

		boolean result = false;
		boolean dirty = false;
		int action = e.getAction();

		if (!channel.isActivated()) {

			TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: not activated - evt: " + e);
			return false;
		}

		Object state = e.getLocalState();
		if (!(state instanceof FragmentArrangeChannel.ListItemState)) {

			TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: alien drag - evt: " + e);
			return false;
		}

		FragmentArrangeChannel.ListItemState item = ((FragmentArrangeChannel.ListItemState) state);
		// Refuses events for any item other than the one currently being dragged.
		if (channel.draggedItem != item) {

			TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: canceled outside - evt: " + e + " item: " + item);
			return false;
		}

		ViewListScenes viewList = channel.getListView();

		switch (action) {

			case DragEvent.ACTION_DRAG_STARTED: {

				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: started - evt: " + e);
				dirty = true;
				result = true;
				break;
			}

			case DragEvent.ACTION_DRAG_ENTERED: {

				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: entered - evt: " + e);
				result = true;
				break;
			}

			case DragEvent.ACTION_DRAG_LOCATION: {

				int eventX = Math.round(e.getX());
				int eventY = Math.round(e.getY());

				int[] outLocation = new int[] { 0, 0 };
				v.getLocationInWindow(outLocation);

				// Stored in window coordinates so the title listener's updates are comparable;
				// used at drag end to place the dropped item.
				channel.dragCurrentPoint.set(outLocation[0] + eventX, outLocation[1] + eventY);

				if (channel.canMove()) {
					int offsetX = v.getScrollX();
					int offsetY = v.getScrollY();

					// The grid lookup uses content coordinates, hence the added scroll offset; a
					// negative index means no cell is under the pointer, and the last target is
					// kept.
					int index = channel.gridState.indexAt(eventX + offsetX, eventY + offsetY);
					if (index >= 0 && index != channel.dragIndex) {
						dirty = true;
						channel.dragIndex = index;
					}

					int viewH = v.getHeight();

					// With the touch point 44 px into a 110 px shadow and eventY 30, the shadow
					// top is at -14 and its bottom at 96 in view coordinates.
					int diffToOrigin = eventY - channel.dragTargetPoint.y;
					int diffToLeft = channel.dragLastPoint.y + diffToOrigin;

					// scroll the list when the dragged item reaches its top or bottom edge
					int diffOffset;

					// A shadow at or above the top edge scrolls back to offset 0; one at or past
					// the bottom edge scrolls to the end of the range.
					if (diffToOrigin <= 0) {
						diffOffset = -offsetY;
					} else if (diffToLeft >= viewH) {
						diffOffset = viewList.getScrollRange() - offsetY;

					} else {
						diffOffset = 0;
					}

					if (diffOffset == 0) {
						viewList.stopScrolling();
					} else {
						// start / update fling
						if (!viewList.updateScroll(0.0F, diffOffset)) {

							// The duration scales with distance per shadow height: 500 px with a
							// 220 px shadow gives round(500 * 250 / 220) = 568 ms.
							int duration = Math.round(Math.abs(diffOffset) * 250.0F / channel.dragLastPoint.y);
							viewList.startScroll(0, diffOffset, duration);
						}
					}
				}

				result = true;
				break;
			}

			case DragEvent.ACTION_DRAG_EXITED: {

				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: exited - evt: " + e);

				viewList.stopScrolling();

				result = true;

				break;
			}

			case DragEvent.ACTION_DROP: {

				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: drop - evt: " + e);

				viewList.stopScrolling();

				int[] outLocation = new int[] { 0, 0 };
				v.getLocationInWindow(outLocation);
				channel.dragCurrentPoint.set(outLocation[0] + Math.round(e.getX()), outLocation[1] + Math.round(e.getY()));

				// The drop is accepted here only when moving is allowed.
				result = channel.canMove();

				break;
			}

			case DragEvent.ACTION_DRAG_ENDED: {

				TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: ended - evt: " + e);

				viewList.stopScrolling();

				boolean dialogShown = false;

				// getResult() is true when the listener that received the drop returned true.
				if (e.getResult()) {

					if (channel.isDragViewFor(item)) {

						TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: ended - will remove item: " + item);

						// check for discard
						int titleId, msgId, msgOtherId;

						switch (item.object.getBrief().mType) {
							case VIDEO: {
								titleId = R.string.arrangechannel_remove_video_title;
								msgId = R.string.arrangechannel_remove_video_msg_own;
								msgOtherId = R.string.arrangechannel_remove_video_msg_other;
								break;
							}
							default: {
								titleId = R.string.arrangechannel_remove_scene_title;
								msgId = R.string.arrangechannel_remove_scene_msg_own;
								msgOtherId = R.string.arrangechannel_remove_scene_msg_other;
								break;
							}
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(channel.getActivity());
						builder.setTitle(titleId);
						// Chooses between the own and other message by item.own.
						builder.setMessage(item.own ? msgId : msgOtherId);
						builder.setNegativeButton(R.string.cancel, new RemoveConfirmClickListener(this, item));
						builder.setPositiveButton(R.string.remove, new DeleteItemClickListener(this, item));

						AlertDialog dialog = builder.create();
						// Not cancelable, so the dialog closes only through its two buttons, and
						// both of them call onDialogDismissed.
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						if (!channel.showDialog(dialog)) {
							TLALogger.debug("FragmentArrangeChannel::mDragListener::onDrag: ended - showDialog failed");
						} else {
							dialogShown = true;
						}
					} else {
						// change position
						int fromPos = channel.visibleItems.indexOf(channel.draggedItem);
						// Example: with [A, B, C, D], B at index 1 and dragIndex 3, removing B
						// leaves three items, so 3 >= size appends it, giving [A, C, D, B].
						if (fromPos != channel.dragIndex) {
							channel.visibleItems.remove(fromPos);
							if (channel.dragIndex >= channel.visibleItems.size()) {
								channel.visibleItems.add(channel.draggedItem);
							} else {
								channel.visibleItems.add(channel.dragIndex, channel.draggedItem);
							}
						}
					}
				}

				// Moves the item view to where it was released: the window point, minus the list's
				// window origin and the press offset, plus the scroll, gives its top-left in
				// content coordinates.
				ViewListScenes.SceneHolder viewHolder = channel.findSceneView(channel.draggedItem.object.getBrief());
				Rect dragFinalRect = new Rect(viewHolder.getBounds());

				int[] outLocation = new int[] { 0, 0 };
				v.getLocationInWindow(outLocation);

				dragFinalRect.offsetTo(
						channel.dragCurrentPoint.x - outLocation[0] - channel.dragOriginPoint.x + v.getScrollX(),
						channel.dragCurrentPoint.y - outLocation[1] - channel.dragOriginPoint.y + v.getScrollY());
				viewHolder.setBounds(dragFinalRect, false, 0L, 0L);

				// Clears draggedItem, so any further events of this drag are refused by the check
				// above.
				channel.clearDragged(null);
				// keep the item marked for removal while the confirmation dialog is shown
				if (!dialogShown) {
					channel.removeDragView(null);
				}

				dirty = true;
				result = true;
				break;
			}

			default: {
				result = true;
				break;
			}
		}

		if (dirty) {
			channel.scheduleBuildItemViews(true);
		}

		return result;
	}
}
