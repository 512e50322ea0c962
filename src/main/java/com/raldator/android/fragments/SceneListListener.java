/*
 * Listener that connects the arrange scene list to the channel fragment. It supplies item and
 * load-more views registered with the channel, and wires each item for long-press dragging. It
 * turns data changes into scheduled item-view rebuilds, and requests more remote items when the
 * current result is complete, non-empty and reports more. Thumbnails are loaded through
 * SceneImageLoader. The paging and animation callbacks do nothing unless the fragment is
 * activated.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewListObjects;
import com.raldator.android.views.ViewListScenes;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.android.views.ViewSceneItem;
import com.raldator.common.protocol.TLApiRequestGetSceneStreamBase;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

/*package*/ class SceneListListener implements ViewListScenes.SceneListener {

	final FragmentArrangeChannel channel;

	/*package*/ SceneListListener(FragmentArrangeChannel channel) {
		this.channel = channel;
	}

	@Override
	public View createHeaderView(ViewGroup parent, int layout) {
		// No header view is provided for this list.
		return null;
	}

	@Override
	public View createItemView(ViewGroup parent) {
		return createSceneItemView(parent);
	}

	@Override
	public void onDataChanged() {
		// Passes false here, whereas the drag listeners schedule with true.
		channel.scheduleBuildItemViews(false);
	}

	@Override
	public void releaseAll() {
	}

	@Override
	public void onItemClicked(ViewListObjects.Item item) {
		TLALogger.debug("FragmentArrangeChannel::mViewListListener::onItemClicked: ");
	}

	@Override
	public void onScrolled(int dx, int dy) {
	}

	@Override
	public void onLoadMoreClicked() {

		TLALogger.debug("FragmentArrangeChannel::mViewListListener::onLoadMoreClicked:");

		if (!channel.isActivated()) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onLoadMoreClicked: not in activated state");
			return;
		}

		// Both casts assume that a complete result carries a scene-stream response; an empty list
		// counts as not loaded.
		boolean itemsValid = Response.isComplete(channel.remoteResult) && !((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mList.isEmpty();
		// Loading is requested either way; the second argument is true only for a complete,
		// non-empty result that reports more items.
		boolean canLoadPrev = itemsValid ? ((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mHasMore : false;
		channel.scheduleGettingItemsRemote(true, canLoadPrev);
	}

	@Override
	public void onScrolledBottom() {

		TLALogger.debug("FragmentArrangeChannel::mViewListListener::onScrolledBottom:");

		if (!channel.isActivated()) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onScrolledBottom: not in activated state");
			return;
		}

		// Same guard as onWillScrollToBottom: nothing is requested until a complete, non-empty
		// result says more items exist.
		boolean itemsValid = Response.isComplete(channel.remoteResult) && !((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mList.isEmpty();

		if (!itemsValid) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onScrolledBottom: no items yet");
			return;
		}

		if (!((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mHasMore) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onScrolledBottom: no more items");
			return;
		}

		channel.scheduleGettingItemsRemote(true, true);
	}

	@Override
	public void onWillScrollToBottom() {

		TLALogger.debug("FragmentArrangeChannel::mViewListListener::onWillScrollToBottom:");

		if (!channel.isActivated()) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onWillScrollToBottom: not in activated state");
			return;
		}

		boolean itemsValid = Response.isComplete(channel.remoteResult) && !((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mList.isEmpty();

		if (!itemsValid) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onWillScrollToBottom: no items yet");
			return;
		}

		if (!((TLApiRequestGetSceneStreamBase.Response) channel.remoteResult.payload).mHasMore) {
			TLALogger.debug("FragmentArrangeChannel::mViewListListener::onWillScrollToBottom: no more items");
			return;
		}

		channel.scheduleGettingItemsRemote(true, true);
	}

	@Override
	public void onAnimationsFinished() {

		if (channel.isActivated()) {

			Handler handler = channel.getHandler();
			// Sends the message only if none is queued, so bursts of finished animations collapse
			// into one handler message.
			if (!handler.hasMessages(7)) {
				handler.sendEmptyMessage(7);
			}
		}
	}

	@Override
	public boolean isReady() {
		return channel.isActivated();
	}

	@Override
	public LoadResult loadThumbnail(TLObjectGeneric obj, TLThumbnailSize size, Sender sender) {
		// Loads the scene thumbnail for the given size and reports back through sender.
		return new SceneImageLoader(channel.getApp(), obj, false, size, false, false, sender).startLoading();
	}

	@Override
	public LoadResult loadGenericThumbnail(TLObjectGeneric obj, Sender sender) {
		// Generic and bitmap thumbnails are not loaded; an empty result with both values null is
		// returned.
		return new LoadResult(null, null);
	}

	@Override
	public LoadResult loadBitmapThumbnail(Bitmap bitmap, Sender sender) {
		return new LoadResult(null, null);
	}

	public ViewSceneItem createSceneItemView(ViewGroup parent) {

		// Each item view is registered with the channel, put into arrange mode and given the
		// channel's long-press listener, which starts drags.
		ViewSceneItem view = (ViewSceneItem) channel.registerView(channel.getLayoutInflater((Bundle) null).inflate(R.layout.scene_item_arrange, parent, false));
		view.setModeArrange();
		view.setOnLongClickListener(channel.longClickListener);
		return view;
	}

	@Override
	public ViewLoadMore createLoadMoreView(ViewGroup parent) {
		return (ViewLoadMore) channel.registerView(channel.getLayoutInflater((Bundle) null).inflate(R.layout.load_more, parent, false));
	}
}
