/*
 * Connects the search summary fragment to its scene list. It builds the list's item, load-more and
 * area header views, loads thumbnails and avatars through the app's data provider, and turns item
 * clicks into opening the object viewer. Data changes ask the fragment for item views, and
 * finished animations rebuild the visible items, refresh the loading state and options menu, and
 * request the hint. isReady ties header clicks to the fragment being activated.
 */
package com.raldator.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.TLActivityBase;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.views.ViewListObjects;
import com.raldator.android.views.ViewListScenes;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.android.views.ViewSceneItem;
import com.raldator.common.protocol.TLAvatarSize;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;

class SearchSummaryListener implements ViewListScenes.SceneListener
{
	//-------------------------------------
	//	Construction
	//-------------------------------------

    SearchSummaryListener(FragmentSearchSummary summary)
    {
    	this.summary = summary;
    }

	//-------------------------------------
	//	ViewListScenes.SceneListener
	//-------------------------------------

	@Override
	public void onScrolled(int dx, int dy)
	{}

	@Override
	public void onDataChanged()
	{
    	summary.requestItemViews();
	}

	@Override
	public void releaseAll()
	{
		final FragmentSearchSummary s = summary;
    	s.hintHelper.requestShow();
	}

	@Override
	public void onItemClicked(ViewListObjects.Item item)
	{
		TLALogger.debug("FragmentSearchSummary::mViewListListener::onItemClicked: ");
        final ViewListScenes.SceneHolder h = (ViewListScenes.SceneHolder)item;

		// A click is ignored without search params, without a matching ItemEntry for the holder,
		// or when the brief has no uuid; each case is only logged.
		if (summary.params == null)
		{
			TLALogger.debug("FragmentSearchSummary::mViewListListener::onItemClicked: no parameters");
			return;
		}

        final FragmentSearchSummary.ItemEntry e = summary.findItemEntry(h);
        if (e == null)
		{
			TLALogger.debug("FragmentSearchSummary::mViewListListener::onItemClicked: item not found");
			return;
		}

        final TLObjectBrief s = e.obj.getBrief();
        if (s.hasUuid())
		{
	        final String text = "FragmentSearchSummary::mViewListListener::onItemClicked: will show viewer for: " + CommonUtils.describe(s);
	        TLALogger.debug(text);

	        // The viewer params record the SEARCH source, the holder's content key and the entry's
	        // search area.
	        final ParamsViewerObjectGeneric dpv = ParamsViewerObjectGeneric.forObject(e.obj, ObjectGenericSourceType.SEARCH, h.getContentKey());
	        dpv.searchArea = e.area;
	        // A null result from showObjectGeneric is taken as failure and only logged; the cast
	        // assumes the hosting activity is a TLActivityBase.
	        if (((TLActivityBase) summary.getAppActivity()).showObjectGeneric(dpv, null, item.getView(), true) == null)
	            TLALogger.debug("FragmentSearchSummary::mViewListListener::onItemClicked: show failed");
		}
		else
		{
            TLALogger.debug("FragmentSearchSummary::mViewListListener::onItemClicked: no click action for scene: " + CommonUtils.describe(s));
		}
	}

	@Override
	public void onLoadMoreClicked()
	{
		TLALogger.debug("FragmentSearchSummary::mViewListListener::onLoadMoreClicked:");
	}

	@Override
	public void onScrolledBottom()
	{
		TLALogger.debug("FragmentSearchSummary::mViewListListener::onScrolledBottom:");
	}

	@Override
	public void onWillScrollToBottom()
	{
		TLALogger.debug("FragmentSearchSummary::mViewListListener::onWillScrollToBottom:");
	}

	@Override
	public void onAnimationsFinished()
	{
		final FragmentSearchSummary s = summary;
    	s.buildItemsVisible();
    	s.updateLoadingState();
    	s.getAppActivity().supportInvalidateOptionsMenu();
    	s.hintHelper.requestShow();
	}

	@Override
	public boolean isReady()
	{
    	return summary.isActivated();
	}

	@Override
	public LoadResult loadThumbnail(TLObjectGeneric o, TLThumbnailSize s, Sender sender)
	{
    	return new SceneImageLoader(summary.getApp(), o, false, s, true, false, sender).startLoading();
	}

