/*
 * Links the nubbin list view to HelperViewUserNubbins. It inflates item and load-more views
 * through the owner's host, turns scroll and load-more events into scheduleGettingItems calls,
 * forwards animation-end and data-change events, selects a nubbin's bitmap on click and supplies
 * thumbnails. Each paging path first checks that the host is attached. It then reads
 * owner.response, casting the payload to TLApiRequestGetUserNubbins.Response only after
 * Response.isComplete has passed. Thumbnails come from a fixed empty bitmap, the item layout's
 * cache or a network request, tried in that order.
 */
package com.raldator.android.views;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ScaledBitmap;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiRequestGetUserNubbins;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;

class HelperViewUserNubbinsListListener implements ViewListNubbins.NubbinListener {
	final HelperViewUserNubbins owner;
	HelperViewUserNubbinsListListener(HelperViewUserNubbins owner) {
		this.owner = owner;
	}

	@Override
	public View createItemView(ViewGroup parent) {
		final View v = owner.host.createView(R.layout.nubbin_item, parent);
		return v;
	}

	@Override
	public ViewLoadMore createLoadMoreView(ViewGroup parent) {
		// The root of the load_more layout must be a ViewLoadMore, otherwise this cast throws.
		final ViewLoadMore v = (ViewLoadMore)owner.host.createView(R.layout.load_more, parent);
		return v;
	}

	@Override
	public View createHeaderView(ViewGroup parent, int type) {
		// No header view is created for any type.
		return null;
	}

	@Override
	public void onScrolled(int dx, int dy) {
	}

	@Override
	public void onLoadMoreClicked() {
		TLALogger.debug("HelperViewUserNubbins::mViewListListener::onLoadMoreClicked:");
		if (!owner.host.isAttached()) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onLoadMoreClicked: not in activated state");
			return;
		}

