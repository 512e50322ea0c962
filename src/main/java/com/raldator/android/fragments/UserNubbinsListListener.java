/*
 * Connects the nubbin list view to FragmentUserNubbins. Data changes become view-build requests,
 * scroll and load-more events become paged item fetches, and the end of animations refreshes
 * loading state, the menu and hints. Thumbnails come from the owner's item placer when it holds a
 * bitmap, otherwise from the network at scale 1.0. In choose mode, a tap returns the nubbin and
 * its image through the navigator. The paging paths check isActivated and read the owner's
 * itemsResult payload as a TLApiRequestGetUserNubbins.Response, so the stored result must hold
 * that type.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldator.android.R;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ScaledBitmap;
import com.raldator.android.views.NubbinProviderImpl;
import com.raldator.android.views.ViewListNubbins;
import com.raldator.android.views.ViewListObjects;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.android.views.ViewNubbinItem;
import com.raldator.common.protocol.TLApi;
import com.raldator.common.protocol.TLApiRequestGetUserNubbins;
import com.raldator.common.protocol.TLNubbin;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Sender;

class UserNubbinsListListener implements ViewListNubbins.NubbinListener {
    /**
     * This is the fragment whose state and methods every callback reads or calls; the listener
     * keeps no state of its own.
     */
    final FragmentUserNubbins owner;

    UserNubbinsListListener(FragmentUserNubbins owner) {
        this.owner = owner;
    }

    // implement ViewListNubbins.NubbinListener

    @Override
    public void onDataChanged() {
        // Views are not rebuilt here; the change is forwarded to the owner's requestItemViewBuild.
        owner.requestItemViewBuild();
    }

    /**
     * Asks for more items when load more is clicked; the second argument is true only when a
     * complete, non-empty result reports more pages.
     */
    @Override
    public void onLoadMoreClicked() {
        TLALogger.debug("FragmentUserNubbins::mViewListListener::onLoadMoreClicked:");
        // Clicks while the owner is not activated are ignored, so no fetch starts then.
        if (!owner.isActivated()) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onLoadMoreClicked: not in activated state");
            return;
        }
        // An incomplete result or an empty list counts as no content, so a click before
        // the first load does not ask for a next page.
        boolean hasContent = Response.isComplete(owner.itemsResult) && ! ((TLApiRequestGetUserNubbins.Response) owner.itemsResult.payload).mList.isEmpty() && ((TLApiRequestGetUserNubbins.Response) owner.itemsResult.payload).mHasMore;
        // Unlike the scroll hooks, a click always calls scheduleGettingItems and passes whether a
        // further page exists. For example, a complete, non-empty result with mHasMore false
        // passes false.
        owner.scheduleGettingItems(true, hasContent);
    }

    @Override
    public void onScrolledBottom() {
        TLALogger.debug("FragmentUserNubbins::mViewListListener::onScrolledBottom:");
        if (!owner.isActivated()) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onScrolledBottom: not in activated state");
            return;
        }
        // The && chain checks completeness first, so the cast and the list read only run on a
        // complete result.
        boolean hasContent = Response.isComplete(owner.itemsResult) && ! ((TLApiRequestGetUserNubbins.Response) owner.itemsResult.payload).mList.isEmpty();
        if (!hasContent) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onScrolledBottom: no items yet");
            return;
        }
        // On the last page nothing is scheduled from scrolling; only a load-more click still calls
        // scheduleGettingItems.
        if (!((TLApiRequestGetUserNubbins.Response) owner.itemsResult.payload).mHasMore) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onScrolledBottom: no more items");
            return;
        }
        owner.scheduleGettingItems(true, true);
    }

    /**
     * Same guards as the scrolled-bottom hook, so either scroll event can trigger the next page
     * without the other.
     */
    @Override
    public void onWillScrollToBottom() {
        TLALogger.debug("FragmentUserNubbins::mViewListListener::onWillScrollToBottom:");
        if (!owner.isActivated()) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onWillScrollToBottom: not in activated state");
            return;
        }
        boolean hasContent = Response.isComplete(owner.itemsResult) && ! ((TLApiRequestGetUserNubbins.Response) owner.itemsResult.payload).mList.isEmpty();
        if (!hasContent) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onWillScrollToBottom: no items yet");
            return;
        }
        if (!((TLApiRequestGetUserNubbins.Response) owner.itemsResult.payload).mHasMore) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onWillScrollToBottom: no more items");
            return;
        }
        owner.scheduleGettingItems(true, true);
    }

    @Override
    public void onAnimationsFinished() {
        // In order: the owner builds its visible items, updates the loading state, invalidates the
        // options menu and requests hints.
        owner.buildVisibleItems();

        owner.updateLoadingState();

        owner.getAppActivity().supportInvalidateOptionsMenu();

        owner.hints.requestShow();
    }

    @Override
    public boolean isReady() {
        // The list counts as ready exactly when the owner is activated, which is the same check
        // the paging hooks use.
        return owner.isActivated();
    }

    @Override
    public LoadResult loadNubbinThumbnail(TLNubbin nubbin, Sender callback) {
        LoadResult res = null;
        if (nubbin != null) {
            boolean has = true;
            // The placer entry is looked up by the nubbin's uuid. A missing entry, or one without
            // a bitmap, leaves has false, and the request goes to the network.
            NubbinProviderImpl.NubbinEntry entry = owner.itemPlacer.getEntry(nubbin.mBrief.mUuid, true, false);
            if (entry == null || entry.getBitmap2() == null) {
                has = false;
            }

            if (has) {
                TLALogger.debug("FragmentUserNubbins::mViewListListener::getImage: has res for [" + nubbin.mBrief.mUuid + "]");

                ScaledBitmap scaledBitmap = new ScaledBitmap();
                scaledBitmap.bitmap = entry.getBitmap2();
                // Without a picture the entry's scale is used as it is; with one, the scale is
                // passed through the placer's computeScale.
                if (entry.getPicture2() == null) {
                    scaledBitmap.scale = entry.getScale();
                } else {
                    scaledBitmap.scale = owner.itemPlacer.computeScale(entry.getScale());
                }
                // The cached bitmap is returned at once inside a new Response with a fresh
                // ResourceMeta, and no network request is made.
                Response<ScaledBitmap> ires = new Response<ScaledBitmap>(new ResourceMeta(), scaledBitmap);
                res = new LoadResult(ires, null);
            }
        }
        // A null nubbin skips this path, since there is no brief to build the request from.
        if (res == null && nubbin != null) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::getImage: no res for [" + ((nubbin != null) ? nubbin.mBrief.mUuid : null) + "]");
            // The URL is built from GET_NUBBIN with the brief's target and uuid. Later deliveries
            // reach the caller's callback through ImageResultCallback, rewrapped at scale 1.0.
            res = owner.getApp().getDataProvider().getBitmapFromNetwork(TLApi.GET_NUBBIN.getUrl(nubbin.mBrief.mTarget, nubbin.mBrief.mUuid), new ImageResultCallback(this, callback));
            // The response returned right away is wrapped the same way, so the caller receives
            // ScaledBitmap responses whether they come from the cache or the network.
            res.response = ScaledBitmap.withScale(res.response, 1.0f);     // assume 100%
        }
        // A null nubbin gets an empty result, which the list marks as failed.
        return res != null ? res : new LoadResult(null, null);
    }

    @Override
    public ViewLoadMore createLoadMoreView(ViewGroup parent) {
        LayoutInflater inflater = owner.getLayoutInflater();

        View view = inflater.inflate(R.layout.load_more, parent, false);
        // The inflated view goes through the owner's registerView, and its return is cast, so the
        // load_more layout's root must be a ViewLoadMore.
        return (ViewLoadMore) owner.registerView(view);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        LayoutInflater inflater = owner.getLayoutInflater();

        // Inflated with attachToRoot false, so the list adds the view itself while the parent
        // still supplies layout params.
        return inflater.inflate(R.layout.nubbin_item, parent, false);
    }

    @Override
    public View createHeaderView(ViewGroup parent, int type) {
        // There are no header views; null is returned for every type.
        return null;
    }

    @Override
    public void onScrolled(int dx, int dy) {
    }

    /**
     * Handles a tap: the holder is notified first, then a selection is
     * returned only in CHOOSE mode and only when the item view has a bitmap.
     */
    @Override
    public void onItemClicked(ViewListObjects.Item item) {
        TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: ");

        ViewListNubbins.NubbinHolder nubHolder = (ViewListNubbins.NubbinHolder)item;
        // The holder is refreshed before any guard, so every tap refreshes it, including taps that
        // return early below.
        nubHolder.refresh();
        if (owner.params == null) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: no parameters");
            return;
        }
        // If the holder maps to no item in the owner's list, the tap ends here.
        FragmentUserNubbins.NubbinItem nubbinItem = owner.findItem(nubHolder);
        if (nubbinItem == null) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: item not found");
            return;
        }
        if (owner.params.mode != FragmentUserNubbins.Params.Mode.CHOOSE) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: no action");
            return;
        }

        ViewNubbinItem itemView = (ViewNubbinItem)nubHolder.getView();
        Bitmap bitmap;
        float scale;
        // A missing view or a missing bitmap leaves bitmap null with scale 1.0, and the check
        // below then stops the selection.
        if (itemView == null) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: no view");
            bitmap = null;
            scale = 1.0f;
        } else {
            bitmap = itemView.getImage();
            if (bitmap == null) {
                TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: no bitmap");
                scale = 1.0f;
            } else {
                scale = itemView.getScale();
            }
        }
        if (bitmap == null) {
            TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: no image - cannot select");
            return;
        }

        TLALogger.debug("FragmentUserNubbins::mViewListListener::onItemClicked: clicked: " + CommonUtils.describe(nubbinItem.nubbin.mBrief));
        FragmentUserNubbins.NubbinResult result = new FragmentUserNubbins.NubbinResult();
        result.nubbin = nubbinItem.nubbin;
        result.image = bitmap;
        result.scale = scale;
        // The tag from the fragment's params is copied into the result next to the nubbin, image
        // and scale.
        result.tag = owner.params.tag;

        // The result is handed to the navigator's goBack with a fade-in and fade-out transition.
        owner.getAppActivity().getNavigator().goBack(null, result, FragmentNavigator.TransitionAnimation.FADE_IN_FADE_OUT);
    }
}
