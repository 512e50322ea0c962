/*
 * Gives the license loader access to the fragment's application and reports the host as available
 * only while the fragment is activated.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.TLAApplication;

class LicenseHostCallback implements LicenseLoader.LicenseHost
{
	LicenseHostCallback(FragmentFlickrPhotosSearch search)
	{
		this.search = search;
	}
	@Override
	public TLAApplication getApplication()
	{
		return search.getApp();
	}
	@Override
	public boolean isAvailable()
	{
		return search.isActivated();
	}
	final FragmentFlickrPhotosSearch search;
}
