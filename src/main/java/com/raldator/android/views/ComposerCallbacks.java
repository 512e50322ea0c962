/*
 * Lets nubbin elements reach the scene composer. It turns element bounds into view-space dirty
 * rectangles, forwards change notices to the composer's refresh, and supplies resources and the
 * listener's point resolver.
 */
package com.raldator.android.views;

import android.content.res.Resources;
import android.view.View;

import com.raldator.android.math.RoundType;

class ComposerCallbacks implements NubbinElement.NubbinHost
{
	final ViewSceneComposer composer;

	ComposerCallbacks(ViewSceneComposer composer)
	{
		this.composer = composer;
	}

	@Override
	public void invalidateElement(ViewElement element, float l, float t, float r, float b)
	{
		if (composer.viewport.isValid()) {
			int  left   = RoundType.FLOOR.apply(composer.touchData.toViewX(l));
			int  top    = RoundType.FLOOR.apply(composer.touchData.toViewY(t));
			// r and b are added to l and t, so they act as width and height. Flooring the near
			// edges and ceiling the far edges keeps partly covered pixels in the dirty region.
			int  right  = RoundType.CEIL.apply(composer.touchData.toViewX(l + r));
			int  bottom = RoundType.CEIL.apply(composer.touchData.toViewY(t + b));
			if (left < right && top < bottom && composer.viewRect.intersects(left, top, right, bottom)) {
				// Nubbins on the ANIM layer are redrawn through the separate animation layer view;
				// everything else invalidates the composer itself.
				View view = (element instanceof ViewSceneComposer.Nubbin && ((ViewSceneComposer.Nubbin) element).layer == ViewSceneComposer.DrawLayer.ANIM) ? composer.animLayer : composer;
				view.invalidate(left, top, right, bottom);
			}
		}
	}

	@Override
	public void onNubbinChanged(NubbinElement element)
	{
		composer.refreshNubbin((ViewSceneComposer.Nubbin)element);
	}

	@Override
	public Resources getResources()
	{
		return composer.getResources();
	}

	@Override
	public PointResolver getImageSource()
	{
		// Null when no listener is attached.
		return composer.listener != null ? composer.listener.getPointResolver() : null;
	}
}