		// Short-circuiting keeps the payload cast from running on a response that is not complete.
		// Unlike the scroll callbacks, a click always schedules a request. needMoreItems is false
		// when nothing has loaded yet, the list is empty or the server reported no more items.
		final boolean needMoreItems = Response.isComplete(owner.response) && !((TLApiRequestGetUserNubbins.Response)owner.response.payload).mList.isEmpty() && ((TLApiRequestGetUserNubbins.Response)owner.response.payload).mHasMore;
		owner.scheduleGettingItems(true /* animateShowMoreItems */ , needMoreItems);
	}

	@Override
	public void onScrolledBottom() {
		TLALogger.debug("HelperViewUserNubbins::mViewListListener::onScrolledBottom:");

		if (!owner.host.isAttached()) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onScrolledBottom: not in activated state");
			return;
		}

		// Reaching the bottom asks for another page only when a complete, non-empty response says
		// that more items exist; otherwise the method just returns.
		final boolean haveItems = Response.isComplete(owner.response) && !((TLApiRequestGetUserNubbins.Response)owner.response.payload).mList.isEmpty();
		if (!haveItems) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onScrolledBottom: no items yet");
			return;
		}
		if (!((TLApiRequestGetUserNubbins.Response)owner.response.payload).mHasMore) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onScrolledBottom: no more items");
			return;
		}

		owner.scheduleGettingItems(true /* animateShowMoreItems */, true);
	}

	@Override
	public void onWillScrollToBottom() {
		TLALogger.debug("HelperViewUserNubbins::mViewListListener::onWillScrollToBottom:");
		if (!owner.host.isAttached()) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onWillScrollToBottom: not in activated state");
			return;
		}

		// Uses the same guards as onScrolledBottom, so either callback can trigger the next page.
		final boolean haveItems = Response.isComplete(owner.response) && !((TLApiRequestGetUserNubbins.Response)owner.response.payload).mList.isEmpty();
		if (!haveItems) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onWillScrollToBottom: no items yet");
			return;
		}
		if (!((TLApiRequestGetUserNubbins.Response)owner.response.payload).mHasMore) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onWillScrollToBottom: no more items");
			return;
		}

		owner.scheduleGettingItems(true /* animateShowMoreItems */, true);
	}

	@Override
	public void onAnimationsFinished() {
		// Visible items are rebuilt before the progress state is updated.
		owner.buildItemsVisible();
		owner.updateProgress();
	}

	@Override
	public void onDataChanged() {
		owner.scheduleItemViews();
	}

	@Override
	public void onItemClicked(ViewListObjects.Item item) {
		TLALogger.debug("HelperViewUserNubbins::mViewListListener::onItemClicked: ");

		final ViewListNubbins.NubbinHolder holder = (ViewListNubbins.NubbinHolder)item;
		// The holder is detached before its item is looked up.
		holder.onDetached();
		final HelperViewUserNubbins.NubbinItem ni = owner.findItem(holder);

		if (ni == null) {
			TLALogger.debug("HelperViewUserNubbins::mViewListListener::onItemClicked: item not found");
		}
		else {
			final ViewNubbinItem v = (ViewNubbinItem)holder.getContentView();
			final float scale ;
			final Bitmap bitmap;
			// Scale stays 1.0 when there is no view or no bitmap. The click selects a nubbin only
			// when the view's image exists.
			if (v == null) {
				TLALogger.debug("HelperViewUserNubbins::mViewListListener::onItemClicked: no view");
				bitmap = null;
				scale = 1.0f;
			}
			else {
				bitmap = v.getImage();
				if (bitmap == null) {
					TLALogger.debug("HelperViewUserNubbins::mViewListListener::onItemClicked: no bitmap");
					scale = 1.0f;
				}
				else {
					scale = v.getScale();
				}
			}
			if (bitmap == null) {
				TLALogger.debug("HelperViewUserNubbins::mViewListListener::onItemClicked: no image - cannot select");
			}
			else {
				TLALogger.debug("HelperViewUserNubbins::mViewListListener::onItemClicked: clicked: " + CommonUtils.describe(ni.nubbin.mBrief));
				owner.host.setNubbinBitmap(ni.nubbin, bitmap, scale);
			}
		}
	}

	@Override
	public boolean isReady() {
		return owner.host.isAttached();
	}

	@Override
	public LoadResult loadNubbinThumbnail(TLNubbin nubbin, Sender sender) {
		final LoadResult r ;
		if (nubbin != null) {
			// The uuid "transparent" never reaches the cache or the network and resolves at once
			// to AppConstants.EMPTY_BITMAP.
			if ("transparent".equals(nubbin.mBrief.mUuid)) {
				r = new LoadResult(new Response(new ResourceMeta(), AppConstants.EMPTY_BITMAP), null);
			}
			else {
				// A cached entry counts only when it already has a bitmap. Without a picture its
				// scale is used as it is; with a picture the scale goes through
				// itemLayout.computeScale. Otherwise r stays null and the request below runs.
				final NubbinProviderImpl.NubbinEntry e = owner.itemLayout.getEntry(nubbin.mBrief.mUuid, true, false);
				if (e != null && e.getBitmap() != null) {
					ScaledBitmap bmp = new ScaledBitmap();
					bmp.bitmap = e.getBitmap();
					if (e.getPicture() == null) {
						bmp.scale = e.getScale();
					}
					else {
						bmp.scale = owner.itemLayout.computeScale(e.getScale());
					}
					r = new LoadResult(new Response(new ResourceMeta(), bmp), null);
				}
				else {
					r = null;
				}
			}
		}
		else {
			r = new LoadResult(null, null);
		}

		if (r != null) {
			return r;
		}

		// A null nubbin gets an empty result above, which the list marks as failed. Network
		// results are forced to scale 1.0 both now and on completion.
		final LoadResult loaded = owner.host.requestByKey(TLApi.GET_NUBBIN.getUrl(nubbin.mBrief.mTarget, nubbin.mBrief.mUuid), new NubbinDataCallback(this, sender));
		loaded.response = ScaledBitmap.withScale(loaded.response, 1.0f);
		return loaded;
	}
}
