/*
 * Connects the Flickr photo list view to its search fragment: it supplies item and load-more
 * views, loads thumbnails over the network and reacts to taps. Tapping an item opens an image
 * viewer dialog for the original-size photo, whose Choose button is handled by
 * FlickrPhotoChooseListener. Tapping an item header shows the photo's license in an alert, with a
 * link button when the license has a URI. Data changes become scheduled item view rebuilds and
 * finished animations become UI refreshes, while scroll and load-more events are ignored.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentFlickrPhotosSearch.PhotoItem;
import com.raldator.android.views.ViewImageItem;
import com.raldator.android.views.ViewListFlickrPhotos;
import com.raldator.android.views.ViewListObjects;
import com.raldator.android.views.ViewLoadMore;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Sender;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.protocol.flickr.TLFlickrPhoto;

class FlickrPhotoListListener implements ViewListFlickrPhotos.FlickrListener
{
	FlickrPhotoListListener(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	final FragmentFlickrPhotosSearch search;
	@Override
	public boolean                     isReady()
	{
		// The list treats this listener as ready only while the fragment is activated.
		return search.isActivated();
	}
	@Override
	public void                        onScrolledBottom()
	{
		// no op
	}
	@Override
	public void                        onWillScrollToBottom()
	{
		// no op
	}
	@Override
	public void                        onLoadMoreClicked()
	{
	}
	@Override
	public void                        onAnimationsFinished()
	{
		search.refreshUi();
	}
	@Override
	public void                        onDataChanged()
	{
		// Item views are rebuilt through the fragment's scheduling rather than directly inside
		// this list callback.
		search.scheduleItemViewsBuild();
	}
	@Override
	public void                        onScrolled(int dx, int dy)
	{
	}
	@Override
	public void                        onItemClicked(ViewListObjects.Item item)
	{
		TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked: ");
		// The cast assumes every item this list reports is a FlickrPhotoHolder.
		final ViewListFlickrPhotos.FlickrPhotoHolder holder = (ViewListFlickrPhotos.FlickrPhotoHolder)item;
		// Refreshed before the checks below, whether or not a dialog follows.
		holder.refresh();
		if (search.params == null)
			TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked: no parameters");
		else
		{
			// The holder is mapped back to the fragment's PhotoItem to reach its TLFlickrPhoto;
			// when no mapping exists, the tap is only logged.
			final PhotoItem thumb = search.findPhotoItem(holder);
			if (thumb == null)
				TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked: item not found");
			else
			{
				// The tapped photo supplies both the viewer URL and, through
				// FlickrPhotoChooseListener, the reference link for the editor.
				final TLFlickrPhoto p = thumb.photo;
				// dialog is requested for clicked item
				final ParamsViewerImage p0 =
					ParamsViewerImage.forUriWithThumbnail(thumb.photo.getUrl(TLFlickrPhoto.PhotoSize.ORIGINAL), holder.getContentKey());
				// Enables the Choose button whose selection reaches FlickrPhotoChooseListener.
				p0.showChooseButton = true;
				// get clicked item
				final ViewImageItem p1 = (ViewImageItem)holder.getView();
				// When the holder has a view, its image view is handed to the dialog as
				// contentView; otherwise the dialog is built without it.
				if (p1 != null)
					p0.contentView = p1.getViewImage();
				// createDialog returns the dialog paired with an Action, which showDialog takes as
				// its third argument; a null pair means no dialog is shown.
				final Pair<Dialog, Action> dialog = DialogViewerImage.createDialog(new FlickrPhotoChooseListener(this, p), search, p0);
				if (dialog == null)
					TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked: createDialog failed");
				else
				{
					if (!search.showDialog(dialog.first, null, dialog.second))
						TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked: showDialog failed");
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void                        onItemHeaderClicked(ViewListFlickrPhotos.FlickrPhotoHolder holder)
	{
		TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemHeaderClicked: ");
		if(search.params == null)
			TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemHeaderClicked: no parameters");
		else
		{
			final PhotoItem item = search.findPhotoItem(holder);
			if (item == null)
				TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemHeaderClicked: item not found");
			else
			{
				// The license is looked up by the photo's license id in the fragment's item
				// loader; an unknown id gets no popup.
				final LicenseLoader.LicenseEntry l = search.itemLoader.getLicense(item.photo.mLicenseId);
				if (l == null)
					TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemHeaderClicked: no license");
				else
				{
					final AlertDialog.Builder b = new AlertDialog.Builder(search.getAppActivity());
					b.setTitle(R.string.licenses_popup_title);
					// Inflated with no parent because the alert dialog provides the container,
					// which is why InflateParams is suppressed.
					final View v = search.registerView(LayoutInflater.from(b.getContext()).inflate(R.layout.dialog_license, null, false));
					((TextView)v.findViewById(R.id.license_header)).setText(l.license.mTitle);
					((TextView)v.findViewById(R.id.license_icons)).setText(l.knownItem.mTextIconRes);
					((TextView)v.findViewById(R.id.license_brief)).setText(l.knownItem.mTextBriefRes);
					b.setView(v);
					// Only a license with a non-empty URI gets a button that opens the link;
					// otherwise a plain OK button closes the popup.
					if (!CommonUtils.isEmpty(l.license.mUri))
						b.setPositiveButton(R.string.licenses_popup_btn, new LicenseLinkClickListener(this, l));
					else
						b.setPositiveButton(android.R.string.ok, null);
					search.showDialog(b.create());
				}
			}
		}
	}

	@Override
	public View                        createHeaderView(ViewGroup parent, int viewType)
	{
		return null;
	}

	@Override
	public View                        createItemView(ViewGroup parent)
	{
		// provide item view
		return search.registerView(search.getLayoutInflater().inflate(R.layout.imagelist_item, parent, false));
	}

	@Override
	public ViewLoadMore                createLoadMoreView(ViewGroup parent)
	{
		// The cast requires R.layout.load_more to inflate to a ViewLoadMore root.
		return (ViewLoadMore)search.registerView(search.getLayoutInflater().inflate(R.layout.load_more, parent, false));
	}
	@Override
	public LoadResult                  loadThumbnail(TLFlickrPhoto photo, TLThumbnailSize sz, Sender listener)
	{
		// load the photo at the size matching the requested thumbnail size
		final String uri = photo.getUrl(TLFlickrPhoto.PhotoSize.fromThumbnailSize(sz));
		// The bitmap is requested through the app's data provider with listener as the receiver,
		// and its LoadResult is returned unchanged.
		return search.getApp().getDataProvider().getBitmapFromNetwork(uri, listener);
	}
	@Override
	public String                      getLicenseText(TLFlickrPhoto item)
	{
		// Returns the icon text resource of the license that matches the photo's license id.
		return search.getString(search.itemLoader.getLicense(item.mLicenseId).knownItem.mTextIconRes);
	}
}
