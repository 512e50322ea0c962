/*
 * Handles the license popup's button by opening the license URI through the host activity.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.TLActivityBase;

class LicenseLinkClickListener implements DialogInterface.OnClickListener
{
	LicenseLinkClickListener(FlickrPhotoListListener listener, LicenseLoader.LicenseEntry l)
	{
		this.listener = listener;
		this.license = l;
	}
	final FlickrPhotoListListener listener;
	final LicenseLoader.LicenseEntry license;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The link is opened only while the fragment still reports a dialog, and the cast requires
		// the host activity to be a TLActivityBase.
		if (listener.search.hasDialog())
			((TLActivityBase)listener.search.getAppActivity()).showUri(license.license.mUri);
	}
}
