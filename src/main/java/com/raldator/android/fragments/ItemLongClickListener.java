/*
 * Long-press handler that starts dragging a scene item in the arrange grid. It bails out unless
 * the fragment is active, no drag is running, the view maps to a list item and that item may be
 * moved or removed. It then records the press origin, index and scaled shadow sizes on the channel
 * before asking the list view to start the drag. When removal is allowed, it also inflates a
 * discard view that takes part in the drag, and any failure resets the drag state.
 */
package com.raldator.android.fragments;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewSceneItem;
import com.raldator.common.protocol.TLObjectGeneric;

/*package*/ class ItemLongClickListener implements View.OnLongClickListener {

	final FragmentArrangeChannel channel;

	/*package*/ ItemLongClickListener(FragmentArrangeChannel channel) {
		this.channel = channel;
	}

	@Override
	public boolean onLongClick(View view) {

		TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: ");

		boolean result = false;

		if (!channel.isActivated()) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: not activated");
			return result;
		}

		if (channel.draggedItem != null) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: already being dragged");
			return result;
		}

		// A pending removal, as reported by isDragViewFor(null), also blocks a new drag.
		if (channel.isDragViewFor(null)) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: already removing item");
			return result;
		}

		if (!(view instanceof ViewSceneItem)) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: unknown view: " + view);
			return result;
		}

		ViewSceneItem sceneItemView = (ViewSceneItem) view;
		TLObjectGeneric obj = sceneItemView.getObj();
		if (obj == null) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: no object connected");
			return result;
		}

		FragmentArrangeChannel.ListItemState item = channel.findItemByObject(obj);
		if (item == null) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: no item connected");
			return result;
		}

		boolean canMove = channel.canMove();
		boolean canRemove = channel.canRemoveItem(item);

		TLALogger.debug(
			"FragmentArrangeChannel::mLongClickListener::onLongClick: item: " + item + " can.m=" + canMove + " can.r=" + canRemove);

		if (!canMove && !canRemove) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: no action allowed");
			return result;
		}

		// create a item for dragging

		Point point = new Point(sceneItemView.getWidthByLayout(), sceneItemView.getHeightByLayout());
		// A view that has not been laid out has no size to build a shadow bitmap from.
		if (point.x <= 0 || point.y <= 0) {

			TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: empty view: " + point + " item: " + item);
			return result;
		}

		// Halts any running list scroll before positions are captured.
		channel.getListView().stopScrolling();

		PointF touchPos = sceneItemView.getLastPressPos();
		// Press position inside the item; at drag end it is used to place the dropped view under
		// the finger.
		channel.dragOriginPoint.set(Math.round(touchPos.x), Math.round(touchPos.y));
		channel.draggedItem = item;
		channel.dragIndex = channel.visibleItems.indexOf(channel.draggedItem);
		// the drag shadow is drawn slightly enlarged
		channel.dragLastPoint.set(
			Math.round(point.x * 1.1F),
			Math.round(point.y * 1.1F));
		// Must be set before the shadow builder is constructed, because the builder reads both
		// points; a press at (50, 40) gives a touch point of (55, 44).
		channel.dragTargetPoint.set(
			Math.round(channel.dragOriginPoint.x * 1.1F),
			Math.round(channel.dragOriginPoint.y * 1.1F));

		boolean startDrag;

		try {

			// The dragged item is passed as local state, and the drag listeners compare it with
			// draggedItem to ignore other drags.
			startDrag =
				channel.getListView()
					.startDrag(null, new ItemDragShadowBuilder(this, sceneItemView, point), channel.draggedItem, 0);

			if (!startDrag) {
				TLALogger.debug("FragmentArrangeChannel::mLongClickListener::onLongClick: startDrag failed - item: " + item);
			} else if (canRemove && channel.progress.getContainer() != null) {

				// The discard view is only created when removal is allowed and a progress
				// container exists, and it gets the channel's item drag listener.
				channel.draggedView =
					channel.registerView(
						channel.getLayoutInflater((Bundle) null).inflate(R.layout.actionmode_discard, channel.progress.getContainer(), false));

				channel.draggedView.setOnDragListener(channel.itemDragListener);
				channel.progress.hideView(channel.draggedView, true);
			}

		} catch (Throwable e) {

			TLALogger.warn("FragmentArrangeChannel::mLongClickListener::onLongClick: failed to start drag: " + point + " item: " + item, e);
			startDrag = false;
		}

		// A refused start and a thrown error both end up here, which clears the drag state and any
		// discard view.
		if (!startDrag) {
			channel.clearDragged(null);
			channel.removeDragView(null);
		} else {
			result = true;
		}

		return result;
	}
}
