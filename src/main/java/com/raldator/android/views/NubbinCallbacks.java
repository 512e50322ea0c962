/*
 * Hosts a single standalone nubbin view. Any element invalidation redraws the whole view, change
 * notices are ignored, resources come from the view, and no image source is offered.
 */
package com.raldator.android.views;

import android.content.res.Resources;

class NubbinCallbacks implements NubbinElement.NubbinHost
{
	final ViewNubbin nubbin;

	NubbinCallbacks(ViewNubbin nubbin)
	{
		this.nubbin = nubbin;
	}

	@Override
	public void invalidateElement(ViewElement element, float l, float t, float r, float b)
	{
		nubbin.invalidate();
	}

	@Override
	public void onNubbinChanged(NubbinElement nubbinElement)
	{}

	@Override
	public Resources getResources()
	{
		return nubbin.getResources();
	}

	@Override
	public PointResolver getImageSource()
	{
		return null;
	}
}
