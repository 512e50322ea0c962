package com.raldator.android.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.math.RoundType;

class ComposerGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final ViewSceneComposer composer;

	ComposerGestureListener(ViewSceneComposer composer)
	{
		this.composer = composer;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning true from onDown is required for the detector to deliver later scroll and
		// fling events.
		composer.touchData.recordDown(e);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceXIn, float distanceYIn)
	{
		boolean invalidate = false;
		if (composer.viewport.isEnabled()) {
			if (!(composer.isReadOnly() && composer.isBlocked(true))) {
				// The first scroll that starts on a nubbin in an editable composer becomes a
				// nubbin drag for the rest of the gesture.
				if (composer.touchData.action == null && composer.touchData.nubbin != null && !composer.isReadOnly()) {
					composer.touchData.action = ViewSceneComposer.TouchAction.DRAGGING_NUBBIN;
				}
				if (composer.touchData.action == ViewSceneComposer.TouchAction.DRAGGING_NUBBIN) {
					composer.setGestureActive(false, true);
					float x = e2.getX();
					float y = e2.getY();
					composer.touchData.movePoint.set(x, y);
					if (composer.touchData.nubbin == null) invalidate = true;
					else {
						boolean horizontal = composer.viewport.canScrollX();
						boolean vertical = composer.viewport.canScrollY();
						if (!horizontal && !vertical) {
							invalidate = true;
						} else {
							float overscrollX = 0;
							float overscrollY = 0;
							if (horizontal) {
								float distance;
								distance = composer.touchData.toNubbinDeltaX(composer.touchData.movePoint.x - composer.touchData.downPoint.x);
								// When the dragged nubbin passes the visible right edge, the view
								// scrolls toward the right limit. The left-edge check below takes
								// precedence when both apply.
								if ((distance + composer.touchData.nubbin.width) > composer.viewport.viewX + composer.viewport.width) {
									if (composer.viewport.viewX < composer.viewport.limits.right) {
										overscrollX = composer.viewport.limits.right - composer.viewport.viewX;
									}
								}
								if (distance < composer.viewport.viewX) {
									if (composer.viewport.viewX > composer.viewport.limits.left) {
										overscrollX = composer.viewport.limits.left - composer.viewport.viewX;
									}
								}
							}
							if (vertical) {
								float distance = composer.touchData.toNubbinDeltaY(composer.touchData.movePoint.y - composer.touchData.downPoint.y);
								if ((distance + composer.touchData.nubbin.height) > composer.viewport.viewY + composer.viewport.height) {
									if (composer.viewport.viewY < composer.viewport.limits.bottom) {
										overscrollY = composer.viewport.limits.bottom - composer.viewport.viewY;
									}
								}
								if (distance < composer.viewport.viewY) {
									if (composer.viewport.viewY > composer.viewport.limits.top) {
										overscrollY = composer.viewport.limits.top - composer.viewport.viewY;
									}
								}
							}
							if (overscrollX == 0 && overscrollY == 0) {
								composer.stopScrolling();
								invalidate = true;
							} else {
								// When the scroller absorbs the overscroll, no new scroll
								// animation is started.
								if (composer.scroller.applyOverscroll(overscrollX, overscrollY)) {
									invalidate = true;
								} else {
									int startX = RoundType.ROUND.apply(composer.viewport.viewX);
									int startY = RoundType.ROUND.apply(composer.viewport.viewY);
									int endX = RoundType.ROUND.apply(overscrollX + composer.viewport.viewX);
									int endY = RoundType.ROUND.apply(overscrollY + composer.viewport.viewY);
									int deltaX = endX - startX;
									int deltaY = endY - startY;
									int dragTime = composer.getResources().getInteger(R.integer.scroll_drag_nubbin);
									// The larger of the two axis deltas sets the scroll duration.
									int overscrollSq = Math.max(Math.abs(deltaX), Math.abs(deltaY));
									// The duration scales with the distance measured in nubbin
									// sizes. Example: a 300 px delta with a nubbin size of 100
									// gives 3 times dragTime. It is never shorter than dragTime.
									int duration = RoundType.ROUND.apply(overscrollSq / composer.nubbinDimensions.size * dragTime);
									duration = Math.max(duration, dragTime);
									composer.scroller.startScroll(startX, startY, deltaX, deltaY, duration);
									composer.scrollMode = ViewSceneComposer.ScrollMode.DRAGGING;
									invalidate = true;
								}
							}
						}
					}
				} else {
					composer.clearBubbleState();
					composer.setGestureActive(true, true);
					if (composer.touchData.action == null) {
						composer.touchData.action = ViewSceneComposer.TouchAction.SCROLLING;
					}
					// When zoomed out, a scroll only moves the view while a scroll animation is
					// still running.
					if (composer.scroller.isFinished() && !composer.isZoomedIn()) {
						// no scrolling while idle in zoomed-out state
					} else {
						boolean horizontal = composer.viewport.canScrollX();
						boolean vertical = composer.viewport.canScrollY();
						if (!horizontal && !vertical) {
							// do not scroll
						} else {
							boolean outsideLimitsX = horizontal && (composer.viewport.viewX > composer.viewport.limits.left || composer.viewport.viewX < composer.viewport.limits.right);
							boolean outsideLimitsY = vertical && (composer.viewport.viewY > composer.viewport.limits.top || composer.viewport.viewY < composer.viewport.limits.bottom);

							float distanceX = distanceXIn;
							float distanceY = distanceYIn;
							if (!composer.viewport.isFlinging()) {
								if (horizontal) {
									// Past the extent, movement that would go further out is
									// blocked. Between the limit and the extent it is damped, by
									// up to 6 times at the extent.
									if (composer.viewport.viewX < composer.viewport.limits.left) {
										if (composer.viewport.viewX < composer.viewport.extent.left) {
											if (distanceX < 0) distanceX = 0;
										} else {
											if (distanceX < 0) {
												// Example: halfway between the limit and the extent,
												// the distance is divided by 3.5.
												distanceX /= 1 + (composer.viewport.limits.left - composer.viewport.viewX) / (composer.viewport.limits.left - composer.viewport.extent.left) * 5;
											}
										}
									} else if (composer.viewport.viewX > composer.viewport.limits.right) {
										if (composer.viewport.viewX > composer.viewport.extent.right) {
											if (distanceX > 0) distanceX = 0;
										} else {
											if (distanceX > 0) {
												distanceX /= 1 + (composer.viewport.viewX - composer.viewport.limits.right) / (composer.viewport.extent.right - composer.viewport.limits.right) * 5;
											}
										}
									}
								}

								if (vertical) {
									if (composer.viewport.viewY < composer.viewport.limits.top) {
										if (composer.viewport.viewY < composer.viewport.extent.top) {
											if (distanceY < 0) distanceY = 0;
										} else {
											if (distanceY < 0) {
												distanceY /= 1 + (composer.viewport.limits.top - composer.viewport.viewY) / (composer.viewport.limits.top - composer.viewport.extent.top) * 5;
											}
										}
									} else if (composer.viewport.viewY > composer.viewport.limits.bottom) {
										if (composer.viewport.viewY > composer.viewport.extent.bottom) {
											if (distanceY > 0) distanceY = 0;
										} else {
											if (distanceY > 0) {
												distanceY /= 1 + (composer.viewport.viewY - composer.viewport.limits.bottom) / (composer.viewport.extent.bottom - composer.viewport.limits.bottom) * 5;
											}
										}
									}
								}
							}

							float newX, newY;
							newX = composer.viewport.viewX + (horizontal ? distanceX : 0);
							newY = composer.viewport.viewY + (vertical ? distanceY : 0);
							// setPosition is called before edgeGlow so the glow uses the position
							// just requested.
							invalidate |= composer.viewport.setPosition(newX, newY, "onScroll");
							invalidate |= composer.edgeGlow.pullEdges(outsideLimitsX, outsideLimitsY, newX, newY, composer.viewport.limits, composer.viewport.width, composer.viewport.height);
						}
					}
				}
			}
		}
		if (invalidate) composer.invalidateViews();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityXIn, float velocityYIn)
	{
		// The velocity is negated because scrolling moves the viewport opposite to the finger.
		// Only gestures that began as scrolling may fling.
		if (composer.touchData.canFling && composer.touchData.action == ViewSceneComposer.TouchAction.SCROLLING) ViewSceneComposer.fling(composer, (int) -velocityXIn, (int) -velocityYIn);
		else {
			TLALogger.debug("ViewSceneComposer::mGestureListener::onFling: ignore fling: " + composer.touchData);
		}
		return true;
	}
}