	@Override
	public LoadResult loadGenericThumbnail(TLObjectGeneric o, Sender sender)
	{
    	// h stays null on every path that starts no load and is replaced by an empty LoadResult at
    	// the end, so callers never receive null.
    	LoadResult h = null;

    	if (o != null)
    	{
    		final TLUser owner = o.getOwner();
    		if (null != owner)
    		{
    			String avatarUri = null;

    			// first non-empty avatar url, in the order of the sizes
    			final TLAvatarSize[] values = TLAvatarSize.values();
    			for (int i = 0; i < values.length; i++)
    			{
    				final TLAvatarSize size = values[i];
    				// Looks up each size in the enum's declared order; for example, if the first
    				// size has no url and the second has one, the second size's url is used.
    				avatarUri = owner.mAvatarUrls.get(size);
    				if (!CommonUtils.isEmpty(avatarUri))
    					break;
    			}

    			// If every lookup returned null, avatarUri stays null and no network load is
    			// started.
    			if (null != avatarUri)
    	            h = summary.getApp().getDataProvider().getBitmapFromNetwork(avatarUri, sender);
    		}
    	}

        if (h == null)
        	h = new LoadResult(null, null);

    	return h;
	}

	@Override
	public LoadResult loadBitmapThumbnail(Bitmap b, Sender sender)
	{
		final LoadResult r = summary.getApp().getDataProvider().uploadBitmap(b, sender);
		return r;
	}

	@Override
	public View createItemView(ViewGroup parent)
	{
		final FragmentSearchSummary s = summary;
		final LayoutInflater i = s.getLayoutInflater();

		// The layout comes from the fragment's current layoutMode, so the item view matches the
		// active layout type; the view returned by registerView must be a ViewSceneItem or the
		// cast below throws ClassCastException.
		final View v = i.inflate(s.layoutMode.mLayoutType.mItemViewLayout, parent, false);
		final View h = s.registerView(v);

		final ViewSceneItem svi = (ViewSceneItem)h;
		// Each new item starts with the fragment's screenshot as its default avatar and the layout
		// mode's header visibility.
		svi.setAvatarDefault(s.screenshot);
		svi.setHeaderVisibility(s.layoutMode.mHeaderVisibility);
		return svi;
	}

	@Override
	public ViewLoadMore createLoadMoreView(ViewGroup parent)
	{
        final LayoutInflater i = summary.getLayoutInflater();
        final View v = i.inflate(R.layout.load_more, parent, false);
        final View h = summary.registerView(v);
		// The registered load_more view must be a ViewLoadMore, or this cast throws
		// ClassCastException.
		return (ViewLoadMore)h;
	}

	@Override
	public View createHeaderView(ViewGroup parent, int headerNode)
	{
        View v = null;
		int title = 0, button = 0;
		TLSearchArea area = null;

		// The first switch chooses title text, background color and search area for the two known
		// header ids. The second inflates a view only for those same ids, so any other id returns
		// null.
		switch (headerNode)
		{
		case R.id.item_search_area_own:
			title = R.string.search_area_own_header;
			button = R.color.screen_user_scenes_header_searcharea_more_back_own;
			area = TLSearchArea.OWN;
            break;
		case R.id.item_search_area_global:
			title = R.string.search_area_global_header;
			button = R.color.screen_user_scenes_header_searcharea_more_back_global;
			area = TLSearchArea.GLOBAL;
			break;

		default:
			break;
		}

		switch (headerNode)
		{
		case R.id.item_search_area_own:
		case R.id.item_search_area_global:
		{
	        final LayoutInflater i = summary.getLayoutInflater();
			v = i.inflate(R.layout.header_searcharea, parent, false);
			v = summary.registerView(v);

			final TextView t = (TextView)v.findViewById(R.id.header_searcharea_title);
			final TextView l = (TextView)v.findViewById(R.id.header_searcharea_more);

			// The checks for values above zero skip unset resources; both are set for the two ids
			// that reach here.
			if (title > 0)
				t.setText(title);
			if (button > 0)
				l.setBackgroundResource(button);

			// The header's click opens the user-scenes screen for its area through
			// SearchAreaHeaderClickListener, which uses this listener's readiness and fragment.
			ViewUtils.setClickListenerCompat(v, new SearchAreaHeaderClickListener(this, area));
			break;
		}

		default:
			break;
		}

		return v;
	}

	//-------------------------------------
	//	Fields
	//-------------------------------------

    final FragmentSearchSummary summary;
}
