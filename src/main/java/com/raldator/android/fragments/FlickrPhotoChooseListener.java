/*
 * Handles the Choose button in the image viewer dialog for one Flickr photo: it closes the dialog
 * and opens the scene editor with the chosen image as remote Flickr content. The editor parameters
 * carry the fragment's external content, the photo's page URL as reference link, and a localized
 * tag built from that link.
 */
package com.raldator.android.fragments;

import com.raldator.android.EditSceneActivity;
import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.fragments.FragmentEditScene.Params;
import com.raldator.common.protocol.flickr.TLFlickrPhoto;

class FlickrPhotoChooseListener implements DialogViewerImage.ImageListener
{
	FlickrPhotoChooseListener(FlickrPhotoListListener listener, TLFlickrPhoto photo)
	{
		this.listener = listener;
		this.photo = photo;
	}
	final FlickrPhotoListListener listener;
	final TLFlickrPhoto photo;
	@Override
	public void onImageSelected(ParamsViewerImage p)
	{
		TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked::onBtnChooseClicked: p=" + p);
		listener.search.dismissDialog();
		Params p0 = Params.ofRemoteImage(p.uri, ContentSourceType.FLICKR);
		p0.externalContent = listener.search.params.content;
		p0.refLink = photo.getPageUrl();
		// The tag string resource is formatted with the reference link as its argument, so refLink
		// must be set first.
		p0.refTag = listener.search.getString(R.string.screen_edit_scene_autotag_basedon, p0.refLink);
		// A non-null result from start counts as the editor being shown; the result is only
		// logged.
		boolean shown = EditSceneActivity.start(listener.search, p0, null) != null;
		TLALogger.debug("FragmentFlickrPhotosSearch::mViewListListener::onItemClicked::onBtnChooseClicked: shown=" + shown);
	}
}
