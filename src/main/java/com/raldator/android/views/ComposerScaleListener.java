/*
 * Applies pinch zoom to the composer viewport while keeping the scene point under the pinch focus
 * fixed on screen. Each scale event multiplies the zoom by the ratio of the current to the
 * previous finger span, and lastSpan carries that span between events.
 */
package com.raldator.android.views;

import android.view.ScaleGestureDetector;

import com.raldator.android.math.RoundType;

class ComposerScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final ViewSceneComposer composer;
	private float lastSpan;

	ComposerScaleListener(ViewSceneComposer composer)
	{
		this.composer = composer;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		lastSpan = detector.getCurrentSpan();
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		boolean invalidate = false;
		float currentSpan = detector.getCurrentSpan();

		if (composer.viewport.isValid()) {
			if (!(composer.isReadOnly() && composer.isBubbleActive(true))) {
				// Pinching is ignored while a nubbin is being dragged; otherwise any open bubble
				// is closed and cleared.
				if (composer.touchData.action != ViewSceneComposer.TouchAction.DRAGGING_NUBBIN) {
					composer.clearBubbleState();
					composer.closeBubble(true, true);
					if (composer.touchData.action == null) composer.touchData.action = ViewSceneComposer.TouchAction.ZOOMING;
					if (composer.viewport.isZoomable()) {
						// A zero span on either side would make the ratio zero or infinite.
						if (!(lastSpan <= 0 || currentSpan <= 0)) {
							float focusX = detector.getFocusX();
							float focusY = detector.getFocusY();
							// A focus outside the view rect skips this event, but lastSpan is
							// still updated below.
							if (composer.viewRect.contains(RoundType.ROUND.apply(focusX), RoundType.ROUND.apply(focusY))) {
								float sceneX, sceneY;
								composer.zoomScroller.focus.x = focusX - composer.viewRect.left;
								composer.zoomScroller.focus.y = focusY - composer.viewRect.top;
								sceneX = composer.viewport.posX + composer.zoomScroller.focus.x;
								sceneY = composer.viewport.posY + composer.zoomScroller.focus.y;
								// The focus point is rescaled to the fixed scale 10000 before the
								// zoom changes. It is rescaled back with the new zoom afterwards,
								// and subtracting the focus offset keeps the same scene point
								// under the fingers.
								sceneX = ViewSceneComposer.scaleValue(sceneX, composer.viewport.zoom, 10000);
								sceneY = ViewSceneComposer.scaleValue(sceneY, composer.viewport.zoom, 10000);
								// Example: zoom 10000 with the span going from 200 to 220 gives
								// 11000.
								int newScale = Math.round(composer.viewport.zoom * currentSpan / lastSpan);
								if (composer.setZoomLevel(newScale)) {
									sceneX = ViewSceneComposer.scaleValue(sceneX, 10000, composer.viewport.zoom);
									sceneY = ViewSceneComposer.scaleValue(sceneY, 10000, composer.viewport.zoom);
									sceneX -= composer.zoomScroller.focus.x;
									sceneY -= composer.zoomScroller.focus.y;
									composer.viewport.setPosition(sceneX, sceneY, "onScale");
									invalidate = true;
								}
							}
						}
					}
				}
			}
		}
		// lastSpan is updated on every event, even ignored ones, so the next ratio is relative to
		// the latest span.
		lastSpan = currentSpan;
		if (invalidate) composer.invalidateViews();
		return true;
	}
}
